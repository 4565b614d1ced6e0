/*
 * Holds one server's id, display name, host address and port in final fields. The port is stored
 * unchecked, so callers test it with isValidPort before use.
 */
package com.welvolix.gateway.model;

/**
 * Immutable server entry. Text fields are trimmed and never null.
 */
public final class ServerConfig {
    private final String id;
    private final String name;
    private final String address;
    private final int port;

    public ServerConfig(String id, String name, String address, int port) {
        this.id = valueOrEmpty(id);
        this.name = valueOrEmpty(name);
        this.address = valueOrEmpty(address);
        this.port = port;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    /**
     * Accepts 1 through 65535 inclusive. 0, negatives and 65536 fail, which is also how a port
     * text that failed to parse, mapped to 0, gets rejected.
     */
    public static boolean isValidPort(int port) {
        return port >= 1 && port <= 65535;
    }

    private static String valueOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}
