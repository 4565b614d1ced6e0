/*
 * Keeps the user's saved game servers as a JSON array in private shared preferences, together with
 * the id of the selected server and an onboarding flag. Each operation reads the full list through
 * getServers, edits it, and writes it back through writeServers. save selects the server when
 * nothing is selected; replaceAll and delete move the selection to the first server when the
 * chosen one is gone, and clear it when the list becomes empty. getSelectedServer resolves the
 * stored id against the current list.
 */
package com.welvolix.gateway.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvolix.gateway.model.ServerConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerStore {
    private static final String PREFS = "welvolix_servers";
    private static final String KEY_SERVERS = "servers";
    private static final String KEY_SELECTED_ID = "selected_id";
    private static final String KEY_ONBOARDING = "seen_onboarding";

    private final SharedPreferences preferences;

    public ServerStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public List<ServerConfig> getServers() {
        List<ServerConfig> servers = new ArrayList<>();
        // A missing list reads as an empty array.
        String json = preferences.getString(KEY_SERVERS, "[]");
        try {
            JSONArray array = new JSONArray(json);
            for (int index = 0; index < array.length(); index++) {
                JSONObject object = array.optJSONObject(index);
                if (object == null) {
                    continue;
                }
                String id = object.optString("id", "");
                String name = object.optString("name", "");
                String address = object.optString("address", "");
                int port = object.optInt("port", 19132);
                // Entries with an empty id, name or address, or a port ServerConfig rejects, are
                // skipped; a missing port defaults to 19132.
                if (!id.isEmpty() && !name.isEmpty() && !address.isEmpty() && ServerConfig.isValidPort(port)) {
                    servers.add(new ServerConfig(id, name, address, port));
                }
            }
        } catch (JSONException e) {
            // Corrupt JSON is overwritten with an empty list, discarding the stored servers so
            // later reads do not fail again.
            preferences.edit().putString(KEY_SERVERS, "[]").apply();
        }
        return servers;
    }

    public ServerConfig getServer(String id) {
        // A null id, as from getSelectedServer when nothing is selected, finds no server.
        if (id == null) {
            return null;
        }
        for (ServerConfig server : getServers()) {
            if (server.getId().equals(id)) {
                return server;
            }
        }
        return null;
    }

    public void save(ServerConfig server) {
        List<ServerConfig> servers = getServers();
        boolean updated = false;
        for (int index = 0; index < servers.size(); index++) {
            // Matching by id makes save an upsert: an existing entry is replaced in place and
            // keeps its position, and otherwise the server is appended.
            if (servers.get(index).getId().equals(server.getId())) {
                servers.set(index, server);
                updated = true;
                break;
            }
        }
        if (!updated) {
            servers.add(server);
        }
        writeServers(servers);
        // The first server saved while nothing is selected becomes the selection.
        if (getSelectedId() == null) {
            setSelectedId(server.getId());
        }
    }

    public void replaceAll(List<ServerConfig> servers) {
        // The list is written before the selection is checked, so getServer below looks in the new
        // list.
        writeServers(servers);
        String selectedId = getSelectedId();
        if (servers.isEmpty()) {
            setSelectedId(null);
        } else if (selectedId == null || getServer(selectedId) == null) {
            setSelectedId(servers.get(0).getId());
        }
    }

    public void delete(String id) {
        List<ServerConfig> servers = getServers();
        List<ServerConfig> updated = new ArrayList<>();
        for (ServerConfig server : servers) {
            // Every entry with a matching id is removed.
            if (!server.getId().equals(id)) {
                updated.add(server);
            }
        }
        writeServers(updated);
        // The selection moves only when the deleted server was selected, going to the first
        // remaining server or to none.
        if (id != null && id.equals(getSelectedId())) {
            setSelectedId(updated.isEmpty() ? null : updated.get(0).getId());
        }
    }

    public String getSelectedId() {
        String selectedId = preferences.getString(KEY_SELECTED_ID, null);
        // A blank stored id is reported as no selection.
        return selectedId == null || selectedId.trim().isEmpty() ? null : selectedId;
    }

    public void setSelectedId(String id) {
        SharedPreferences.Editor editor = preferences.edit();
        // null removes the key rather than storing a value.
        if (id == null) {
            editor.remove(KEY_SELECTED_ID);
        } else {
            editor.putString(KEY_SELECTED_ID, id);
        }
        editor.apply();
    }

    public ServerConfig getSelectedServer() {
        return getServer(getSelectedId());
    }

    public boolean hasSeenOnboarding() {
        return preferences.getBoolean(KEY_ONBOARDING, false);
    }

    public void setSeenOnboarding(boolean seen) {
        preferences.edit().putBoolean(KEY_ONBOARDING, seen).apply();
    }

    private void writeServers(List<ServerConfig> servers) {
        JSONArray array = new JSONArray();
        for (ServerConfig server : servers) {
            JSONObject object = new JSONObject();
            try {
                object.put("id", server.getId());
                object.put("name", server.getName());
                object.put("address", server.getAddress());
                object.put("port", server.getPort());
                array.put(object);
            } catch (JSONException ignored) {
            }
        }
        preferences.edit().putString(KEY_SERVERS, array.toString()).apply();
    }
}
