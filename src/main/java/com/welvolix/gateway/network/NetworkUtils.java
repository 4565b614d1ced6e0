/*
 * Static helpers that report whether the active Android network advertises internet access, choose
 * one IPv4 address to show for this device, and collect IPv4 broadcast targets. The address
 * lookups combine two sources: the ConnectivityManager link properties of the active network, and
 * the Java NetworkInterface list. Both sources pass through isUsableIpv4, which drops loopback and
 * link-local addresses. Enumeration failures are swallowed, so callers always get a value back:
 * false, the string "Unavailable", or a list that starts with the limited broadcast address.
 */
package com.welvolix.gateway.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * Returns true only when a ConnectivityManager exists, an active network is set, and that
     * network's capabilities include INTERNET. That capability says the network is meant to reach
     * the internet, not that a connection was verified.
     */
    public static boolean hasNetworkConnection(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            return false;
        }

        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Tries three sources in order and returns the first usable IPv4 text. First comes an up,
     * non-loopback interface whose name has one of the prefixes in isLocalFacingInterface, then
     * the link addresses of the active network, then any up, non-loopback interface. An address on
     * one of those named interfaces therefore wins over the active network's own address.
     */
    public static String getLocalIpv4(Context context) {
        String localFacingAddress = getInterfaceIpv4(true);
        if (localFacingAddress != null) {
            return localFacingAddress;
        }

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            Network network = connectivityManager.getActiveNetwork();
            if (network != null) {
                LinkProperties properties = connectivityManager.getLinkProperties(network);
                if (properties != null) {
                    for (LinkAddress linkAddress : properties.getLinkAddresses()) {
                        InetAddress address = linkAddress.getAddress();
                        if (isUsableIpv4(address)) {
                            return address.getHostAddress();
                        }
                    }
                }
            }
        }

        // The last pass ignores interface names. If nothing qualifies, the method returns the
        // literal "Unavailable" rather than null, so callers cannot assume the result parses as an
        // address.
        String allInterfacesAddress = getInterfaceIpv4(false);
        return allInterfacesAddress != null ? allInterfacesAddress : "Unavailable";
    }

    public static List<InetAddress> getBroadcastAddresses(Context context) {
        // Strings go into a LinkedHashSet, so an address found by both the link-property pass and
        // the interface pass appears once, at its first position.
        LinkedHashSet<String> broadcastHosts = new LinkedHashSet<>();
        broadcastHosts.add("255.255.255.255");

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            Network network = connectivityManager.getActiveNetwork();
            if (network != null) {
                LinkProperties properties = connectivityManager.getLinkProperties(network);
                if (properties != null) {
                    for (LinkAddress linkAddress : properties.getLinkAddresses()) {
                        InetAddress address = linkAddress.getAddress();
                        if (!isUsableIpv4(address)) {
                            continue;
                        }
                        // isUsableIpv4 has already confirmed an Inet4Address, so the cast holds. A
                        // prefix of 32 or out of range yields null and adds nothing.
                        String broadcast =
                                broadcastFor((Inet4Address) address, linkAddress.getPrefixLength());
                        if (broadcast != null) {
                            broadcastHosts.add(broadcast);
                        }
                    }
                }
            }
        }

        // Any exception while enumerating interfaces ends this pass but keeps the addresses
        // gathered so far.
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                    InetAddress broadcast = interfaceAddress.getBroadcast();
                    if (broadcast instanceof Inet4Address) {
                        broadcastHosts.add(broadcast.getHostAddress());
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // Each entry is a dotted IPv4 literal, so getByName parses it without a DNS lookup. A
        // failed parse only drops that entry.
        ArrayList<InetAddress> results = new ArrayList<>();
        for (String host : broadcastHosts) {
            try {
                results.add(InetAddress.getByName(host));
            } catch (UnknownHostException ignored) {
            }
        }
        return results;
    }

    /**
     * Scans interfaces in enumeration order and returns the first usable IPv4 address of the first
     * qualifying interface. Returns null if no interface qualifies or if enumeration throws.
     */
    private static String getInterfaceIpv4(boolean localFacingOnly) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                if (localFacingOnly && !isLocalFacingInterface(networkInterface.getName())) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (isUsableIpv4(address)) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Case-insensitive prefix test against a fixed list of names; null matches nothing. Matching
     * is by prefix only, so "eth0" and "ap0" both count.
     */
    private static boolean isLocalFacingInterface(String interfaceName) {
        if (interfaceName == null) {
            return false;
        }
        String name = interfaceName.toLowerCase(Locale.ROOT);
        return name.startsWith("wlan")
                || name.startsWith("swlan")
                || name.startsWith("wifi")
                || name.startsWith("ap")
                || name.startsWith("eth")
                || name.startsWith("rndis")
                || name.startsWith("bt-pan");
    }

    private static boolean isUsableIpv4(InetAddress address) {
        return address instanceof Inet4Address
                && !address.isLoopbackAddress()
                && !address.isLinkLocalAddress();
    }

    /**
     * Returns the directed broadcast address as dotted text by setting every host bit. A prefix of
     * 32, or one outside 0 to 31, returns null because there are no host bits to set.
     */
    private static String broadcastFor(Inet4Address address, int prefixLength) {
        if (prefixLength < 0 || prefixLength > 31) {
            return null;
        }
        byte[] bytes = address.getAddress();
        // Each byte is masked with 0xff before shifting, so sign extension of values above 127
        // cannot spread ones into the higher octets.
        int ip = ((bytes[0] & 0xff) << 24)
                | ((bytes[1] & 0xff) << 16)
                | ((bytes[2] & 0xff) << 8)
                | (bytes[3] & 0xff);
        int mask = prefixLength == 0 ? 0 : (int) (0xffffffffL << (32 - prefixLength));
        int broadcast = ip | ~mask;
        // The unsigned shift >>> followed by & 0xff extracts each octet as 0 to 255 even when the
        // int is negative.
        return ((broadcast >>> 24) & 0xff) + "."
                + ((broadcast >>> 16) & 0xff) + "."
                + ((broadcast >>> 8) & 0xff) + "."
                + (broadcast & 0xff);
    }
}
