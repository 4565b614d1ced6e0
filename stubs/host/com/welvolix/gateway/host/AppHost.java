/*
 * Host stand-in: Android isn't here, so Robolectric (SDK 35) hosts the app. This launches MainActivity as
 * the launcher would, with the native gateway stand-in, and prints what its screen shows. With
 * -Dserver=NAME,ADDRESS,PORT it also presses Start for that server, then Stop. Run (see README):
 *   mvn -q test -Dtest=AppHost -Dserver=Hub,play.example,19132
 */
package com.welvolix.gateway.host;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.welvolix.gateway.R;
import com.welvolix.gateway.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        String screen = show(activity, "Opened", "");
        String[] server = System.getProperty("server", "").split(",", -1);
        if (server.length == 3) {
            // Robolectric's network has no capabilities of its own: give it the Internet a phone on Wi-Fi has.
            ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
            ((EditText) activity.findViewById(R.id.server_name)).setText(server[0]);
            ((EditText) activity.findViewById(R.id.server_address)).setText(server[1]);
            ((EditText) activity.findViewById(R.id.server_port)).setText(server[2]);
            activity.findViewById(R.id.start_button).performClick();
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("Message: " + ShadowToast.getTextOfLatestToast());
            }
            for (int tick = 0; tick < 40; tick++) {
                Thread.sleep(50L);
                shadowOf(Looper.getMainLooper()).idle();
                screen = show(activity, "After Start", screen);
            }
            activity.findViewById(R.id.stop_button).performClick();
            show(activity, "After Stop", screen);
        }
        controller.destroy();
    }

    private static String show(MainActivity activity, String moment, String previous) {
        String screen = "Server: " + field(activity, R.id.server_name) + " / " + field(activity, R.id.server_address)
                + " / " + field(activity, R.id.server_port) + "\n" + field(activity, R.id.status_text);
        if (!screen.equals(previous)) {
            System.out.println("== " + moment + "\n" + screen);
        }
        return screen;
    }

    private static String field(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
