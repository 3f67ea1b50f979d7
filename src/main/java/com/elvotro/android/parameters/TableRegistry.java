/*
 * Maps two table-name constants to fully qualified class-name strings in a static block that runs
 * once when the class loads, and keeps a second map, tableInstances, that starts empty.
 */
package com.elvotro.android.parameters;

import java.util.HashMap;
import java.util.Map;

public final class TableRegistry {

    public static final String                          PHONE_PARAMETER_TABLE    = "TB_PHONE_PARAMETER";
    public static final String                          AISHUA_VERSION_TABLE     = "TB_AISHUAVERSION";

    // table name -> class name
    public static Map                                   TABLE_CLASS_NAMES        = new HashMap(1);

    public static Map                                   tableInstances           = new HashMap(1);

    static {
        // Initial capacity 1 is only a hint; the HashMap grows as these puts add entries.
        TABLE_CLASS_NAMES.put(PHONE_PARAMETER_TABLE, "com.elvotro.android.db.DBParameter");
        TABLE_CLASS_NAMES.put(AISHUA_VERSION_TABLE, "com.elvotro.android.db.AISHUAVersion");
    }
}
