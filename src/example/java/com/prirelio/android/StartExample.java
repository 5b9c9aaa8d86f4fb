/*
 * Runs the launcher screen inside Robolectric against a locally started backend, then prints the
 * screen's visible texts and saves a drawing of it as a PNG. The backend's URL goes into the
 * "prirelio.backend" system property before the activity is built, so the app sees it from its
 * first request. The finally block stops the server even when launching or writing fails.
 * printTexts walks the view tree depth-first, parents before children.
 */
package com.prirelio.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirelio.android.ui.auth.TabbedWelcomeAuthAtivity;
import com.prirelio.backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric hosts the app. This starts the backend stand-in, launches the launcher
 * activity, prints the texts on its screen and writes a picture of it to target/start.png.
 * Run it with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        // The base URL is read back from the running server rather than built from the argument
        // passed in.
        BackendServer backend = BackendServer.start(0);
        System.setProperty("prirelio.backend", backend.getBaseUrl());
        try {
            // setup() takes the activity through create, start, resume and visible, so the decor
            // view is attached and laid out before it is measured and drawn.
            TabbedWelcomeAuthAtivity activity = Robolectric.buildActivity(TabbedWelcomeAuthAtivity.class).setup().get();
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            // createBitmap throws when the width or height is zero, so this step needs the layout
            // pass that setup() runs.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The relative path resolves against the working directory, and the target directory
            // must already exist or FileOutputStream throws.
            File file = new File("target/start.png");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("screen written to " + file.getAbsolutePath());
        } finally {
            backend.stop();
        }
    }

    private static void printTexts(View view) {
        // isShown() is false when this view or any ancestor is not visible, so a whole hidden
        // subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped. Buttons and edit fields are TextView subclasses, so their texts
        // are printed too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
