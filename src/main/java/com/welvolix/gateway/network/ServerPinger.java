/*
 * Measures round-trip time to a configured server by sending an unconnected ping over UDP and
 * timing a valid pong reply. The result is whole milliseconds, or UNREACHABLE on failure.
 */
package com.welvolix.gateway.network;

import com.welvolix.gateway.model.ServerConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ThreadLocalRandom;

public final class ServerPinger {
    /**
     * Measured times are at least 1, so this sentinel never matches a real result.
     */
    public static final long UNREACHABLE = -1L;

    private ServerPinger() {
    }

    /**
     * Each resolved address is tried in order and the first reply wins; an address that fails with
     * an I/O error is skipped, and resolution failure or no reply yields UNREACHABLE.
     */
    public static long ping(ServerConfig config, int timeoutMs) {
        try {
            InetAddress[] addresses = InetAddress.getAllByName(config.getAddress());
            for (InetAddress address : addresses) {
                long result = ping(new InetSocketAddress(address, config.getPort()), timeoutMs);
                if (result != UNREACHABLE) {
                    return result;
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return UNREACHABLE;
    }

    /**
     * Sends one ping with a fresh random client GUID and waits up to timeoutMs for one reply. A
     * timeout, a send error, or a reply that is not a valid pong yields UNREACHABLE without
     * reading another datagram.
     */
    private static long ping(InetSocketAddress address, int timeoutMs) throws IOException {
        long timestamp = System.currentTimeMillis();
        byte[] ping = RakNetPackets.createUnconnectedPing(
                timestamp,
                ThreadLocalRandom.current().nextLong());

        try (DatagramSocket socket = new DatagramSocket()) {
            // Connecting limits the socket to datagrams from this address, so replies from other
            // hosts are not read.
            socket.connect(address);
            socket.setSoTimeout(timeoutMs);
            long started = System.nanoTime();
            socket.send(new DatagramPacket(ping, ping.length));

            // A datagram longer than 2048 bytes is cut to fit; validation needs only the first 35.
            byte[] responseBuffer = new byte[2048];
            DatagramPacket response =
                    new DatagramPacket(responseBuffer, responseBuffer.length);
            socket.receive(response);
            if (!RakNetPackets.isUnconnectedPong(response.getData(), response.getLength())) {
                return UNREACHABLE;
            }
            long elapsed = System.nanoTime() - started;
            // Rounds nanoseconds to whole milliseconds with a floor of 1. A 0.4 ms reply rounds to
            // 0 and is reported as 1.
            return Math.max(1L, Math.round(elapsed / 1_000_000.0));
        } catch (IOException ignored) {
            return UNREACHABLE;
        }
    }
}
