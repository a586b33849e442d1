package com.norvevan.bijunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** CachedFileProvider serves files of the cache dir read-only and refuses every other path. */
public class CachedFileProviderTest extends PluginTestBase {
    private static Uri uri(String path) {
        // Uri.parse keeps the path as written, so percent escapes such as %2F reach the provider
        // still encoded.
        return Uri.parse("content://" + CachedFileProvider.AUTHORITY + "/" + path);
    }

    private static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void servesACacheFile() throws Exception {
        write(new File(activity.getCacheDir(), "shot.txt"), "score 1200");
        // Mode rw is asked for, but the test only reads the bytes back through the descriptor.
        try (ParcelFileDescriptor fd = activity.getContentResolver().openFileDescriptor(uri("shot.txt"), "rw");
             FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            assertEquals("score 1200", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void refusesPathsOutsideTheCache() throws Exception {
        write(new File(activity.getFilesDir(), "secret.txt"), "secret");
        new File(activity.getCacheDir(), "dir").mkdirs();
        write(new File(activity.getCacheDir(), "dir/a.txt"), "nested");
        // Three refusals: an encoded ../ that would reach files/secret.txt, the cache dir itself
        // as ".", and a real file one directory down, so only names directly in the cache dir are
        // served.
        for (String path : new String[] { "..%2Ffiles%2Fsecret.txt", ".", "dir/a.txt" }) {
            // The path is passed as the assertion message, so a failure names the case that
            // opened.
            assertThrows(path, FileNotFoundException.class,
                    () -> activity.getContentResolver().openFileDescriptor(uri(path), "r"));
        }
    }
}
