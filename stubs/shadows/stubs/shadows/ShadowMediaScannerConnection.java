/*
 * Stand-in for the device's media scanner (stubs/, see README), as a Robolectric shadow of
 * MediaScannerConnection, registered for every run in robolectric.properties. Each scan completes
 * on the main thread, with a content uri for a file that exists and a null uri for one that doesn't.
 */
package stubs.shadows;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScannerConnection {
    private static long sLastId;

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            final MediaScannerConnection.OnScanCompletedListener callback) {
        Handler main = new Handler(Looper.getMainLooper());
        for (final String path : paths) {
            final Uri uri = new File(path).isFile()
                    ? ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), ++sLastId)
                    : null;
            if (callback != null) {
                main.post(() -> callback.onScanCompleted(path, uri));
            }
        }
    }
}
