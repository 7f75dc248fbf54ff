/*
 * Connects to an outside server instead of starting one in the test process, so the host hooks are
 * replaced and nothing needs to be shut down afterwards.
 */
package com.dradalia.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric, the Android host here, on a landscape car screen, signs in to the
 * server given by -Dserver, -Duser and -Dpassword through the login screen, waits for Home, prints
 * the texts on screen and writes the screen as a picture to -Dpng (default target/start.png). A
 * launcher, not a test: the README says how to run it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {
    /**
     * startDevice replaces the base class's host start, and stopHost does nothing, because no
     * server is started here.
     */
    @Override public void startHost() { startDevice(); }
    @Override public void stopHost() { }

    @Test
    public void run() throws Exception {
        signIn(System.getProperty("server", "http://127.0.0.1:8096"), System.getProperty("user", "demo"),
                System.getProperty("password", ""));
        waitFor(() -> texts().contains("你的专辑"));
        for (String text : texts()) System.out.println(text);
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size, so the window has to be laid out first;
        // the wait for 你的专辑 makes sure it is.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        String file = System.getProperty("png", "target/start.png");
        // PNG is lossless, so the quality of 100 has no effect on the file.
        try (OutputStream out = new FileOutputStream(file)) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screen written to " + file);
    }
}
