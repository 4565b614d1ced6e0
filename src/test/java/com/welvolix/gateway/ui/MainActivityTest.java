package com.welvolix.gateway.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.welvolix.gateway.R;
import com.welvolix.gateway.model.ServerConfig;
import com.welvolix.gateway.service.GatewayState;
import com.welvolix.gateway.storage.ConnectionHistoryStore;
import com.welvolix.gateway.storage.ServerStore;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String STARTED = "Connection started. Please stay on this screen until the server opens.";

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void enter(MainActivity activity, String name, String address, String port) {
        ((EditText) activity.findViewById(R.id.server_name)).setText(name);
        ((EditText) activity.findViewById(R.id.server_address)).setText(address);
        ((EditText) activity.findViewById(R.id.server_port)).setText(port);
    }

    private static void withInternet() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    @Test
    public void launchAsksForNotificationsAndShowsTheStatus() {
        new ServerStore(RuntimeEnvironment.getApplication()).save(new ServerConfig("s", "Hub", "play.example", 19133));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("play.example", text(activity, R.id.server_address));
        assertEquals("19133", text(activity, R.id.server_port));
        String status = text(activity, R.id.status_text);
        assertTrue(status.startsWith(GatewayState.snapshot().getMessage() + "\nLocal address: "));
        assertTrue(status.endsWith("Notifications: not allowed"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(PermissionHelper.REQUEST_CODE,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(text(activity, R.id.status_text).endsWith("Notifications: allowed"));
    }

    @Test
    public void startRunsTheGatewayAndStopEndsIt() throws Exception {
        withInternet();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        enter(activity, " Hub ", "play.example", "19132");
        activity.findViewById(R.id.start_button).performClick();

        long deadline = System.currentTimeMillis() + 10_000L;
        while (!GatewayState.snapshot().getMessage().equals(STARTED)) {
            assertTrue("the gateway did not start", System.currentTimeMillis() < deadline);
            Thread.sleep(50L);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(GatewayState.snapshot().isRunning());
        assertEquals("Hub", GatewayState.snapshot().getServerName());
        assertTrue(text(activity, R.id.status_text).startsWith(STARTED));
        assertEquals("Hub", new ServerStore(activity).getSelectedServer().getName());
        List<ConnectionHistoryStore.Entry> entries = new ConnectionHistoryStore(activity).getEntries();
        assertEquals("play.example", entries.get(0).address);
        assertEquals(0L, entries.get(0).stoppedAt);

        activity.findViewById(R.id.stop_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(activity, R.id.status_text).startsWith("Broadcast stopped"));
        assertFalse(GatewayState.snapshot().isRunning());
        assertTrue(new ConnectionHistoryStore(activity).getEntries().get(0).stoppedAt > 0L);
        controller.destroy();
    }

    @Test
    public void invalidServerOrNoNetworkStartsNothing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        enter(activity, "Hub", " ", "19132");
        activity.findViewById(R.id.start_button).performClick();
        assertEquals(activity.getString(R.string.invalid_server), ShadowToast.getTextOfLatestToast());
        enter(activity, "Hub", "play.example", "0");
        activity.findViewById(R.id.start_button).performClick();
        assertEquals(activity.getString(R.string.invalid_server), ShadowToast.getTextOfLatestToast());

        enter(activity, "Hub", "play.example", "19132");
        activity.findViewById(R.id.start_button).performClick();
        assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertTrue(new ConnectionHistoryStore(activity).getEntries().isEmpty());
        assertTrue(new ServerStore(activity).getServers().isEmpty());
    }
}
