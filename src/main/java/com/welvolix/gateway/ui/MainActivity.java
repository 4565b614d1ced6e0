/*
 * Fills the form from the stored selected server. On Start it checks the fields, saves them as the
 * selected server, opens a history entry and creates a GoGatewayBridge whose callbacks update the
 * shared GatewayState. Stop, a new start and onDestroy all tear the bridge down through
 * stopGateway. Bridge callbacks are posted to the UI thread and dropped unless their captured
 * session number still matches the current one.
 */
package com.welvolix.gateway.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvolix.gateway.R;
import com.welvolix.gateway.model.ServerConfig;
import com.welvolix.gateway.network.GatewayStatus;
import com.welvolix.gateway.network.GoGatewayBridge;
import com.welvolix.gateway.network.NetworkUtils;
import com.welvolix.gateway.service.GatewayState;
import com.welvolix.gateway.storage.ConnectionHistoryStore;
import com.welvolix.gateway.storage.ResourcePackStore;
import com.welvolix.gateway.storage.ServerStore;

import java.util.Locale;
import java.util.UUID;

/**
 * The start: edits the selected server, and starts and stops the LAN gateway for it.
 */
public final class MainActivity extends Activity {
  private EditText nameField;
  private EditText addressField;
  private EditText portField;
  private TextView statusText;
  private ServerStore serverStore;
  private ConnectionHistoryStore history;
  /**
   * Null when no gateway is running; startGateway replaces it and stopGateway stops and clears it.
   */
  private GoGatewayBridge bridge;
  // Counts starts and stops, so statuses from a bridge that was already replaced are dropped.
  private int session;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    nameField = findViewById(R.id.server_name);
    addressField = findViewById(R.id.server_address);
    portField = findViewById(R.id.server_port);
    statusText = findViewById(R.id.status_text);
    serverStore = new ServerStore(this);
    history = new ConnectionHistoryStore(this);
    findViewById(R.id.start_button).setOnClickListener(view -> startGateway());
    findViewById(R.id.stop_button).setOnClickListener(view -> stopGateway());

    // The answer arrives in onRequestPermissionsResult, which only refreshes the status text.
    PermissionHelper.requestRuntimePermissions(this);
    ServerConfig selected = serverStore.getSelectedServer();
    if (selected != null) {
      nameField.setText(selected.getName());
      addressField.setText(selected.getAddress());
      portField.setText(String.valueOf(selected.getPort()));
    }
    showStatus();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == PermissionHelper.REQUEST_CODE) {
      showStatus();
    }
  }

  @Override
  protected void onDestroy() {
    // Bumps the session and stops any bridge before teardown, so callbacks still queued for the UI
    // thread are ignored.
    stopGateway();
    super.onDestroy();
  }

  private void startGateway() {
    String name = nameField.getText().toString().trim();
    String address = addressField.getText().toString().trim();
    int port;
    try {
      port = Integer.parseInt(portField.getText().toString().trim());
    } catch (NumberFormatException exception) {
      // An empty or non-numeric port becomes 0, which isValidPort rejects, so one check covers
      // both cases.
      port = 0;
    }
    if (name.isEmpty() || address.isEmpty() || !ServerConfig.isValidPort(port)) {
      Toast.makeText(this, R.string.invalid_server, Toast.LENGTH_SHORT).show();
      return;
    }
    if (!NetworkUtils.hasNetworkConnection(this)) {
      Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
      return;
    }
    if (bridge != null) {
      // Tears down the running bridge first; the session bump inside makes its pending callbacks
      // stale.
      stopGateway();
    }

    // Keeps the selected server's id, or makes a random UUID when none is selected, so the saved
    // entry and the selected id match.
    ServerConfig selected = serverStore.getSelectedServer();
    ServerConfig server = new ServerConfig(
        selected == null ? UUID.randomUUID().toString() : selected.getId(), name, address, port);
    serverStore.save(server);
    serverStore.setSelectedId(server.getId());
    history.start(server);
    // Captured by the listener below. For example, a start takes session from 4 to 5 and a later
    // stop makes it 6, so callbacks from this bridge compare 5 with 6 and are dropped.
    int current = ++session;
    bridge = new GoGatewayBridge(this, server, new ResourcePackStore(this).getSelected(), null, null,
        "ar".equals(Locale.getDefault().getLanguage()), new GoGatewayBridge.Listener() {
          @Override
          public void onStatus(GatewayStatus status) {
            runOnUiThread(() -> {
              if (current == session) {
                GatewayState.update(status);
                showStatus();
              }
            });
          }

          @Override
          public void onFatalError(String error) {
            runOnUiThread(() -> {
              if (current == session) {
                GatewayState.update(GatewayStatus.stopped(error));
                // A fatal error ends the history entry here because stopGateway does not run for
                // it; the bridge field stays set until the next start or stop.
                history.stop();
                showStatus();
              }
            });
          }
        });
    bridge.start();
  }

  private void stopGateway() {
    session++;
    if (bridge != null) {
      bridge.stop();
      bridge = null;
    }
    history.stop();
    // Reports stopped even when no bridge existed, since onDestroy calls this unconditionally.
    GatewayState.update(GatewayStatus.stopped("Broadcast stopped"));
    showStatus();
  }

  private void showStatus() {
    // Three lines: the shared gateway message, the device's local IPv4 address and the permission
    // summary.
    statusText.setText(GatewayState.snapshot().getMessage() + "\n"
        + getString(R.string.local_address, NetworkUtils.getLocalIpv4(this)) + "\n"
        + PermissionHelper.permissionSummary(this));
  }
}
