/*
 * Asks the package manager for every launcher activity in the app's own package and starts each
 * one through a ScreenHost. For each started activity it prints the non-empty texts in its
 * window's view tree and saves a PNG of that window under target/screens. collectTexts walks the
 * tree and appends to one builder per screen. The host is closed only after the last screen, and
 * it stays open if any step throws.
 */
package com.mivorio.dev27966.app197686;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts every screen of the launcher in the host, prints the texts
 * it shows and writes a picture of its window to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void startEachScreen() throws Exception {
        ScreenHost host = new ScreenHost();
        // setPackage limits the query to this app, so launcher activities of other installed
        // packages are left out.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        File dir = new File("target/screens");
        // mkdirs returns false when the folder already exists, so its result is not checked; if
        // the folder cannot be made, the FileOutputStream below throws instead.
        dir.mkdirs();
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(main, 0)) {
            Class<? extends Activity> screen;
            try {
                // A manifest entry whose class is not compiled is reported and skipped rather than
                // failing the run.
                screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println(info.activityInfo.name + ": not in the build yet");
                continue;
            }
            Activity activity = host.launch(screen).get();
            View window = activity.getWindow().getDecorView();
            StringBuilder texts = new StringBuilder();
            collectTexts(window, texts);
            System.out.println(screen.getSimpleName() + ":" + texts);
            // The bitmap takes the decor view's laid-out size; a zero width or height makes
            // createBitmap throw.
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            File png = new File(dir, screen.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // The quality argument has no effect for PNG, which is lossless.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  window: " + png.getPath());
        }
        host.close();
    }

    /**
     * Walks the tree depth-first, parents before children. A view that is not VISIBLE returns
     * before the child loop, so its whole subtree is skipped. Each non-empty text goes on its own
     * indented line.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
