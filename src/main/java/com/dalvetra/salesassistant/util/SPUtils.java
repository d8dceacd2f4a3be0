/*
 * Stores and reads single values in a SharedPreferences file, choosing the typed setter from the
 * value's runtime type and the typed getter from the default's type. Each overload without a file
 * name forwards to its named counterpart with FILE_NAME, so they all share one file.
 */
package com.dalvetra.salesassistant.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 功能：SharedPreferences 存取工具类
 * The 3-argument forms use the default file; the 4-argument forms name the file. get returns the
 * stored value in the type of the default value (String, Boolean, Long, Integer, Float).
 */
public class SPUtils
{
    //默认保存的文件名
    private static final String FILE_NAME = "share_data";

    public static void put(Context context, String key, Object object)
    {
        put(context, FILE_NAME, key, object);
    }

    //保存数据，null 会删掉这个键
    public static void put(Context context, String fileName, String key, Object object)
    {
        // MODE_PRIVATE keeps the file readable only by this app.
        SharedPreferences.Editor editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
        if (object == null || object instanceof String)
        {
            // Casting null to String succeeds, so null takes this branch.
            editor.putString(key, (String) object);
        }
        else if (object instanceof Boolean)
        {
            editor.putBoolean(key, (Boolean) object);
        }
        else if (object instanceof Long)
        {
            editor.putLong(key, (Long) object);
        }
        else if (object instanceof Integer)
        {
            editor.putInt(key, (Integer) object);
        }
        else if (object instanceof Float)
        {
            editor.putFloat(key, (Float) object);
        }
        else
        {
            // Any other type, such as Double, is stored as its toString() text and must be read
            // back with a String default.
            editor.putString(key, object.toString());
        }
        // apply() updates memory at once and writes the file in the background, so a following get
        // already sees the value.
        editor.apply();
    }

    public static Object get(Context context, String key, Object defaultObject)
    {
        return get(context, FILE_NAME, key, defaultObject);
    }

    //读取数据，类型按默认值的类型
    public static Object get(Context context, String fileName, String key, Object defaultObject)
    {
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // If the key holds a different type than the default, SharedPreferences throws
        // ClassCastException.
        if (defaultObject instanceof Boolean)
        {
            return sp.getBoolean(key, (Boolean) defaultObject);
        }
        else if (defaultObject instanceof Long)
        {
            return sp.getLong(key, (Long) defaultObject);
        }
        else if (defaultObject instanceof Integer)
        {
            return sp.getInt(key, (Integer) defaultObject);
        }
        else if (defaultObject instanceof Float)
        {
            return sp.getFloat(key, (Float) defaultObject);
        }
        // A null default also lands here and yields the stored string or null. A default of any
        // other type, such as Double, fails the String cast.
        return sp.getString(key, (String) defaultObject);
    }

    //清空默认文件
    public static void clear(Context context)
    {
        clear(context, FILE_NAME);
    }

    //清空指定文件
    public static void clear(Context context, String fileName)
    {
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
