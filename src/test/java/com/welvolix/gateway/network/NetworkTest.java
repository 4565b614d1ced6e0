/*
 * Checks RakNet packet helpers, server pinging, LAN pong rewriting, broadcast address discovery
 * and manifest choice. Ping tests use real UDP sockets on the loopback address, each answered once
 * by a daemon thread from responder. The network test feeds Robolectric shadow link properties and
 * capabilities into the ConnectivityManager.
 */
package com.welvolix.gateway.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;

import com.welvolix.gateway.model.ServerConfig;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * Its second field Remote, eighth field Lobby and thirteenth field extra are the ones the LAN
     * rewrite changes.
     */
    private static final String MOTD = "MCPE;Remote;712;1.21;3;20;99;Lobby;Survival;1;19132;19133;extra;";

    /** Answers one datagram on 127.0.0.1 with what the reply function makes of it. */
    private static DatagramSocket responder(UnaryOperator<byte[]> reply) throws Exception {
        // Port 0 lets the system pick a free port, which local reads back through getLocalPort.
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // Any error, including the socket being closed by the caller's try-with-resources, ends
        // the thread silently; only one datagram is ever answered.
        Thread thread = new Thread(() -> {
            try {
                DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                socket.receive(packet);
                // Only the received length is passed on, not the unused tail of the 2048-byte
                // buffer.
                byte[] answer = reply.apply(Arrays.copyOf(packet.getData(), packet.getLength()));
                socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so a responder still blocked in receive does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    private static ServerConfig local(DatagramSocket socket) {
        return new ServerConfig("id", "Local", "127.0.0.1", socket.getLocalPort());
    }

    @Test
    public void pingMeasuresLatencyOfARakNetServer() throws Exception {
        try (DatagramSocket socket = responder(ping -> {
            assertTrue(RakNetPackets.isUnconnectedPing(ping, ping.length));
            return RakNetPackets.createUnconnectedPong(ping, ping.length, 5L, MOTD);
        })) {
            long latency = ServerPinger.ping(local(socket), 2000);
            assertTrue(latency >= 1L);
        }
    }

    @Test
    public void pingIsUnreachableForSilenceClosedPortsOrOtherReplies() throws Exception {
        // Echoing the ping back is a reply that is not a pong, and it must still count as
        // unreachable.
        try (DatagramSocket socket = responder(ping -> ping)) {
            assertEquals(ServerPinger.UNREACHABLE, ServerPinger.ping(local(socket), 2000));
        }
        // Binding and then closing a socket gives a port that nothing listens on.
        DatagramSocket closed = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        ServerConfig closedServer = local(closed);
        closed.close();
        assertEquals(ServerPinger.UNREACHABLE, ServerPinger.ping(closedServer, 500));
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            assertEquals(ServerPinger.UNREACHABLE, ServerPinger.ping(local(silent), 200));
        }
        // An empty address also gives UNREACHABLE instead of throwing.
        assertEquals(ServerPinger.UNREACHABLE, ServerPinger.ping(new ServerConfig("x", "x", "", 1), 200));
    }

    @Test
    public void pingsAndPongsRoundTrip() {
        byte[] ping = RakNetPackets.createUnconnectedPing(42L, 7L);
        assertTrue(RakNetPackets.isUnconnectedPing(ping, ping.length));
        // One byte short is enough for the length check to reject the ping.
        assertFalse(RakNetPackets.isUnconnectedPing(ping, ping.length - 1));
        byte[] pong = RakNetPackets.createUnconnectedPong(ping, ping.length, -2L, MOTD);
        assertTrue(RakNetPackets.isUnconnectedPong(pong, pong.length));
        assertFalse(RakNetPackets.isUnconnectedPing(pong, pong.length));
        // Bytes 1 through 8 of the ping reappear at the same place in the pong.
        assertArrayEquals(Arrays.copyOfRange(ping, 1, 9), Arrays.copyOfRange(pong, 1, 9));
        assertEquals(-2L, RakNetPackets.readPongGuid(pong, pong.length));
        assertEquals(MOTD, RakNetPackets.readPongMotd(pong, pong.length));
        // Both a truncated length and the cleared byte 21 make readPongMotd return null.
        assertNull(RakNetPackets.readPongMotd(pong, pong.length - 1));
        byte[] broken = pong.clone();
        broken[21] = 0;
        assertNull(RakNetPackets.readPongMotd(broken, broken.length));
        assertEquals(0L, RakNetPackets.readPongGuid(ping, ping.length));
    }

    @Test
    public void remotePongIsRewrittenForTheLan() {
        // A null ping with length 0 still builds a pong, used here as a remote server's reply.
        byte[] pong = RakNetPackets.createUnconnectedPong(null, 0, 99L, MOTD);
        byte[] lan = RakNetPackets.rewritePongForLan(pong, pong.length, "My;Server\n");
        // The 33 header bytes are kept; only the length and text after them change.
        assertArrayEquals(Arrays.copyOf(pong, 33), Arrays.copyOf(lan, 33));
        // My;Server\n shows as My Server, the remote name Remote moves into the eighth field, and
        // fields after the twelfth are dropped.
        assertEquals("MCPE;welvolix - My Server;712;1.21;3;20;99;Remote;Survival;1;19132;19133;",
                RakNetPackets.readPongMotd(lan, lan.length));
        // A MOTD with too few fields falls back to fallbackMotd with the text Remote status
        // unavailable.
        assertEquals(RakNetPackets.fallbackMotd("", 3L, "Remote status unavailable"),
                RakNetPackets.rewriteMotdForLan("MCPE;short", "", 3L));
        assertTrue(RakNetPackets.fallbackMotd(" ", 3L, "").startsWith("MCPE;welvolix - Server;"));
    }

    @Test
    public void otherPacketsAreRelayedUnchanged() {
        byte[] ping = RakNetPackets.createUnconnectedPing(1L, 2L);
        assertArrayEquals(ping, RakNetPackets.rewritePongForLan(ping, ping.length, "S"));
        // A MOTD not starting with MCPE, or one with only three fields, passes through byte for
        // byte.
        byte[] other = RakNetPackets.createUnconnectedPong(null, 0, 1L, "XBOX;a;b;c;d;e;f;g;h;i;j;k;");
        assertArrayEquals(other, RakNetPackets.rewritePongForLan(other, other.length, "S"));
        byte[] few = RakNetPackets.createUnconnectedPong(null, 0, 1L, "MCPE;a;b");
        assertArrayEquals(few, RakNetPackets.rewritePongForLan(few, few.length, "S"));
    }

    @Test
    public void networkHelpersReadTheActiveNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        LinkProperties properties = new LinkProperties();
        properties.addLinkAddress(new LinkAddress("10.1.2.3/20"));
        properties.addLinkAddress(new LinkAddress("192.168.4.9/32"));
        properties.addLinkAddress(new LinkAddress("127.0.0.1/8"));
        shadowOf(manager).setLinkProperties(manager.getActiveNetwork(), properties);

        List<InetAddress> broadcasts = NetworkUtils.getBroadcastAddresses(context);
        assertEquals("255.255.255.255", broadcasts.get(0).getHostAddress());
        assertEquals("10.1.15.255", broadcasts.get(1).getHostAddress());
        for (InetAddress address : broadcasts) {
            assertNotEquals("192.168.4.9", address.getHostAddress());
            assertNotEquals("127.255.255.255", address.getHostAddress());
        }
        assertFalse(NetworkUtils.getLocalIpv4(context).startsWith("127."));
        // The shadow network has no INTERNET capability yet, so it counts as unconnected until one
        // is added below.
        assertFalse(NetworkUtils.hasNetworkConnection(context));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        assertTrue(NetworkUtils.hasNetworkConnection(context));
    }

    @Test
    public void manifestChoiceFollowsDepthThenOrder() {
        String best = null;
        // The winner x/MANIFEST.json shows case is ignored, a/b/ loses for being deeper,
        // mymanifest.json does not count, and y/ loses the tie to the earlier entry.
        for (String entry : new String[]{"\\a\\b\\manifest.json", "mymanifest.json", "x/MANIFEST.json", "y/manifest.json"}) {
            String name = PackManifests.normalize(entry);
            if (PackManifests.isBetter(name, best)) {
                best = name;
            }
        }
        assertEquals("x/MANIFEST.json", best);
        assertEquals("x/", PackManifests.prefixOf(best));
        assertFalse(PackManifests.isRoot(best));
        // Leading slashes are dropped by normalize, leaving a root manifest.
        assertTrue(PackManifests.isRoot(PackManifests.normalize("//Manifest.json")));
        assertEquals("", PackManifests.prefixOf("manifest.json"));
        assertEquals("", PackManifests.normalize(null));
        assertFalse(PackManifests.isBetter("a/b/manifest.json", "c/manifest.json"));
    }
}
