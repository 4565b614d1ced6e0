/*
 * Holds one process-wide gateway status, starting as stopped; synchronized update and snapshot let
 * any thread replace or read it.
 */
package com.welvolix.gateway.service;

import com.welvolix.gateway.network.GatewayStatus;

public final class GatewayState {
    private static GatewayStatus status = GatewayStatus.stopped("Broadcast stopped");

    private GatewayState() {
    }

    public static synchronized void update(GatewayStatus nextStatus) {
        status = nextStatus;
    }

    public static synchronized GatewayStatus snapshot() {
        return status;
    }
}
