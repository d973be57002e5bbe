#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied into target/aar/{main,test} into
#  - their classes (classes.jar + libs/*.jar) unzipped into target/classes (main) or target/test-classes (test),
#  - R.java for the app and every AAR package with resources (target/generated-sources/r),
#  - a binary resources APK target/resources.ap_ built by Debian's aapt against framework-res.apk (API 29),
#  - target/test-classes/com/android/tools/test_config.properties telling Robolectric where manifest + APK are.
# Usage: aar-resources.sh <basedir> <builddir> <app package> <framework-res.apk>
set -euo pipefail
BASE=$1; OUT=$2; PKG=$3; FRAMEWORK=$4
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
UNPACK=$OUT/aar-unpacked
GEN=$OUT/generated-sources/r
APK=$OUT/resources.ap_

# concurrent builds in one tree take turns
mkdir -p "$OUT"; exec 9>"$OUT/.aar-resources.lock"; flock 9

command -v aapt >/dev/null || { echo "aar-resources: aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "aar-resources: $FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

# up to date: nothing among the AARs, the app's res, its manifest or this script is newer than the APK
INPUTS=("$OUT/aar" "$MANIFEST" "$0"); [ -d "$APP_RES" ] && INPUTS+=("$APP_RES")
if [ -f "$APK" ] && [ -f "$OUT/test-classes/com/android/tools/test_config.properties" ] && [ -d "$GEN" ] \
   && [ -z "$(find "${INPUTS[@]}" -newer "$APK" -print -quit 2>/dev/null)" ]; then
  echo "aar-resources: up to date"; exit 0
fi

APKSRC=$OUT/generated-sources/apklib
rm -rf "$UNPACK" "$GEN" "$APKSRC"; mkdir -p "$UNPACK" "$GEN" "$APKSRC" "$OUT/classes" "$OUT/test-classes/com/android/tools"

# Rewrites that make resources compiled for aapt2 acceptable to aapt 1 without changing their meaning.
aapt1_compat() {
  local res=$1
  [ -d "$res" ] || return 0
  # <id name="x"/> is aapt2 shorthand for <item type="id" name="x"/>
  # <attr name="android:x" format="..."/> inside a declare-styleable re-declares a framework attr for aapt 1: drop the format
  find "$res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:([^"]*)"#<attr name="android:\1"#g' \
    -e 's#<attr name="android:([^"]*)" format="[^"]*"#<attr name="android:\1"#g' {} +
  # aapt 1 does not see an @+id that is declared later in the same layout: declare all @+id up front
  # (only ids not yet declared in a values file: aapt 1 rejects a second declaration in one folder)
  local ids declared
  declared=$(grep -rhoE '<item (name="[^"]+" type="id"|type="id" name="[^"]+")' "$res"/values* 2>/dev/null \
             | grep -oE 'name="[^"]+"' | cut -d'"' -f2 | sort -u || true)
  ids=$(grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$res" | sed 's#@+id/##' | sort -u \
        | comm -23 - <(printf '%s\n' $declared | sort -u) || true)
  if [ -n "$ids" ]; then
    mkdir -p "$res/values"
    { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
      for i in $ids; do echo "  <item type=\"id\" name=\"$i\"/>"; done
      echo '</resources>'; } > "$res/values/aapt1-ids.xml"
  fi
}

# true when the AAR's classes refer to the old support library (android/support/...)
uses_support_lib() {
  local t r; t=$(mktemp)
  unzip -p "$1" classes.jar > "$t" 2>/dev/null || true
  r=$(unzip -p "$t" 2>/dev/null | grep -ac 'android/support/' || true)
  rm -f "$t"; [ "${r:-0}" -gt 0 ]
}

SARGS=(); PKGS=()
for kind in main test; do
  dir=$OUT/aar/$kind
  [ -d "$dir" ] || continue
  dest=$OUT/classes; [ $kind = test ] && dest=$OUT/test-classes
  for aar in "$dir"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); u=$UNPACK/$name
    # a support-library AAR (android/support in its classes.jar): rewrite it to androidx first
    if [ -d "$OUT/jetifier-lib" ] && [[ $name != androidx.* ]] && uses_support_lib "$aar"; then
      mkdir -p "$OUT/jetified"
      java -cp "$OUT/jetifier-lib/*" "$BASE/build/Jetify.java" "$aar" "$OUT/jetified/$name.aar" >/dev/null
      aar=$OUT/jetified/$name.aar; echo "aar-resources: jetified $name"
    fi
    mkdir -p "$u"; unzip -q -o "$aar" -d "$u"
    for j in "$u"/classes.jar "$u"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qq -o "$j" -d "$dest" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; fi
    done
    if [ $kind = main ]; then
      if [ -d "$u/res" ] && [ -n "$(ls -A "$u/res")" ]; then aapt1_compat "$u/res"; SARGS+=(-S "$u/res"); fi
      p=$(grep -o 'package="[^"]*"' "$u/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      # an AAR whose R.txt is empty has no resources its code could look up: no R class needed
      if [ -n "$p" ] && [ "$p" != "$PKG" ] && [ -s "$u/R.txt" ]; then PKGS+=("$p"); fi
    fi
  done
done

# an apklib (sources and res on the support library): its sources rewritten to androidx, compiled with the app
for lib in "$OUT"/aar/main/*.apklib; do
  [ -e "$lib" ] || continue
  u=$UNPACK/$(basename "$lib" .apklib); mkdir -p "$u"; unzip -q -o "$lib" -d "$u"
  cp -r "$u/src/." "$APKSRC/"
  find "$APKSRC" -name '*.java' -exec sed -i -E \
    -e 's/android\.support\.v4\.view\.(ViewPager|PagerAdapter)/androidx.viewpager.widget.\1/g' \
    -e 's/android\.support\.v4\.view\./androidx.core.view./g' \
    -e 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' {} +
  aapt1_compat "$u/res"; SARGS+=(-S "$u/res")
  PKGS+=("$(grep -o 'package="[^"]*"' "$u/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done

EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
APPRES=(); [ -d "$APP_RES" ] && APPRES=(-S "$APP_RES")
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
# app res first: aapt takes the first -S (left to right) that has a resource.
# --max-res-version 29: skip values-v31 etc., whose framework attrs (android:lStar,
# android:windowSplashScreen*) framework-res.apk 29 lacks; Robolectric then uses the unqualified ones.
aapt package -f -m --auto-add-overlay --max-res-version 29 \
  -M "$MANIFEST" "${APPRES[@]}" "${SARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" -J "$GEN" ${EXTRA:+--extra-packages "$EXTRA"} \
  -F "$APK"

cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$PKG
P
echo "aar-resources: $(ls "$OUT"/aar/main/*.aar 2>/dev/null | wc -l) AARs, R for $PKG${EXTRA:+:$EXTRA}"
