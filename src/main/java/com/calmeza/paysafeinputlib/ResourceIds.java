/*
 * Looks up resource ids by name and type in the context's package with Resources.getIdentifier.
 * This lets the library find layouts, views, drawables and colors that the host app provides. A
 * name that does not exist yields 0.
 */
package com.calmeza.paysafeinputlib;

import android.content.Context;

public final class ResourceIds {
    public static int getLayoutId(Context context, String layoutName) {
        return context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
    }

    public static int getDrawableId(Context context, String drawableName) {
        return context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
    }

    public static int getIdId(Context context, String idName) {
        return context.getResources().getIdentifier(idName, "id", context.getPackageName());
    }

    public static int getColorId(Context context, String colorName) {
        return context.getResources().getIdentifier(colorName, "color", context.getPackageName());
    }
}
