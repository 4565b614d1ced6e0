/*
 * Immutable snapshot of the gateway's state that GoGatewayBridge builds from each native status
 * poll, and while copying a pack, and hands to its Listener. Three constructors chain down, with
 * the shorter ones defaulting both counters to zero, the last client to empty and progress to -1.
 * Strings are made non-null but, unlike the model classes, not trimmed.
 */
package com.welvolix.gateway.network;

public final class GatewayStatus {
    private final boolean running;
    private final boolean remoteReachable;
    private final String message;
    private final String serverName;
    private final String remoteEndpoint;
    private final String localIp;
    private final int clientCount;
    /**
     * This count is also exposed as getAcceptedSessions, and announcementCount as
     * getTransferPackets; GoGatewayBridge fills them from the native "acceptedSessions" and
     * "transferPackets" fields.
     */
    private final long discoveryRequestCount;
    private final long announcementCount;
    private final String lastDiscoveryClient;
    /**
     * -1 means there is no progress to show; any other stored value lies in 0..100.
     */
    private final int progress;

    public GatewayStatus(
            boolean running,
            boolean remoteReachable,
            String message,
            String serverName,
            String remoteEndpoint,
            String localIp,
            int clientCount
    ) {
        // The seven-argument form reports zero counters, no last client and no progress.
        this(running, remoteReachable, message, serverName, remoteEndpoint, localIp, clientCount, 0L, 0L, "");
    }

    public GatewayStatus(
            boolean running,
            boolean remoteReachable,
            String message,
            String serverName,
            String remoteEndpoint,
            String localIp,
            int clientCount,
            long discoveryRequestCount,
            long announcementCount,
            String lastDiscoveryClient
    ) {
        this(running, remoteReachable, message, serverName, remoteEndpoint, localIp, clientCount, discoveryRequestCount, announcementCount, lastDiscoveryClient, -1);
    }

    public GatewayStatus(
            boolean running,
            boolean remoteReachable,
            String message,
            String serverName,
            String remoteEndpoint,
            String localIp,
            int clientCount,
            long discoveryRequestCount,
            long announcementCount,
            String lastDiscoveryClient,
            int progress
    ) {
        this.running = running;
        this.remoteReachable = remoteReachable;
        this.message = valueOrEmpty(message);
        this.serverName = valueOrEmpty(serverName);
        this.remoteEndpoint = valueOrEmpty(remoteEndpoint);
        this.localIp = valueOrEmpty(localIp);
        this.clientCount = clientCount;
        this.discoveryRequestCount = discoveryRequestCount;
        this.announcementCount = announcementCount;
        this.lastDiscoveryClient = valueOrEmpty(lastDiscoveryClient);
        // Every negative value collapses to -1 and anything over 100 caps at 100; e.g. -5 gives
        // -1, 150 gives 100, and 42 stays 42.
        this.progress = progress < 0 ? -1 : Math.min(100, progress);
    }

    /**
     * Builds a not-running, unreachable status with empty names and address, zero clients and
     * counters, and progress -1, keeping only the message.
     */
    public static GatewayStatus stopped(String message) {
        return new GatewayStatus(false, false, message, "", "", "", 0);
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isRemoteReachable() {
        return remoteReachable;
    }

    public String getMessage() {
        return message;
    }

    public String getServerName() {
        return serverName;
    }

    public String getRemoteEndpoint() {
        return remoteEndpoint;
    }

    public String getLocalIp() {
        return localIp;
    }

    public int getClientCount() {
        return clientCount;
    }

    public long getDiscoveryRequestCount() {
        return discoveryRequestCount;
    }

    /**
     * Reads the same field as getDiscoveryRequestCount.
     */
    public long getAcceptedSessions() {
        return discoveryRequestCount;
    }

    public long getAnnouncementCount() {
        return announcementCount;
    }

    /**
     * Reads the same field as getAnnouncementCount.
     */
    public long getTransferPackets() {
        return announcementCount;
    }

    public String getLastDiscoveryClient() {
        return lastDiscoveryClient;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * True for any value from 0 to 100, so a status at 0% still counts as having progress.
     */
    public boolean hasProgress() {
        return progress >= 0;
    }

    private static String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }
}
