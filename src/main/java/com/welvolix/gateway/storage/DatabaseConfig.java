package com.welvolix.gateway.storage;

public final class DatabaseConfig {
    public static final String API_BASE_URL = "https://gateway-api.example";
    public static final String ACCOUNT_LINK_URL = "https://link.gateway-api.example";
    public static final String DONATION_LINK = "https://donate.example/gateway";
    public static final String DISCORD_LINK = "https://chat.example/invite";

    private DatabaseConfig() {
    }

    /**
     * API_BASE_URL is a non-blank constant, so this always returns true as written.
     */
    public static boolean isConfigured() {
        return !API_BASE_URL.trim().isEmpty();
    }
}
