/*
 * Checks every constant in the nested classes of ResourceIds against R and against the runtime
 * resource table. For each pairing of a nested class with an R kind, every public field must equal
 * R's field of the same name, resolve to an entry of that name, and have the expected type name.
 * The final count catches fields that were added or dropped.
 */
package com.pay.resources;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import com.xyf.app.ts.pay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The fixed resource ids of ResourceIds name the same resources as R, at run time too. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	@Test
	public void everyFixedIdNamesItsResource() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		// Pairs each nested class with the R inner class and resource type it mirrors; ViewIds
		// maps to id, ThemeIds to style and KeyboardIds to xml.
		String[][] kinds = {{"AnimIds", "anim"}, {"ColorIds", "color"}, {"DimenIds", "dimen"},
				{"DrawableIds", "drawable"}, {"ViewIds", "id"}, {"LayoutIds", "layout"},
				{"StringIds", "string"}, {"ThemeIds", "style"}, {"KeyboardIds", "xml"}};
		int checked = 0;
		for (String[] kind : kinds) {
			Class<?> ids = Class.forName(ResourceIds.class.getName() + "$" + kind[0]);
			Class<?> r = Class.forName(R.class.getName() + "$" + kind[1]);
			for (Field f : ids.getFields()) {
				// getInt(null) reads a static field; a field that is not static would throw here.
				int id = f.getInt(null);
				assertEquals(kind[1] + "/" + f.getName(), r.getField(f.getName()).getInt(null), id);
				assertEquals(kind[1] + "/" + f.getName(), res.getResourceEntryName(id), f.getName());
				assertEquals(kind[1], res.getResourceTypeName(id));
				checked++;
			}
		}
		// Total number of fields across all nine classes, so adding or removing an id means
		// changing this number.
		assertEquals(97, checked);
	}
}
