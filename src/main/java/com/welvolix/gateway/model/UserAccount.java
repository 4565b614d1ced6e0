/*
 * Immutable snapshot of a user account, with its list of servers and a server limit; withServers
 * returns a modified copy instead of changing this one.
 */
package com.welvolix.gateway.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class UserAccount {
    private final int id;
    private final String uuid;
    private final String name;
    private final List<ServerConfig> servers;
    private final int serverLimit;
    private final String discord;

    public UserAccount(
            int id,
            String uuid,
            String name,
            List<ServerConfig> servers,
            int serverLimit,
            String discord
    ) {
        this.id = id;
        this.uuid = valueOrEmpty(uuid);
        this.name = valueOrEmpty(name);
        // The list is copied before being wrapped, so later edits to the caller's list do not show
        // here and getServers cannot be modified; a null list throws NullPointerException from the
        // ArrayList constructor.
        this.servers = Collections.unmodifiableList(new ArrayList<>(servers));
        // Zero and negative limits are raised to 1, e.g. -3 gives 1.
        this.serverLimit = Math.max(1, serverLimit);
        this.discord = valueOrEmpty(discord);
    }

    public int getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public List<ServerConfig> getServers() {
        return servers;
    }

    public int getServerLimit() {
        return serverLimit;
    }

    public String getDiscord() {
        return discord;
    }

    /**
     * Blank, "none" and "null" in any letter case all count as no Discord value; for example "
     * NULL " gives false.
     */
    public boolean hasDiscord() {
        String value = discord.trim();
        return !value.isEmpty()
                && !"none".equalsIgnoreCase(value)
                && !"null".equalsIgnoreCase(value);
    }

    /**
     * Every other field, including the already clamped limit, is carried over unchanged.
     */
    public UserAccount withServers(List<ServerConfig> nextServers) {
        return new UserAccount(id, uuid, name, nextServers, serverLimit, discord);
    }

    private static String valueOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}
