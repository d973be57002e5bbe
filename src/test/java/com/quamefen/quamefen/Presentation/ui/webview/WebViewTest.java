package com.quamefen.quamefen.Presentation.ui.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quamefen.quamefen.AppTest;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;

/** The shop item of the bottom bar opens the in-app web page; its history buttons and its special links. */
public class WebViewTest extends AppTest {

    private static final String SHOP = "https://www.rider-shop.example/tienda/";

    @Test
    public void shopPageHistoryAndLinks() throws Exception {
        signedIn("eva@club.test", "Eva");
        MainActivity main = launch(MainActivity.class, new Intent());
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav_view)).setSelectedItemId(R.id.navigation_weather);
        // Idling the main looper runs the pending fragment transaction, so findFragmentById sees
        // the new page.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.host_fragment);
        assertEquals(WebViewFragment.class, page.getClass());
        WebView web = page.getView().findViewById(R.id.webView);
        ShadowWebView engine = shadowOf(web);
        WebViewClient client = engine.getWebViewClient();
        View buttons = page.getView().findViewById(R.id.buttons_container);
        // The fragment loads SHOP on its own when it is created; the shadow only records the URL
        // and fires no client callbacks.
        assertEquals(SHOP, engine.getLastLoadedUrl());

        // the engine loads the page, then the user follows a link to another one
        load(web, SHOP);
        assertEquals(View.GONE, buttons.getVisibility());
        // False means the WebView itself loads the link, so a shop page stays in the app; load
        // then supplies the callbacks that the shadow never fires.
        assertFalse(client.shouldOverrideUrlLoading(web, request(SHOP + "cascos")));
        load(web, SHOP + "cascos");
        assertEquals(View.VISIBLE, buttons.getVisibility());
        page.getView().findViewById(R.id.back_tv).performClick();
        // Only the number of goBack calls is checked, not which page is shown afterwards.
        assertEquals(1, engine.getGoBackInvocations());
        page.getView().findViewById(R.id.forward_tv).performClick();
        assertEquals(1, engine.getGoForwardInvocations());
        // True means the fragment takes over this forms.gle link instead of letting the WebView
        // load it.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://forms.gle/abc")));

        // WhatsApp links: without the app an alert and the first page again; with it, handed to the app
        client.shouldOverrideUrlLoading(web, request("whatsapp://send?text=Hola"));
        // No package named com.whatsapp is installed yet, so the fragment must show this alert and
        // reload SHOP.
        assertEquals("WhatsApp not found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(SHOP, engine.getLastLoadedUrl());
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Adding a PackageInfo with this package name to the shadow package manager is what makes
        // the fragment take the app branch on the next WhatsApp link.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsapp);
        // This moves the last loaded URL away from SHOP. The assertion below can then only pass if
        // the fragment loads SHOP again.
        web.loadUrl(SHOP + "cascos");
        client.shouldOverrideUrlLoading(web, request("whatsapp://send?text=Hola"));
        assertEquals("whatsapp://send?text=Hola", nextStarted().getDataString());
        assertEquals(SHOP, engine.getLastLoadedUrl());
        // One back stack entry remains, so handing the link to WhatsApp leaves the web page open.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

        // an intent:// link opens in the browser as https and closes the page
        client.shouldOverrideUrlLoading(web, request("intent://maps.example/ruta/7"));
        assertEquals("https://maps.example/ruta/7", nextStarted().getDataString());
        // The page is popped only when the main looper runs, so the back stack count is read after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** What the web engine does for a page it loads: history, then the client's callbacks. */
    private static void load(WebView web, String url) {
        // The history entry goes first, so the page is already in the list when onPageStarted and
        // onPageFinished run, as with a real engine.
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    private static WebResourceRequest request(String url) {
        // Every method other than getUrl returns null from the proxy. A caller of a method with a
        // primitive result, such as isForMainFrame, would get a NullPointerException on unboxing.
        return (WebResourceRequest) Proxy.newProxyInstance(WebViewTest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }
}
