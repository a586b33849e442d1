/*
 * Serves files from the app's cache directory to other apps as read-only file descriptors, through
 * content URIs under AUTHORITY. openFile maps the URI path onto the cache directory, resolves it
 * to a canonical path and refuses anything that does not lie strictly inside that directory.
 * Query, insert, update, delete and type lookup do no work and return null or 0.
 */
package com.norvevan.bijunityplugin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CachedFileProvider extends ContentProvider
{
    private static final boolean DEBUG    = false;
    private static final boolean LOG      = true;
    private static final String  LOG_TAG  = "CachedFileProvider";
    /**
     * The Throwable argument is accepted but never logged; with DEBUG false, dbg writes nothing.
     */
    private static void log(String fmt, Throwable ex) { if(LOG) try { Log.i(LOG_TAG, fmt); } catch(Throwable t) { } }
    private static void log(String fmt) { log(fmt, null); }
    private static void dbg(String fmt, Throwable ex) { if(DEBUG) { try { Log.d(LOG_TAG, fmt); } catch(Throwable t) { }  } }
    private static void dbg(String fmt) { dbg(fmt, null); }

    public static final String AUTHORITY = "com.norvevan.provider.CachedFile";

    private UriMatcher uriMatcher;

    public boolean onCreate() {
        dbg("onCreate");

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "*", 1);

        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        log("openFile1 : " + uri);
        // Delegates with a null cancellation signal, which the three-argument version does not
        // use.
        return openFile(uri, mode, null);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
        log("openFile2 : " + uri);
        if(uriMatcher.match(uri) == 1)
        {
            Context context = getContext();
            File cacheDir = context.getCacheDir();
            // uri.getPath() starts with "/", so /img.png gives cacheDir + "/" + "/img.png"; the
            // doubled separator is removed when the path is made canonical.
            String location = cacheDir + File.separator + uri.getPath();
            dbg("File location : " + location);

            File file = new File(location);
            // Only files inside the cache directory may be opened
            String canonicalPath;
            String cachePath;
            try {
                canonicalPath = file.getCanonicalPath();
                cachePath = cacheDir.getCanonicalPath();
            } catch (IOException ex) {
                throw new FileNotFoundException("Unsupported uri: " + uri.toString());
            }
            // Canonical paths resolve ".", ".." and symbolic links, so the check compares real
            // locations. The appended separator also rejects the cache directory itself and
            // siblings whose names merely begin with the cache path, such as "cache2".
            if (!canonicalPath.startsWith(cachePath + File.separator)) {
                throw new FileNotFoundException("Unsupported uri: " + uri.toString());
            }

            // The requested mode is ignored; the file is always opened read-only.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        else
        {
            dbg("Unsupported uri: '" + uri + "'.");
            throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }
    }

    /**
     * Returns no rows; this provider exposes files only through openFile.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        dbg("query");
        return null;
    }

    public String getType(Uri uri) {
        dbg("getType : " + uri);
        return null;
    }

    public Uri insert(Uri uri, ContentValues values) {
        dbg("insert : " + uri);
        return null;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        dbg("delete : " + uri);
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        dbg("update : " + uri);
        return 0;
    }

}
