/*
 * Drives a first start. It builds LoadActivity, waits for the consent dialog, dumps it, accepts,
 * follows on to MainActivity and dumps that too. show prints the visible texts of a view tree
 * depth-first and renders the tree into a PNG; native graphics mode makes Robolectric draw real
 * pixels.
 */
package com.daltatro.xiami;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as its launcher does, on Robolectric (the host), against the LeanCloud stand-in server:
 * `mvn -q test -Dtest=StartApp`. It prints each screen's visible texts and writes target/start-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        com.daltatro.xiami.utils.Backend.server();
        Activity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
        Dialog consent = App.consent();
        show("consent", consent.getWindow().getDecorView());
        consent.findViewById(R.id.privacy_yes).performClick();
        Activity main = App.startToMain(load);
        // Runs the work MainActivity posted while starting, so the dump shows the screen after it.
        shadowOf(main.getMainLooper()).idle();
        show(main.getClass().getSimpleName(), main.getWindow().getDecorView());
    }

    static void show(String name, View root) throws Exception {
        System.out.println("== " + name);
        print(root);
        // Each side is raised to at least 1 pixel, since createBitmap rejects a zero size, which a
        // view not yet laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist under the working directory, or opening the
        // stream throws.
        try (FileOutputStream out = new FileOutputStream("target/start-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void print(View view) {
        // isShown also checks the ancestors, so a hidden view ends the walk for its whole subtree;
        // empty texts are skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
