package com.quamefen.quamefen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.quamefen.quamefen.Presentation.ui.LaunchScreen.LaunchScreenActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the stand-in server, launches LaunchScreenActivity as the launcher would, idles the
 * main looper and follows each screen the app opens, printing its name and saving a picture of it in
 * target/screens/. Run it with: mvn -q test -Dtest=AppStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        System.out.println("stand-in server at " + server.baseUrl());
        Activity screen = launch(LaunchScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        show(screen);
        Intent next;
        // a screen the app stays on for three seconds is where the start ends
        while ((next = nextWithin(3000)) != null) {
            screen = launch(next);
            show(screen);
        }
    }

    private static Intent nextWithin(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = nextStarted();
            if (next != null) return next;
            Thread.sleep(10);
        }
        return null;
    }

    private static void show(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, screen.getClass().getSimpleName() + ".png");
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + screen.getClass().getSimpleName() + " (" + png.getPath() + ")");
    }
}
