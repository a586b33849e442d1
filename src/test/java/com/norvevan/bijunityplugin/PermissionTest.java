/*
 * Checks runtime permissions through BIJUnity and MainActivity: the check calls follow grants on
 * the application shadow, rationale follows the package manager shadow, and a request records its
 * permissions under RC_REQUEST_PERMISSION. The answer comes back through
 * onRequestPermissionsResult as one Unity message holding a JSON result.
 */
package com.norvevan.bijunityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** Runtime permissions: checks, rationale, requests and the answer through MainActivity. */
public class PermissionTest extends PluginTestBase {
    private static final String CAMERA = "android.permission.CAMERA";
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    @Test
    public void checksFollowTheGrants() {
        assertFalse(bij.checkPermission_CAMERA());
        shadowOf(activity.getApplication()).grantPermissions(CAMERA, "android.permission.READ_PHONE_STATE",
                "android.permission.GET_ACCOUNTS");
        assertTrue(bij.checkPermission_CAMERA());
        assertTrue(bij.checkPermission_READ_PHONE_STATE());
        // Camera, phone state and accounts granted are still not enough for checkPermission; once
        // WRITE_EXTERNAL_STORAGE is also granted it answers true.
        assertFalse(bij.checkPermission());
        shadowOf(activity.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        assertTrue(bij.checkPermission());
        assertTrue(bij.checkPermission_WRITE_EXTERNAL_STORAGE());
    }

    @Test
    public void rationale() {
        assertFalse(bij.shouldShowRequestPermissionRationale_CAMERA());
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertTrue(bij.shouldShowRequestPermissionRationale_CAMERA());
    }

    @Test
    public void grantedRequestAnswersTrue() {
        bij.requestPermission_CAMERA("GameMain", "OnPermission");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(BIJUnity.RC_REQUEST_PERMISSION, request.requestCode);
        assertArrayEquals(new String[] { CAMERA }, request.requestedPermissions);
        // The result is fed back by hand, as the system would after the dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { GRANTED });
        // The JSON here is compact, {"result":true}, with a real boolean.
        assertEquals(List.of("GameMain.OnPermission: {\"result\":true}"), unityMessages());
    }

    @Test
    public void deniedEmptyOrForeignAnswers() {
        bij.requestPermission("GameMain", "OnPermission");
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(3, asked.length);
        // One denial among three makes the result false.
        activity.onRequestPermissionsResult(BIJUnity.RC_REQUEST_PERMISSION, asked, new int[] { GRANTED, GRANTED, DENIED });
        // An empty grant array, as after an interrupted request, also answers false.
        activity.onRequestPermissionsResult(BIJUnity.RC_REQUEST_PERMISSION, asked, new int[0]);
        // A foreign request code sends nothing, so only two messages arrive.
        activity.onRequestPermissionsResult(1234, asked, new int[] { GRANTED, GRANTED, GRANTED });
        assertEquals(List.of("GameMain.OnPermission: {\"result\":false}", "GameMain.OnPermission: {\"result\":false}"),
                unityMessages());
    }

    @Test
    public void notificationPermissionIsRequestedAtRuntime() {
        // The notification request asks for POST_NOTIFICATIONS alone.
        bij.requestPermission_NOTIFICATION("GameMain", "OnPermission");
        assertArrayEquals(new String[] { "android.permission.POST_NOTIFICATIONS" },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
