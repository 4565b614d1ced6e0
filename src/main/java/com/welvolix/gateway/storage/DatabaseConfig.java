package com.welvolix.gateway.storage;

public final class DatabaseConfig {
    // The system property "gateway.api.url" points the client at another backend.
    public static final String API_BASE_URL = System.getProperty("gateway.api.url", "https://gateway-api.example");
    public static final String ACCOUNT_LINK_URL = "https://link.gateway-api.example";
    public static final String DONATION_LINK = "https://donate.example/gateway";
    public static final String DISCORD_LINK = "https://chat.example/invite";

    private DatabaseConfig() {
    }

    /**
     * False only when "gateway.api.url" is set blank.
     */
    public static boolean isConfigured() {
        return !API_BASE_URL.trim().isEmpty();
    }
}
