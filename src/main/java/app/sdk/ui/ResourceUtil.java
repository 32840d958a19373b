/*
 * Looks up resource ids by name and type in the context's own package; getIdentifier returns 0
 * when nothing matches.
 */
package app.sdk.ui;

import android.content.Context;

public class ResourceUtil {
    public static int getIdResId(Context context, String name) {

        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getLayoutResId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }
}
