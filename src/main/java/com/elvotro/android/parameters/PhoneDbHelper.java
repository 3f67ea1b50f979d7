package com.elvotro.android.parameters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Per-phone audio settings of the audio readers (TB_PHONE_PARAMETER) and the reader firmware
 * version seen per phone model (TB_AISHUAVERSION). Conditions are maps of "column=" to value.
 */
public class PhoneDbHelper extends SQLiteOpenHelper {
    private static final String[] COLUMNS = {"ModelNumber", "OsName", "SendSpeed", "SoundEffect", "InSampleFreq",
        "OutSampleFreq", "HeadLength", "PausesType", "LastReading", "OldInSampleFreq", "OldOutSampleFreq",
        "OldSendSpeed", "StreamVolume", "DecodeParam", "PlayTime", "StreamVolumeFlags"};
    private static final String[] VERSION_COLUMNS = {"First", "Second", "Third", "Fourth", "Fifth"};
    private static PhoneDbHelper instance;

    private PhoneDbHelper(Context context) {
        super(context, "elvotro_phone.db", null, 1);
    }

    public static synchronized PhoneDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PhoneDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(create(TableRegistry.PHONE_PARAMETER_TABLE, COLUMNS));
        db.execSQL(create(TableRegistry.AISHUA_VERSION_TABLE, VERSION_COLUMNS));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        rebuild(db);
    }

    private static String create(String table, String[] columns) {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
        for (int i = 0; i < columns.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(columns[i].toLowerCase()).append(" TEXT");
        }
        return sb.append(")").toString();
    }

    private static String[] columnsOf(String table) {
        return TableRegistry.AISHUA_VERSION_TABLE.equals(table) ? VERSION_COLUMNS : COLUMNS;
    }

    public List<AudioSettings> query(Map<String, String> conditions) {
        return read(TableRegistry.PHONE_PARAMETER_TABLE, conditions, AudioSettings.class);
    }

    public List<AudioSettings> queryParameters(Map<String, String> conditions) {
        return query(conditions);
    }

    public List queryTable(String table, Map<String, String> conditions) {
        return read(table, conditions, (Class) (TableRegistry.AISHUA_VERSION_TABLE.equals(table)
                ? ParameterSet.class : AudioSettings.class));
    }

    private <T> List<T> read(String table, Map<String, String> conditions, Class<T> type) {
        List<String> args = new ArrayList<>();
        String where = where(conditions, args);
        List<T> out = new ArrayList<>();
        String[] columns = columnsOf(table);
        try (Cursor c = getReadableDatabase().query(table, null, where, args.toArray(new String[0]),
                null, null, null)) {
            while (c.moveToNext()) {
                T row = type.getDeclaredConstructor().newInstance();
                for (String col : columns) {
                    Method set = type.getMethod("set" + col, String.class);
                    set.invoke(row, c.getString(c.getColumnIndexOrThrow(col.toLowerCase())));
                }
                out.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    public void insert(String table, AudioSettings settings) {
        ContentValues values = new ContentValues();
        try {
            for (String col : COLUMNS) {
                values.put(col.toLowerCase(), (String) AudioSettings.class.getMethod("get" + col).invoke(settings));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        getWritableDatabase().insert(table, null, values);
    }

    public void delete(String table, Map<String, String> conditions) {
        List<String> args = new ArrayList<>();
        getWritableDatabase().delete(table, where(conditions, args), args.toArray(new String[0]));
    }

    /** A row of common defaults for a phone model not yet tuned. */
    public void insertDefaults() {
        AudioSettings s = new AudioSettings();
        s.setModelNumber("default");
        s.setSendSpeed("1200");
        s.setInSampleFreq("8000");
        s.setOutSampleFreq("16000");
        s.setHeadLength("40");
        s.setDecodeParam("1");
        insert(TableRegistry.PHONE_PARAMETER_TABLE, s);
    }

    public void rebuild() {
        rebuild(getWritableDatabase());
    }

    private void rebuild(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TableRegistry.PHONE_PARAMETER_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + TableRegistry.AISHUA_VERSION_TABLE);
        onCreate(db);
    }

    public void reset() {
        rebuild();
        insertDefaults();
    }

    /** "column=" keys joined with AND, values as parameters; null or empty means every row. */
    private static String where(Map<String, String> conditions, List<String> args) {
        if (conditions == null || conditions.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : conditions.entrySet()) {
            String key = e.getKey().trim();
            if (!key.matches("[A-Za-z_]+\\s*(=|<>|<|>|<=|>=)")) {
                throw new IllegalArgumentException("condition " + key);
            }
            sb.append(sb.length() == 0 ? "" : " AND ").append(key).append("?");
            args.add(e.getValue());
        }
        return sb.toString();
    }
}
