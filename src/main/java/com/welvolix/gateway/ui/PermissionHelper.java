/*
 * Works out which runtime permissions are still missing and asks the system for them. The only one
 * ever requested is notifications, and only on API 33 and above. missingRuntimePermissions builds
 * the list that requestRuntimePermissions sends, and permissionSummary reports the same check as
 * text.
 */
package com.welvolix.gateway.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class PermissionHelper {
  /**
   * The activity's permission result callback receives this code, so it must match the value
   * checked there.
   */
  public static final int REQUEST_CODE = 91;

  private PermissionHelper() {
  }

  /**
   * Returns true only when a request was started and a result callback will follow; false means
   * nothing was missing.
   */
  public static boolean requestRuntimePermissions(Activity activity) {
    List<String> missing = missingRuntimePermissions(activity);
    if (missing.isEmpty()) {
      return false;
    }

    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    return true;
  }

  public static boolean hasNotifications(Context context) {
    // Below API 33, posting notifications needs no runtime grant, so it counts as allowed.
    return Build.VERSION.SDK_INT < 33 ||
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Only the notification line comes from a live check; the other lines are fixed text.
   */
  public static String permissionSummary(Context context) {
    return "Internet: declared\n" +
        "Wi-Fi state: declared\n" +
        "Multicast: declared\n" +
        "Nearby Wi-Fi: not required\n" +
        "Notifications: " + (hasNotifications(context) ? "allowed" : "not allowed");
  }

  private static List<String> missingRuntimePermissions(Context context) {
    ArrayList<String> missing = new ArrayList<>();
    if (Build.VERSION.SDK_INT >= 33 && !hasNotifications(context)) {
      missing.add(Manifest.permission.POST_NOTIFICATIONS);
    }
    return missing;
  }
}
