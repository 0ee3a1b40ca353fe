/*
 * Wraps Android SharedPreferences with typed get and put helpers for one default file and for
 * named files. A named file's name is the given name with DEFAULT_PREFS_NAME appended. Public
 * methods forward to private per-type helpers. These open the file through getPrefsFor, with the
 * agent's context, or getOrCreatePrefs, with a caller's context, and keep opened instances in a
 * static cache. Every write commits synchronously, and every read returns the caller's default
 * when no prefs can be obtained.
 */
package com.netease.mam.agent.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.mam.agent.MamAgent;

import java.util.HashMap;
import java.util.Map;

public class PrefsUtil {
    private static final String DEFAULT_PREFS_NAME = "NAPM-SDK";
    /**
     * Maps full file names to opened instances; it is written on every open, even when
     * cacheEnabled is false.
     */
    private static Map<String, SharedPreferences> prefsCache = new HashMap<>();
    /**
     * When false, lookups bypass the cache, so getSharedPreferences runs on every access while the
     * map keeps being overwritten.
     */
    private static boolean cacheEnabled = true;

    public PrefsUtil() {
    }

    public static SharedPreferences getPrefs(String name) {
        // The name gets DEFAULT_PREFS_NAME appended, e.g. "foo" opens "fooNAPM-SDK"; a null or
        // empty name yields null.
        return getPrefsFor(prefsNameFor(name), true);
    }

    public static SharedPreferences getDefaultPrefs() {
        // The default file is opened by its own name, without the suffix rule that named files go
        // through.
        return getPrefsFor(DEFAULT_PREFS_NAME, true);
    }

    public static SharedPreferences getDefaultPrefsFor(Context c) {
        // Uses the given context instead of the agent's, so no MamAgent lookup happens on this
        // path.
        return getOrCreatePrefs(c, DEFAULT_PREFS_NAME, true);
    }

    public static void putString(String name, String key, String val) {
        putStringInPrefs(prefsNameFor(name), key, val);
    }

    public static void putStringWithContext(Context c, String name, String key, String val) {
        putStringInContextPrefs(c, prefsNameFor(name), key, val);
    }

    public static String getString(String name, String key, String defaultVal) {
        return getStringInPrefs(prefsNameFor(name), key, defaultVal);
    }

    public static String getStringWithContext(Context c, String name, String key, String defaultVal) {
        return getStringInContextPrefs(c, prefsNameFor(name), key, defaultVal);
    }

    public static void putLong(String name, String key, Long val) {
        // val is unboxed, so a null Long throws NullPointerException before any prefs are opened.
        putLongInPrefs(prefsNameFor(name), key, val.longValue());
    }

    public static long getLong(String name, String key, long defaultVal) {
        return getLongInPrefs(prefsNameFor(name), key, defaultVal);
    }

    public static void putInt(String name, String key, int val) {
        putIntInPrefs(prefsNameFor(name), key, val);
    }

    public static int getInt(String name, String key, int defaultVal) {
        return getIntInPrefs(prefsNameFor(name), key, defaultVal);
    }

    public static void putBoolean(String name, String key, boolean val) {
        putBooleanInPrefs(prefsNameFor(name), key, val);
    }

    public static boolean getBoolean(String name, String key, boolean defaultVal) {
        return getBooleanInPrefs(prefsNameFor(name), key, defaultVal);
    }

    public static void putFloat(String name, String key, float val) {
        putFloatInPrefs(prefsNameFor(name), key, val);
    }

    public static float getFloat(String name, String key, float defaultVal) {
        return getFloatInPrefs(prefsNameFor(name), key, defaultVal);
    }

    public static void remove(String name, String key) {
        removeInPrefs(prefsNameFor(name), key);
    }

    public static String getDefaultString(String key, String defaultVal) {
        return getStringInPrefs(DEFAULT_PREFS_NAME, key, defaultVal);
    }

    public static String getDefaultStringWithContext(Context c, String key, String defaultVal) {
        return getStringInContextPrefs(c, DEFAULT_PREFS_NAME, key, defaultVal);
    }

    public static void putDefaultString(String key, String val) {
        putStringInPrefs(DEFAULT_PREFS_NAME, key, val);
    }

    public static long getDefaultLong(String key, long defaultVal) {
        return getLongInPrefs(DEFAULT_PREFS_NAME, key, defaultVal);
    }

    public static void putDefaultLong(String key, long val) {
        putLongInPrefs(DEFAULT_PREFS_NAME, key, val);
    }

    public static int getDefaultInt(String key, int defaultVal) {
        return getIntInPrefs(DEFAULT_PREFS_NAME, key, defaultVal);
    }

    public static void putDefaultInt(String key, int val) {
        putIntInPrefs(DEFAULT_PREFS_NAME, key, val);
    }

    public static float getDefaultFloat(String key, float defaultVal) {
        return getFloatInPrefs(DEFAULT_PREFS_NAME, key, defaultVal);
    }

    public static void putDefaultFloat(String key, float val) {
        putFloatInPrefs(DEFAULT_PREFS_NAME, key, val);
    }

