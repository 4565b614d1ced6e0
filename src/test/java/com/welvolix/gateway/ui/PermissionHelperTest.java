package com.welvolix.gateway.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    @Test
    public void asksForNotificationsOnlyWhileNotGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(PermissionHelper.requestRuntimePermissions(activity));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionHelper.REQUEST_CODE, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        assertTrue(PermissionHelper.permissionSummary(activity).endsWith("Notifications: not allowed"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(PermissionHelper.requestRuntimePermissions(activity));
        assertTrue(PermissionHelper.hasNotifications(activity));
        assertEquals("Internet: declared\nWi-Fi state: declared\nMulticast: declared\n"
                + "Nearby Wi-Fi: not required\nNotifications: allowed", PermissionHelper.permissionSummary(activity));
    }
}
