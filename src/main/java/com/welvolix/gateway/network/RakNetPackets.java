/*
 * Builds and parses unconnected ping and pong datagrams, and rewrites the semicolon-separated
 * status string a pong carries. A ping is 33 bytes: id, 8-byte timestamp, the 16-byte MAGIC
 * marker, then an 8-byte client GUID. A pong is id, timestamp, 8-byte server GUID, MAGIC, a
 * big-endian 2-byte length, then that many UTF-8 status bytes from offset 35. The validators check
 * only the id, the minimum length and MAGIC. Readers and rewriters call the validators first and
 * fall back to null, 0, an unchanged copy, or a synthesized status string.
 */
package com.welvolix.gateway.network;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class RakNetPackets {
    public static final int LAN_PORT = 19132;
    public static final int IPV6_LAN_PORT = 19133;

    private static final byte ID_UNCONNECTED_PING = 0x01;
    private static final byte ID_UNCONNECTED_PING_OPEN_CONNECTIONS = 0x02;
    private static final byte ID_UNCONNECTED_PONG = 0x1c;
    private static final byte[] MAGIC = new byte[]{
            0x00,
            (byte) 0xff,
            (byte) 0xff,
            0x00,
            (byte) 0xfe,
            (byte) 0xfe,
            (byte) 0xfe,
            (byte) 0xfe,
            (byte) 0xfd,
            (byte) 0xfd,
            (byte) 0xfd,
            (byte) 0xfd,
            0x12,
            0x34,
            0x56,
            0x78
    };

    private RakNetPackets() {
    }

    /**
     * Accepts either ping id. The 33-byte minimum covers id, timestamp, MAGIC at offset 9 and the
     * client GUID, which is never read.
     */
    public static boolean isUnconnectedPing(byte[] packet, int length) {
        return packet != null
                && length >= 1 + 8 + MAGIC.length + 8
                && (packet[0] == ID_UNCONNECTED_PING
                || packet[0] == ID_UNCONNECTED_PING_OPEN_CONNECTIONS)
                && hasMagic(packet, 1 + 8, length);
    }

    /**
     * The 35-byte minimum covers everything up to the status length field; MAGIC is expected at
     * offset 17.
     */
    public static boolean isUnconnectedPong(byte[] packet, int length) {
        return packet != null
                && length >= 1 + 8 + 8 + MAGIC.length + 2
                && packet[0] == ID_UNCONNECTED_PONG
                && hasMagic(packet, 1 + 8 + 8, length);
    }

    public static byte[] createUnconnectedPing(long timestamp, long clientGuid) {
        ByteBuffer buffer = ByteBuffer.allocate(1 + 8 + MAGIC.length + 8);
        buffer.put(ID_UNCONNECTED_PING);
        buffer.putLong(timestamp);
        buffer.put(MAGIC);
        buffer.putLong(clientGuid);
        return buffer.array();
    }

    /**
     * The timestamp field copies bytes 1 to 8 of the received ping. When no ping of at least 9
     * bytes is given, the current time is used instead.
     */
    public static byte[] createUnconnectedPong(
            byte[] receivedPing,
            int receivedPingLength,
            long serverGuid,
            String motd) {
        byte[] motdBytes = motd.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(
                1 + 8 + 8 + MAGIC.length + Short.BYTES + motdBytes.length);
        buffer.put(ID_UNCONNECTED_PONG);
        if (receivedPing != null && receivedPingLength >= 1 + Long.BYTES) {
            buffer.put(receivedPing, 1, Long.BYTES);
        } else {
            buffer.putLong(System.currentTimeMillis());
        }
        buffer.putLong(serverGuid);
        buffer.put(MAGIC);
        // The length is written as a big-endian short, matching how readPongMotd reads offsets 33
        // and 34.
        buffer.putShort((short) motdBytes.length);
        buffer.put(motdBytes);
        return buffer.array();
    }

    public static String readPongMotd(byte[] packet, int length) {
        if (!isUnconnectedPong(packet, length)) {
            return null;
        }

        // Offsets follow the pong layout: 1 + 8 + 8 + 16 = 33 for the length, with status text
        // from 35. A zero length, or one that runs past length, gives null.
        int motdLength =
                ((packet[33] & 0xff) << 8)
                        | (packet[34] & 0xff);
        if (motdLength <= 0 || 35 + motdLength > length) {
            return null;
        }
        return new String(packet, 35, motdLength, StandardCharsets.UTF_8);
    }

    public static long readPongGuid(byte[] packet, int length) {
        if (!isUnconnectedPong(packet, length)) {
            return 0L;
        }
        // The server GUID sits right after the id and timestamp, at offset 9.
        return ByteBuffer.wrap(packet, 9, Long.BYTES).getLong();
    }

    /**
     * Anything that cannot be rewritten comes back as a copy of the first length bytes: an invalid
     * pong, fewer than 12 fields, a first field other than MCPE, or rewritten text over 65535
     * UTF-8 bytes.
     */
    public static byte[] rewritePongForLan(
            byte[] packet,
            int length,
            String selectedName) {
        String original = readPongMotd(packet, length);
        if (original == null) {
            return Arrays.copyOf(packet, length);
        }

        String[] fields = original.split(";", -1);
        if (fields.length < 12 || !"MCPE".equalsIgnoreCase(fields[0])) {
            return Arrays.copyOf(packet, length);
        }

        String rewrittenMotd =
                rewriteMotdForLan(original, selectedName, readPongGuid(packet, length));
        byte[] motdBytes = rewrittenMotd.getBytes(StandardCharsets.UTF_8);
        if (motdBytes.length > 0xffff) {
            return Arrays.copyOf(packet, length);
        }

        int oobPrefix = 1 + Long.BYTES + Long.BYTES + MAGIC.length
                + Short.BYTES;

        ByteBuffer buffer = ByteBuffer.allocate(oobPrefix + motdBytes.length);
        // The first 33 bytes (id, timestamp, GUID, MAGIC) are copied unchanged; only the length
        // and status text are rebuilt.
        buffer.put(packet, 0, 1 + Long.BYTES + Long.BYTES + MAGIC.length);
        buffer.putShort((short) motdBytes.length);
        buffer.put(motdBytes);
        return buffer.array();
    }

    /**
     * Keeps exactly the first 12 fields and drops any extra ones. Field 1 becomes the selected
     * name, field 6 the GUID, field 7 the remote server's original field 1, and fields 10 and 11
     * the two LAN ports. Each field is then sanitized and followed by a semicolon, so 12 fields
     * give 12 semicolons.
     */
    public static String rewriteMotdForLan(
            String original,
            String selectedName,
            long serverGuid) {
        if (original == null || original.trim().isEmpty()) {
            return fallbackMotd(selectedName, serverGuid, "Remote status unavailable");
        }

        String[] source = original.split(";", -1);
        if (source.length < 12 || !"MCPE".equalsIgnoreCase(source[0])) {
            return fallbackMotd(selectedName, serverGuid, "Remote status unavailable");
        }

        String[] fields = Arrays.copyOf(source, 12);
        fields[1] = "welvolix - " + sanitize(selectedName, "Server");
        // Long.toUnsignedString keeps a GUID with the top bit set positive; for example, -1 prints
        // as 18446744073709551615.
        fields[6] = Long.toUnsignedString(serverGuid);
        fields[7] = sanitize(source[1], "External server");
        fields[10] = String.valueOf(LAN_PORT);
        fields[11] = String.valueOf(IPV6_LAN_PORT);

        StringBuilder builder = new StringBuilder();
        for (String field : fields) {
            builder.append(field == null ? "" : sanitize(field, ""));
            builder.append(';');
        }
        return builder.toString();
    }

    /**
     * Produces the same 12-slot layout as rewriteMotdForLan, with fixed values in the slots no
     * remote reply supplied and the status text in field 7.
     */
    public static String fallbackMotd(String selectedName, long serverGuid, String status) {
        return "MCPE;welvolix - "
                + sanitize(selectedName, "Server")
                + ";0;Unknown;0;10;"
                + Long.toUnsignedString(serverGuid)
                + ";"
                + sanitize(status, "Checking remote server")
                + ";Survival;1;"
                + LAN_PORT
                + ";" + IPV6_LAN_PORT + ";";
    }

    /**
     * Bounds are checked against length rather than packet.length, so bytes past the received
     * datagram are never compared.
     */
    private static boolean hasMagic(byte[] packet, int offset, int length) {
        if (offset < 0 || offset + MAGIC.length > length) {
            return false;
        }
        for (int index = 0; index < MAGIC.length; index++) {
            if (packet[offset + index] != MAGIC[index]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces ';', '\n' and '\r' with spaces so a value cannot add fields or lines, then trims.
     * Null or blank input becomes fallback.
     */
    private static String sanitize(String value, String fallback) {
        String sanitized = value == null
                ? ""
                : value.replace(';', ' ').replace('\n', ' ').replace('\r', ' ').trim();
        return sanitized.isEmpty() ? fallback : sanitized;
    }
}
