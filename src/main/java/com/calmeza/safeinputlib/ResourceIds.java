/*
 * Looks up resource ids by name at runtime through Resources.getIdentifier, always in the calling
 * context's own package, with one method per resource type. Like getIdentifier, each returns 0
 * when no resource of that name and type exists, so callers must check for 0 before they use the
 * id.
 */
package com.calmeza.safeinputlib;

import android.content.Context;
import android.content.res.Resources;

public final class ResourceIds {

	public static int getLayoutId(Context context, String layoutName) {
		Resources res = context.getResources();
		// The package comes from the given context, so names resolve against the resources of the
		// app running the code.
		return res.getIdentifier(layoutName, "layout", context.getPackageName());
	}

	public static int getDrawableId(Context context, String drawableName) {
		Resources res = context.getResources();
		return res.getIdentifier(drawableName, "drawable",
				context.getPackageName());
	}

	public static int getStyleId(Context context, String styleName) {
		Resources res = context.getResources();
		return res.getIdentifier(styleName, "style", context.getPackageName());
	}

	public static int getIdId(Context context, String idName) {
		Resources res = context.getResources();
		return res.getIdentifier(idName, "id", context.getPackageName());
	}

	public static int getColorId(Context context, String colorName) {
		Resources res = context.getResources();
		return res.getIdentifier(colorName, "color", context.getPackageName());
	}

	public static int getXmlId(Context context, String xmlName) {
		Resources res = context.getResources();
		return res.getIdentifier(xmlName, "xml", context.getPackageName());
	}
}
