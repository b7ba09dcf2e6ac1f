/*
 * Wraps the "facion" SharedPreferences file, opened in private mode (0), with typed getters and
 * setters. Setters write synchronously through commit() and return whether the write succeeded.
 */
package com.solnofen.facion.gui;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences 
{
    private final SharedPreferences preferences;

    AppPreferences(Context context)
    {
        preferences = context.getSharedPreferences("facion", 0);
    }

    public boolean getBoolean(String key)
    {
        // A key that was never stored reads as false.
        return preferences.getBoolean(key, false);
    }

    public boolean setLong(String key, long value)
    {
        android.content.SharedPreferences.Editor editor = preferences.edit().putLong(key, value);
        return editor.commit();
    }

    public boolean setBoolean(String key, Boolean value)
    {
        // The Boolean is unboxed, so passing null throws a NullPointerException.
        android.content.SharedPreferences.Editor editor = preferences.edit().putBoolean(key, value);
        return editor.commit();
    }

    public long getLong(String key)
    {
        // -1 marks a key that was never stored, so a stored -1 cannot be told apart from an absent
        // key.
        return preferences.getLong(key, -1L);
    }
}