    public static boolean getDefaultBoolean(String key, boolean defaultVal) {
        return getBooleanInPrefs(DEFAULT_PREFS_NAME, key, defaultVal);
    }

    public static void putDefaultBoolean(String key, boolean val) {
        putBooleanInPrefs(DEFAULT_PREFS_NAME, key, val);
    }

    public static void removeDefault(String key) {
        removeInPrefs(DEFAULT_PREFS_NAME, key);
    }

    private static void removeInPrefs(String prefsName, String key) {
        SharedPreferences prefs = getPrefsFor(prefsName, true);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            // commit writes to disk before returning and blocks the caller meanwhile; every put
            // helper below follows the same open, edit, commit pattern.
            editor.commit();
        }

    }

    private static boolean getBooleanInPrefs(String prefsName, String key, boolean defaultVal) {
        SharedPreferences prefs = getPrefsFor(prefsName, true);
        // A null prefs, which comes from an empty file name, falls back to defaultVal; every get
        // helper behaves the same way.
        return prefs != null?prefs.getBoolean(key, defaultVal):defaultVal;
    }

    private static void putBooleanInPrefs(String prefsName, String key, boolean val) {
        SharedPreferences prefs = getPrefsFor(prefsName, true);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, val);
            editor.commit();
        }

    }

    private static float getFloatInPrefs(String prefsName, String key, float defaultVal) {
        SharedPreferences prefs = getPrefsFor(prefsName, true);
        return prefs != null?prefs.getFloat(key, defaultVal):defaultVal;
    }

    private static void putFloatInPrefs(String prefsName, String key, float val) {
        SharedPreferences prefs = getPrefsFor(prefsName, true);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat(key, val);
            editor.commit();
        }

    }

    private static int getIntInPrefs(String prefsName, String key, int defaultVal) {
        SharedPreferences prefs = getPrefsFor(prefsName, true);
        return prefs != null?prefs.getInt(key, defaultVal):defaultVal;
    }

    private static void putIntInPrefs(String prefsName, String key, int val) {
        SharedPreferences prefs = getPrefsFor(prefsName, true);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, val);
            editor.commit();
        }

    }

    private static long getLongInPrefs(String prefsName, String key, long defaultVal) {
        SharedPreferences prefs = getPrefsFor(prefsName, true);
        return prefs != null?prefs.getLong(key, defaultVal):defaultVal;
    }

    private static void putLongInPrefs(String prefsName, String key, long val) {
        SharedPreferences prefs = getPrefsFor(prefsName, true);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, val);
            editor.commit();
        }

    }

    private static String getStringInPrefs(String prefsName, String key, String defaultVal) {
        SharedPreferences prefs = getPrefsFor(prefsName, true);
        return prefs != null?prefs.getString(key, defaultVal):defaultVal;
    }

    private static String getStringInContextPrefs(Context c, String prefsName, String key, String defaultVal) {
        // Same lookup as getStringInPrefs, but through the caller's context rather than the
        // agent's.
        SharedPreferences prefs = getOrCreatePrefs(c, prefsName, true);
        return prefs != null?prefs.getString(key, defaultVal):defaultVal;
    }

    private static void putStringInPrefs(String prefsName, String key, String val) {
        SharedPreferences prefs = getPrefsFor(prefsName, true);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, val);
            editor.commit();
        }

    }

    private static void putStringInContextPrefs(Context c, String prefsName, String key, String val) {
        SharedPreferences prefs = getOrCreatePrefs(c, prefsName, true);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, val);
            editor.commit();
        }

    }

    private static String prefsNameFor(String name) {
        // Returns null for null or empty names, which getOrCreatePrefs turns into null prefs, so
        // named puts do nothing and named gets return the default.
        return TextUtils.isEmpty(name)?null:name + DEFAULT_PREFS_NAME;
    }

    private static SharedPreferences getPrefsFor(String prefsName, boolean createIfAbsent) {
        // Requires MamAgent.get() to be non-null, since it is dereferenced without a check.
        Context c = MamAgent.get().getAgentContext();
        return getOrCreatePrefs(c, prefsName, createIfAbsent);
    }

    private static SharedPreferences getOrCreatePrefs(Context c, String prefsName, boolean createIfAbsent) {
        // An empty name returns null before the cache or the context is touched, so a null context
        // is harmless here.
        if(TextUtils.isEmpty(prefsName)) {
            return null;
        } else {
            SharedPreferences prefs = null;
            if(cacheEnabled) {
                prefs = prefsCache.get(prefsName);
            }

            // Every caller shown passes true for createIfAbsent, so a cache miss always opens the
            // file.
            if(prefs == null && createIfAbsent) {
                // MODE_MULTI_PROCESS makes Android recheck the file on disk for changes by other
                // processes when getSharedPreferences is called. Cached instances are reused
                // without that call, so the recheck happens only on first open or while caching is
                // off.
                prefs = c.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
                prefsCache.put(prefsName, prefs);
            }

            return prefs;
        }
    }

    public static void setCacheEnabled(boolean enabled) {
        // Only cache reads depend on this flag; re-enabling it reuses whichever instance was
        // stored last for each name.
        cacheEnabled = enabled;
    }
}
