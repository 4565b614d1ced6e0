/*
 * Stores an ordered list of resource pack configurations, the pack that is active, a normalized
 * key with a timestamp for the last server whose packs were prepared, and a layout version number,
 * all in private shared preferences. List edits read the whole list, change a copy and write it
 * back through savePacks, which also forgets the active pack and the prepared server. saveActive
 * and saveStack record the active pack, set a flag saying the active state is known, and mark the
 * layout current. getSelected uses that flag to tell "none chosen" apart from "never saved".
 */
package com.welvolix.gateway.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvolix.gateway.model.ResourcePackConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ResourcePackStore {
    private static final String PREFS = "welvolix_resource_pack";
    private static final String KEY_PACKS = "packs_v2";
    private static final String KEY_ACTIVE = "active_merged_pack";
    private static final String KEY_PREPARED_SERVER = "prepared_server";
    private static final String KEY_PREPARED_SERVER_AT = "prepared_server_at";
    /**
     * Set once an active pack, or the absence of one, has been written; until then getSelected
     * guesses from the list.
     */
    private static final String KEY_ACTIVE_STATE_KNOWN = "active_state_known";
    private static final String KEY_PACK_LAYOUT_VERSION = "pack_layout_version";
    /**
     * Stored layout versions below this value count as outdated.
     */
    private static final int PACK_LAYOUT_VERSION = 6;
    private final SharedPreferences preferences;

    public ResourcePackStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public List<ResourcePackConfig> getPacks() {
        List<ResourcePackConfig> packs = new ArrayList<>();
        String json = preferences.getString(KEY_PACKS, "");
        // A missing, blank or unparseable value yields an empty list, and entries fromJson cannot
        // read are skipped.
        if (!json.trim().isEmpty()) {
            try {
                JSONArray array = new JSONArray(json);
                for (int index = 0; index < array.length(); index++) {
                    ResourcePackConfig pack = fromJson(array.optJSONObject(index));
                    if (pack != null) {
                        packs.add(pack);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return packs;
    }

    public ResourcePackConfig getSelected() {
        // A stored active pack takes precedence over both the flag and the list.
        ResourcePackConfig active = fromJsonString(preferences.getString(KEY_ACTIVE, ""));
        if (active != null) {
            return active;
        }
        // Once the active state has been saved, a missing active pack means none is chosen, so the
        // fallback below is skipped.
        if (preferences.getBoolean(KEY_ACTIVE_STATE_KNOWN, false)) {
            return null;
        }

        // No active state stored yet: fall back to the first enabled pack that is not a server pack.
        for (ResourcePackConfig pack : getPacks()) {
            if (!pack.isServerPack() && pack.isEnabled()) {
                return pack;
            }
        }
        return null;
    }

    public void add(ResourcePackConfig pack) {
        List<ResourcePackConfig> packs = new ArrayList<>(getPacks());
        // New packs go to the top of the list, at index 0.
        packs.add(0, pack);
        savePacks(packs);
    }

    public void move(int from, int to) {
        List<ResourcePackConfig> packs = new ArrayList<>(getPacks());
        // Out-of-range indices or a move onto itself leave storage untouched; moving from 0 to 2
        // on [A, B, C] removes A to give [B, C], then inserts it at 2 for [B, C, A].
        if (from < 0 || from >= packs.size() || to < 0 || to >= packs.size() || from == to) {
            return;
        }
        ResourcePackConfig pack = packs.remove(from);
        packs.add(to, pack);
        savePacks(packs);
    }

    public void remove(int index) {
        List<ResourcePackConfig> packs = new ArrayList<>(getPacks());
        // Invalid indices are ignored and nothing is written.
        if (index < 0 || index >= packs.size()) {
            return;
        }
        packs.remove(index);
        savePacks(packs);
    }

    public void selectSubpack(int index, String subPackName) {
        List<ResourcePackConfig> packs = new ArrayList<>(getPacks());
        if (index < 0 || index >= packs.size()) {
            return;
        }
        ResourcePackConfig old = packs.get(index);
        // Rebuilds the entry, copying every field except the sub-pack name.
        packs.set(index, new ResourcePackConfig(old.getUri(), old.getName(), old.getPackId(), old.getVersion(),
                old.getManifestJson(), old.getContentKey(), subPackName, old.isServerPack(), old.isEnabled()));
        savePacks(packs);
    }

    public void saveActive(ResourcePackConfig pack) {
        // Dropping the prepared server record makes isPreparedServerFresh return false until
        // markPreparedServer runs again.
        preferences.edit()
                .putString(KEY_ACTIVE, toJson(pack).toString())
                .remove(KEY_PREPARED_SERVER)
                .remove(KEY_PREPARED_SERVER_AT)
                .putBoolean(KEY_ACTIVE_STATE_KNOWN, true)
                .putInt(KEY_PACK_LAYOUT_VERSION, PACK_LAYOUT_VERSION)
                .apply();
    }

    public boolean isPackLayoutCurrent() {
        // A missing version reads as 0, so a store that saveActive, saveStack or
        // markPackLayoutCurrent never wrote counts as outdated.
        return preferences.getInt(KEY_PACK_LAYOUT_VERSION, 0) >= PACK_LAYOUT_VERSION;
    }

    public void markPackLayoutCurrent() {
        preferences.edit().putInt(KEY_PACK_LAYOUT_VERSION, PACK_LAYOUT_VERSION).apply();
    }

    /**
     * Replaces the list and the active pack in one edit; a null active removes the stored one but
     * still marks the state known, so getSelected then returns null.
     */
    public void saveStack(List<ResourcePackConfig> packs, ResourcePackConfig active) {
        JSONArray array = new JSONArray();
        for (ResourcePackConfig pack : packs) {
            array.put(toJson(pack));
        }
        SharedPreferences.Editor editor = preferences.edit()
                .putString(KEY_PACKS, array.toString())
                .remove(KEY_PREPARED_SERVER)
                .remove(KEY_PREPARED_SERVER_AT)
                .putBoolean(KEY_ACTIVE_STATE_KNOWN, true)
                .putInt(KEY_PACK_LAYOUT_VERSION, PACK_LAYOUT_VERSION);
        if (active == null) {
            editor.remove(KEY_ACTIVE);
        } else {
            editor.putString(KEY_ACTIVE, toJson(active).toString());
        }
        editor.apply();
    }

    public void clearActive() {
        // Records that no pack is active, which turns off getSelected's fallback, and drops the
        // prepared server record.
        preferences.edit()
                .remove(KEY_ACTIVE)
                .remove(KEY_PREPARED_SERVER)
                .remove(KEY_PREPARED_SERVER_AT)
                .putBoolean(KEY_ACTIVE_STATE_KNOWN, true)
                .apply();
    }

    public void clear() {
        // Removes every key, including the known-state flag and layout version, so getSelected
        // falls back again and isPackLayoutCurrent returns false.
        preferences.edit().clear().apply();
    }

    private void savePacks(List<ResourcePackConfig> packs) {
        JSONArray array = new JSONArray();
        for (ResourcePackConfig pack : packs) {
            array.put(toJson(pack));
        }
        // Any list change drops the active pack and the prepared server but leaves the known-state
        // flag as it was, so getSelected then returns null if the flag is set, or the first
        // enabled non-server pack if it is not.
        preferences.edit()
                .putString(KEY_PACKS, array.toString())
                .remove(KEY_ACTIVE)
                .remove(KEY_PREPARED_SERVER)
                .remove(KEY_PREPARED_SERVER_AT)
                .apply();
    }

    public String getPreparedServerKey() {
        return preferences.getString(KEY_PREPARED_SERVER, "");
    }

    public void markPreparedServer(String serverKey) {
        // Keys are trimmed and lower-cased, so " Play.Example " and "play.example" match; a null
        // or blank key clears the record instead.
        String key = serverKey == null ? "" : serverKey.trim().toLowerCase(Locale.US);
        SharedPreferences.Editor editor = preferences.edit();
        if (key.isEmpty()) {
            editor.remove(KEY_PREPARED_SERVER);
            editor.remove(KEY_PREPARED_SERVER_AT);
        } else {
            editor.putString(KEY_PREPARED_SERVER, key);
            editor.putLong(KEY_PREPARED_SERVER_AT, System.currentTimeMillis());
        }
        editor.apply();
    }

    public void clearPreparedServer() {
        preferences.edit()
                .remove(KEY_PREPARED_SERVER)
                .remove(KEY_PREPARED_SERVER_AT)
                .apply();
    }

    public boolean isPreparedServerFresh(String serverKey, long maxAgeMs) {
        String key = serverKey == null ? "" : serverKey.trim().toLowerCase(Locale.US);
        long timestamp = preferences.getLong(KEY_PREPARED_SERVER_AT, 0L);
        long age = System.currentTimeMillis() - timestamp;
        // Fresh only if the normalized key equals the stored one, a timestamp exists, the clock
        // has not moved back past it, and the age is under maxAgeMs: marked at 1,000 ms and
        // checked at 61,000 ms with maxAgeMs 60,000, the age is 60,000 and the check fails.
        return !key.isEmpty() && key.equals(getPreparedServerKey()) && timestamp > 0L && age >= 0L && age < maxAgeMs;
    }

    private static JSONObject toJson(ResourcePackConfig pack) {
        JSONObject object = new JSONObject();
        try {
            object.put("uri", pack.getUri());
            object.put("name", pack.getName());
            // The pack id is stored as a string and parsed back with UUID.fromString in fromJson.
            object.put("packId", pack.getPackId().toString());
            object.put("version", pack.getVersion());
            object.put("manifest", pack.getManifestJson());
            object.put("contentKey", pack.getContentKey());
            object.put("subPackName", pack.getSubPackName());
            object.put("serverPack", pack.isServerPack());
            object.put("enabled", pack.isEnabled());
        } catch (Exception ignored) {
        }
        return object;
    }

    private static ResourcePackConfig fromJsonString(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return fromJson(new JSONObject(json));
        } catch (Exception ignored) {
            return null;
        }
    }

    private static ResourcePackConfig fromJson(JSONObject object) {
        if (object == null) {
            return null;
        }
        try {
            String uri = object.optString("uri", "");
            // Records without a serverPack flag count as server packs when the URI contains this
            // path segment.
            boolean inferredServer = uri.contains("/resource-pack-sources/server-");
            // An absent or malformed packId makes UUID.fromString throw, so the whole entry reads
            // as null and drops out of lists.
            return new ResourcePackConfig(
                    uri,
                    object.optString("name", ""),
                    UUID.fromString(object.optString("packId", "")),
                    object.optString("version", "1.0.0"),
                    object.optString("manifest", ""),
                    object.optString("contentKey", ""),
                    object.optString("subPackName", ""),
                    object.optBoolean("serverPack", inferredServer),
                    object.optBoolean("enabled", true)
            );
        } catch (Exception ignored) {
            return null;
        }
    }
}
