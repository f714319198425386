/*
 * Stores settings in one private SharedPreferences file through a static application context.
 * Integers are written as ints and anything else as text. setContext must run before put or get.
 */
package com.fenbenor.electricscale.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 全局 SharedPreferences
 */
public class SPGlobalUtils {

    private static final String FILE_NAME = "electric_scale";

    private static Context context;

    public static void setContext(Context context) {
        SPGlobalUtils.context = context.getApplicationContext();
    }

    private static SharedPreferences sp() {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = sp().edit();
        // Other types, null included, are stored as String.valueOf text, so null becomes "null".
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    /**
     * 按默认值的类型读取
     */
    public static Object get(String key, Object defaultValue) {
        // Read a key with the same kind of default it was written with; otherwise
        // SharedPreferences throws ClassCastException. Any non-Integer default must be a String or
        // null to pass the cast below.
        if (defaultValue instanceof Integer) {
            return sp().getInt(key, (Integer) defaultValue);
        }
        return sp().getString(key, (String) defaultValue);
    }
}
