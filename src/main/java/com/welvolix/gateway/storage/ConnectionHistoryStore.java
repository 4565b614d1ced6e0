/*
 * Keeps a log of gateway sessions as a JSON array in shared preferences, newest first, together
 * with the id of the session that is running now. start puts a new entry at the front and records
 * it as active. stop stamps that entry's stop time and clears the active id, so the two are meant
 * to be called in pairs. getEntries turns the stored array back into read-only Entry values.
 */
package com.welvolix.gateway.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvolix.gateway.model.ServerConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConnectionHistoryStore {
    /**
     * Immutable view of one session; a stoppedAt of 0 means no stop was recorded for it.
     */
    public static final class Entry {
        public final String serverName;
        public final String address;
        public final int port;
        public final long startedAt;
        public final long stoppedAt;

        Entry(String serverName, String address, int port, long startedAt, long stoppedAt) {
            this.serverName = serverName;
            this.address = address;
            this.port = port;
            this.startedAt = startedAt;
            this.stoppedAt = stoppedAt;
        }
    }

    private static final String PREFS = "welvolix_connection_history";
    private static final String KEY_ENTRIES = "entries";
    private static final String KEY_ACTIVE_ID = "active_id";
    /**
     * Cap on stored sessions, counting the new one.
     */
    private static final int MAX_ENTRIES = 100;

    private final SharedPreferences preferences;

    public ConnectionHistoryStore(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void start(ServerConfig server) {
        JSONArray existing = readEntries();
        // A random id lets stop find this entry by identity rather than by position.
        String id = UUID.randomUUID().toString();
        JSONObject entry = new JSONObject();
        try {
            entry.put("id", id);
            entry.put("serverName", server.getName());
            entry.put("address", server.getAddress());
            entry.put("port", server.getPort());
            entry.put("startedAt", System.currentTimeMillis());
            // 0 marks the session as open until stop runs.
            entry.put("stoppedAt", 0L);

            JSONArray updated = new JSONArray();
            updated.put(entry);
            // Copies at most MAX_ENTRIES - 1 older entries after the new one: with 100 stored, the
            // result holds the new entry and the 99 newest old ones, and the oldest is dropped.
            for (int i = 0; i < existing.length() && i < MAX_ENTRIES - 1; i++) {
                updated.put(existing.opt(i));
            }
            // The array and active id are written in one edit; calling start again without stop
            // leaves the earlier entry open with stoppedAt 0.
            preferences.edit()
                    .putString(KEY_ENTRIES, updated.toString())
                    .putString(KEY_ACTIVE_ID, id)
                    .apply();
        } catch (Exception ignored) {
        }
    }

    public void stop() {
        String activeId = preferences.getString(KEY_ACTIVE_ID, null);
        // With no active session, stop returns without writing anything.
        if (activeId == null) {
            return;
        }

        JSONArray entries = readEntries();
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.optJSONObject(index);
            if (entry == null || !activeId.equals(entry.optString("id"))) {
                continue;
            }
            try {
                entry.put("stoppedAt", System.currentTimeMillis());
            } catch (Exception ignored) {
            }
            // The search ends at the first entry whose id matches the active id.
            break;
        }
        // The array is rewritten and the active id cleared even when no entry matched.
        preferences.edit()
                .putString(KEY_ENTRIES, entries.toString())
                .remove(KEY_ACTIVE_ID)
                .apply();
    }

    public List<Entry> getEntries() {
        List<Entry> result = new ArrayList<>();
        JSONArray entries = readEntries();
        for (int index = 0; index < entries.length(); index++) {
            JSONObject object = entries.optJSONObject(index);
            if (object != null) {
                result.add(new Entry(
                        object.optString("serverName", "Server"),
                        object.optString("address", ""),
                        object.optInt("port", 19132),
                        object.optLong("startedAt", 0L),
                        object.optLong("stoppedAt", 0L)
                ));
            }
        }
        return result;
    }

    private JSONArray readEntries() {
        try {
            // An absent key reads as an empty array, and unparseable content also yields an empty
            // array, so callers never receive null.
            return new JSONArray(preferences.getString(KEY_ENTRIES, "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }
}
