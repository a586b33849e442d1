/*
 * Checks that the plugin creates album folders under the shared Pictures directory, copies a file
 * into them and answers through the game's callbacks. The callbacks are read back with
 * unityMessages, which first runs the main looper.
 */
package com.norvevan.bijunityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** createPhotoAlbum, writeToPhotoAlbumAsync with the media scan, and copyFile. */
public class PhotoAlbumTest extends PluginTestBase {
    private File pictures() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    /**
     * Writes a seven-byte file into the cache directory so that each test has a real source. Its
     * bytes only need to survive the copy, which is compared byte for byte.
     */
    private File screenshot() throws Exception {
        File src = new File(activity.getCacheDir(), "screenshot.png");
        Files.write(src.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });
        return src;
    }

    @Test
    public void copyLandsInTheAlbumAndTheScanAnswers() throws Exception {
        // The album has to exist before the copy, because the last test shows that a copy into a
        // missing album returns false.
        bij.createPhotoAlbum("GameMain", "OnAlbum", "MyGame");
        assertTrue(new File(pictures(), "MyGame").isDirectory());
        File src = screenshot();
        assertTrue(bij.writeToPhotoAlbumAsync("file://" + src.getPath(), "best.png", "GameMain", "OnSaved", "MyGame"));
        assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(new File(pictures(), "MyGame/best.png").toPath()));
        assertEquals(List.of("GameMain.OnAlbum: ", "GameMain.OnSaved: "), unityMessages());
    }

    @Test
    public void withoutAFileNameTheSourceNameIsKept() throws Exception {
        // An empty file name keeps the source's name, screenshot.png, and an empty album name puts
        // the copy directly in Pictures.
        assertTrue(bij.writeToPhotoAlbumAsync(screenshot().getPath(), "", "GameMain", "OnSaved", ""));
        assertTrue(new File(pictures(), "screenshot.png").isFile());
        assertEquals(List.of("GameMain.OnSaved: "), unityMessages());
    }

    @Test
    public void missingSourceOrAlbumAnswersFalseWithoutCallback() throws Exception {
        // Both failures return false and send no callback, so the message list stays empty.
        assertFalse(bij.writeToPhotoAlbumAsync("file:///no/such.png", "a.png", "GameMain", "OnSaved", ""));
        assertFalse(bij.writeToPhotoAlbumAsync(screenshot().getPath(), "a.png", "GameMain", "OnSaved", "NoAlbum"));
        assertEquals(List.of(), unityMessages());
    }
}
