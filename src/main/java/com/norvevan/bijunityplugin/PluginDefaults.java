/*
 * Resolves the app's string and drawable resources by name at run time and falls back to a
 * caller-given default when a name has no match or the lookup throws. Static helpers turn a name
 * and a Type into a resource id through Resources.getIdentifier and then load that id. A lazily
 * created singleton holds one Context and builds on these helpers to supply the app name, the
 * title, OK and Cancel labels, and the app icon as a Drawable, a Bitmap or an id. Instance getters
 * return "" or null when the held Context is null.
 */
package com.norvevan.bijunityplugin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;

/**
 * Provides default values for Plugin operations.
 */
public final class PluginDefaults {
    private static final String TAG = "PluginDefaults";
    /**
     * Only error logging is switched on, so the info and debug calls below write nothing.
     */
    private static final boolean LOG_E = true;
    private static final boolean LOG_D = false;
    private static final boolean LOG_I = false;

    /**
     * Formatting happens inside the try, so any Throwable from String.format or Log, such as one
     * caused by a stray '%' in a resource name, is swallowed and never reaches the caller.
     */
    private static void log_e(final String fmt, final Object... args) {
        if (LOG_E) {
            try {
                Log.e(TAG, String.format(fmt, args));
            } catch (final Throwable t) {
                // eat it
            }
        }
    }
    private static void log_i(final String fmt, final Object... args) {
        if (LOG_I) {
            try {
                Log.i(TAG, String.format(fmt, args));
            } catch (final Throwable t) {
                // eat it
            }
        }
    }
    private static void log_d(final String fmt, final Object... args) {
        if (LOG_D) {
            try {
                Log.d(TAG, String.format(fmt, args));
            } catch (final Throwable t) {
                // eat it
            }
        }
    }
    /**
     * getIdentifier returns 0 when no resource matches, and getResourceIdentifier also returns 0
     * when the lookup throws, so callers test against this one value.
     */
    public static final int RESID_NONE = 0;

    private final Context mContext;

    private PluginDefaults(final Context context) {
        mContext = context;
    }

    /**
     * toString yields the resource type name that getResourceIdentifier passes to getIdentifier.
     */
    public enum Type {
        STRING("string"),
        DRAWABLE("drawable");
        private final String mType;
        Type(final String type) {
            mType = type;
        }

        @Override
        public String toString() {
            return mType;
        }
    }

    private static PluginDefaults mInstance;

    /**
     * Only the Context from the first call is kept; later calls return the same instance and
     * ignore their argument.
     */
    public static synchronized PluginDefaults getInstance(final Context context) {
        if (mInstance == null) {
            mInstance = new PluginDefaults(context);
        }
        return mInstance;
    }

    /**
     * Maps null to "" so the string getters never return null.
     */
    private static String toSS(final Object obj) {
        return (obj == null) ? "" : obj.toString();
    }

    /**
     * Looks only in the context's own package. A missing name or an exception, such as one from a
     * null context, yields RESID_NONE.
     */
    public static int getResourceIdentifier(final Context context, final String name, final Type type) {
        try {
            return context.getResources().getIdentifier(name, type.toString(), context.getPackageName());
        } catch (final Exception e) {
            log_e("Could not find the resource identifier: name=" + name + " type=" + type, e);
        }
        return RESID_NONE;
    }

    public static String getString(final Context context, final String name) {
        return getString(context, name, "");
    }

    /**
     * Example: if name "ok" has no string resource, the id is 0 and defval comes back; if
     * res.getString throws, the catch also returns defval.
     */
    public static String getString(final Context context, final String name, final String defval) {
        try {
            log_i("PluginDefaults.getString " + name + "  [" + defval + "]");
            final Resources res = context.getResources();
            final int id = getResourceIdentifier(context, name, Type.STRING);
            return (id == RESID_NONE) ? defval : res.getString(id);
        } catch (final Exception e) {
            log_e("Could not find the resource string: name=" + name);
        }
        return defval;
    }


    public static Drawable getDrawable(final Context context, final String name) {
        return getDrawable(context, name, null);
    }

    /**
     * This works like getString; the two-argument overload passes null as the default.
     */
    public static Drawable getDrawable(final Context context, final String name, final Drawable defval) {
        try {
            final Resources res = context.getResources();
            final int id = getResourceIdentifier(context, name, Type.DRAWABLE);
            return (id == RESID_NONE) ? defval : res.getDrawable(id);
        } catch (final Exception e) {
            log_e("Could not find the resource drawable: name=" + name);
        }
        return defval;
    }


