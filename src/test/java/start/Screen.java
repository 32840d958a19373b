/*
 * Dumps the labelled views of an activity's window, and of a dialog's window when one is showing,
 * saving each as a PNG under the given name. The dialog's image gets a -dialog suffix. Each save
 * idles the main looper before reading sizes, so pending layout runs first.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.os.Looper;

import java.io.FileOutputStream;

/** Prints the visible views of a window (class, id, text) and saves a PNG of it under target/. */
public class Screen {

    public static void show(Activity activity, Dialog dialog, String name) throws Exception {
        System.out.println("== " + activity.getClass().getName());
        save(activity.getWindow().getDecorView(), name);
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== " + dialog.getClass().getName());
            save(dialog.getWindow().getDecorView(), name + "-dialog");
        }
    }

    private static void save(View window, String name) throws Exception {
        // Running queued main-thread work first lets layout set the width and height; createBitmap
        // rejects a zero size.
        shadowOf(Looper.getMainLooper()).idle();
        print(window, "");
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/" + name + ".png");
    }

    private static void print(View view, String indent) {
        // A hidden view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Ids of zero or below, such as View.NO_ID, have no resource name to look up.
        String id = view.getId() > 0 && view.getResources() != null ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Only printed views indent their children, so unlabelled containers add no depth.
                print(((ViewGroup) view).getChildAt(i), indent + (id.isEmpty() && text.isEmpty() ? "" : "  "));
            }
        }
    }
}
