/*
 * Persists the signed-in account and its API token in private shared preferences: the account as
 * one JSON string and the token as a trimmed string. getAccount rebuilds a UserAccount from that
 * JSON, keeping only complete server entries, and drops the stored account when it fails to parse.
 * saveAccount writes both values in one edit, and a null account removes both. isApiTokenExpired
 * reads an expiry field from the first dot-separated part of a token and does not touch storage.
 */
package com.welvolix.gateway.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.welvolix.gateway.model.ServerConfig;
import com.welvolix.gateway.model.UserAccount;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountStore {
    private static final String PREFS = "welvolix_account";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_API_TOKEN = "api_token";

    private final SharedPreferences preferences;

    public AccountStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public UserAccount getAccount() {
        String accountJson = preferences.getString(KEY_ACCOUNT, null);
        // A missing or whitespace-only value means no account is signed in.
        if (accountJson == null || accountJson.trim().isEmpty()) {
            return null;
        }

        try {
            JSONObject accountObject = new JSONObject(accountJson);
            // Absent fields fall back to defaults, such as a server limit of 1 and empty strings,
            // so a partial record still yields an account.
            return new UserAccount(
                    accountObject.optInt("id", 0),
                    accountObject.optString("uuid", ""),
                    accountObject.optString("name", ""),
                    parseServers(accountObject.optJSONArray("servers")),
                    accountObject.optInt("serverLimit", 1),
                    accountObject.optString("discord", "")
            );
        } catch (JSONException e) {
            // Unparseable JSON is removed so later reads return null at once; the stored token is
            // left in place.
            preferences.edit().remove(KEY_ACCOUNT).apply();
            return null;
        }
    }

    public void saveAccount(UserAccount account) {
        // Reuses the token already stored, so updating account details keeps the current token.
        saveAccount(account, getApiToken());
    }

    public void saveAccount(UserAccount account, String apiToken) {
        // A null account means sign-out, so the account and token are removed together.
        if (account == null) {
            preferences.edit()
                    .remove(KEY_ACCOUNT)
                    .remove(KEY_API_TOKEN)
                    .apply();
            return;
        }

        try {
            JSONObject accountObject = new JSONObject();
            accountObject.put("id", account.getId());
            accountObject.put("uuid", account.getUuid());
            accountObject.put("name", account.getName());
            accountObject.put("serverLimit", account.getServerLimit());
            accountObject.put("discord", account.getDiscord());
            // parseServers reads back id, name, address and port from each element of this array.
            accountObject.put("servers", DatabaseApiClient.serversToJson(account.getServers()));
            SharedPreferences.Editor editor = preferences.edit().putString(KEY_ACCOUNT, accountObject.toString());
            // A null or blank token removes any stored one, so account and token are always
            // written as a pair.
            if (apiToken != null && !apiToken.trim().isEmpty()) {
                editor.putString(KEY_API_TOKEN, apiToken.trim());
            } else {
                editor.remove(KEY_API_TOKEN);
            }
            // apply writes to disk in the background, but later reads on the same preferences see
            // the new values at once.
            editor.apply();
        } catch (JSONException ignored) {
        }
    }

    public String getApiToken() {
        String token = preferences.getString(KEY_API_TOKEN, "");
        return token == null ? "" : token.trim();
    }

    public static boolean isApiTokenExpired(String token) {
        if (token == null || token.trim().isEmpty()) {
            return true;
        }

        // Splits at the first dot only, so "abc.def.ghi" gives "abc" and "def.ghi"; a token with
        // no dot counts as expired.
        String[] parts = token.trim().split("\\.", 2);
        if (parts.length != 2) {
            return true;
        }

        try {
            // The first part must be URL-safe Base64 without padding and must hold a JSON object.
            byte[] payload = Base64.decode(parts[0], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            JSONObject payloadObject = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            // A missing exp reads as 0 and counts as expired; the value is compared with the
            // current time in milliseconds, so the token is valid only while exp is later than
            // now.
            long expiresAt = payloadObject.optLong("exp", 0L);
            return expiresAt <= System.currentTimeMillis();
        } catch (IllegalArgumentException | JSONException ignored) {
            // Bad Base64 or bad JSON is treated as an expired token.
            return true;
        }
    }

    private static List<ServerConfig> parseServers(JSONArray serversArray) {
        List<ServerConfig> servers = new ArrayList<>();
        if (serversArray == null) {
            return servers;
        }

        for (int index = 0; index < serversArray.length(); index++) {
            JSONObject serverObject = serversArray.optJSONObject(index);
            if (serverObject == null) {
                continue;
            }

            // A missing id gets a fresh random UUID, so that server gets a different id on each
            // read.
            String id = serverObject.optString("id", UUID.randomUUID().toString());
            String name = serverObject.optString("name", "");
            String address = serverObject.optString("address", "");
            // A missing port defaults to 19132.
            int port = serverObject.optInt("port", 19132);
            // Entries with a blank id, name or address, or a port ServerConfig rejects, are
            // skipped without error.
            if (!id.trim().isEmpty() && !name.trim().isEmpty() && !address.trim().isEmpty() && ServerConfig.isValidPort(port)) {
                servers.add(new ServerConfig(id, name, address, port));
            }
        }
        return servers;
    }
}
