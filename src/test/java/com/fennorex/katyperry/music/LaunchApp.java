/*
 * Runs the app's player screen once as a standalone program. main hands the nested Screen class to
 * JUnit so that Robolectric sets up an Android environment, and Screen launches the activity
 * through Host so the services answer as they do in the tests. It then prints the title, the
 * visible toolbar menu entries and an indented tree of visible texts and content descriptions, and
 * renders the window into a PNG file.
 */
package com.fennorex.katyperry.music;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app outside the test suite: launches the player screen under Robolectric with its
 * services run by Host, prints what the screen shows and writes a PNG of the window.
 *
 * mvn -B -q test-compile exec:exec@run-app          (screenshot: target/screenshot.png)
 */
public class LaunchApp {

    public static void main(String[] args) {
        // Screen is run as a test class because Robolectric builds its environment only through
        // its runner.
        Result result = new JUnitCore().run(Screen.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // Exits with 1 on any failure, after printing the stack traces.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Screen {
        @Test
        public void show() throws Exception {
            Activity activity = Host.launch().get();
            View decor = activity.getWindow().getDecorView();

            System.out.println("== " + activity.getClass().getName());
            System.out.println("title: " + activity.getTitle());
            // The action bar's view is looked up as a Toolbar, which holds the inflated options
            // menu.
            Toolbar toolbar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
            Menu menu = toolbar.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible()) {
                    // A trailing > marks an entry that opens a submenu; hidden entries are left
                    // out.
                    System.out.println("menu: " + item.getTitle() + (item.hasSubMenu() ? " >" : ""));
                }
            }
            StringBuilder sb = new StringBuilder();
            dump(decor, 0, sb);
            System.out.print(sb);

            // An ARGB_8888 bitmap the size of the laid-out decor view; draw paints the whole view
            // tree into it.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The screenshot system property picks the path; without it, screenshot.png is written
            // relative to the working directory.
            File out = new File(System.getProperty("screenshot", "screenshot.png"));
            try (OutputStream os = new FileOutputStream(out)) {
                // PNG is lossless, so the quality value 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("screenshot " + decor.getWidth() + "x" + decor.getHeight() + " -> " + out.getAbsolutePath());
        }

        private static void dump(View v, int depth, StringBuilder sb) {
            // An invisible or gone view is skipped with all its children, even visible ones.
            if (v.getVisibility() != View.VISIBLE) {
                return;
            }
            // Text takes precedence over content description, and a TextView with empty text falls
            // through to its description. The indent is two spaces per level, so a view three
            // levels below the decor gets six spaces.
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                sb.append("  ".repeat(depth)).append(v.getClass().getSimpleName()).append(": \"")
                        .append(((TextView) v).getText()).append("\"\n");
            } else if (v.getContentDescription() != null) {
                sb.append("  ".repeat(depth)).append(v.getClass().getSimpleName()).append(" [")
                        .append(v.getContentDescription()).append("]\n");
            }
            // Children are visited one level deeper whether or not their parent printed a line.
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    dump(g.getChildAt(i), depth + 1, sb);
                }
            }
        }
    }
}