    public String getAppName() {
        if (mContext == null) {
            return "";
        }
        final String appName = toSS(PluginDefaults.getString(mContext, "app_name"));
        log_i("getAppName: " + appName);
        return appName;
    }

    public Drawable getAppIcon() {
        if (mContext == null) {
            return null;
        }
        // The id from getAppIconRes goes to getDrawable unchanged, including RESID_NONE when
        // "app_icon" is missing.
        return mContext.getResources().getDrawable(getAppIconRes());
    }

    public Drawable getAppSmallIcon() {
        if (mContext == null) {
            return null;
        }
        return mContext.getResources().getDrawable(getAppSmallIconRes());
    }
    public Drawable getAppLargeIcon() {
        if (mContext == null) {
            return null;
        }
        return mContext.getResources().getDrawable(getAppLargeIconRes());
    }

    public Bitmap getAppIconBitmap() {
        if (mContext == null) {
            return null;
        }
        // The Bitmap getters decode the same ids that the Drawable getters load.
        return BitmapFactory.decodeResource(mContext.getResources(), getAppIconRes());
    }

    public Bitmap getAppSmallIconBitmap() {
        if (mContext == null) {
            return null;
        }
        return BitmapFactory.decodeResource(mContext.getResources(), getAppSmallIconRes());
    }

    public Bitmap getAppLargeIconBitmap() {
        if (mContext == null) {
            return null;
        }
        return BitmapFactory.decodeResource(mContext.getResources(), getAppLargeIconRes());
    }

    public Bitmap getAppLargeIconBitmap(final String resname) {
        if (mContext == null) {
            return null;
        }
        return BitmapFactory.decodeResource(mContext.getResources(), getAppLargeIconRes(resname));
    }


    /**
     * Each of these three getters resolves the same "app_icon" drawable and has no null-Context
     * check of its own; a null mContext leads to RESID_NONE through the catch in
     * getResourceIdentifier.
     */
    public int getAppIconRes() {
        final int resId = getResourceIdentifier(mContext, "app_icon", Type.DRAWABLE);
        log_i("getAppIconRes: 0x" + Integer.toHexString(resId));
        return resId;
    }

    public int getAppSmallIconRes() {
        final int resId = getResourceIdentifier(mContext, "app_icon", Type.DRAWABLE);
        log_i("getAppIconRes: 0x" + Integer.toHexString(resId));
        return resId;
    }
    public int getAppLargeIconRes() {
        final int resId = getResourceIdentifier(mContext, "app_icon", Type.DRAWABLE);
        log_i("getAppIconRes: 0x" + Integer.toHexString(resId));
        return resId;
    }

    /**
     * This is the only id getter that resolves a caller-chosen drawable name.
     */
    public int getAppLargeIconRes(final String resname) {
        final int resId = getResourceIdentifier(mContext, resname, Type.DRAWABLE);
        log_i("getAppIconRes: 0x" + Integer.toHexString(resId));
        return resId;
    }


    /**
     * The title comes from the same "app_name" string as getAppName.
     */
    public String getTitle() {
        if (mContext == null) {
            return "";
        }
        final String title = toSS(PluginDefaults.getString(mContext, "app_name"));
        log_i("getTitle: " + title);
        return title;
    }

    public String getOk() {
        if (mContext == null) {
            return "";
        }
        // The platform OK label is the fallback, and "OK" is used if that label is empty; an app
        // string named "ok" takes priority over both.
        String ok = mContext.getResources().getString(android.R.string.ok);
        if ((ok == null) || "".equals(ok)) {
            ok = "OK";
        }
        final String r = toSS(PluginDefaults.getString(mContext, "ok", ok));
        log_i("getOk: " + r);
        return r;
    }

    public String getCancel() {
        if (mContext == null) {
            return "";
        }
        // This follows the same order as getOk: the app's "cancel" string, then the platform
        // label, then "Cancel".
        String cancel = mContext.getResources().getString(android.R.string.cancel);
        if ((cancel == null) || "".equals(cancel)) {
            cancel = "Cancel";
        }
        final String r = toSS(PluginDefaults.getString(mContext, "cancel", cancel));
        log_i("getCancel: " + r);
        return r;
    }

}
