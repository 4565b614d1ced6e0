/*
 * Calls a JSON HTTP API for app version and settings, login-token exchange, account and
 * server-list sync, friend bot and LAN session control, and resource pack upload, listing and
 * download. Most calls build a connection with open(), then turn a non-2xx status into IOException
 * or HttpStatusException worded by readError, and parse replies read by readBody. File downloads
 * first probe range support with a one-byte request; range-capable packs of 2 MiB or more are
 * fetched in two to four parallel ranges, falling back to one plain GET if a range fails.
 * activeResourcePackRequest is the only instance field, so a pack listing can be cancelled.
 */
package com.welvolix.gateway.storage;

import com.welvolix.gateway.model.ServerConfig;
import com.welvolix.gateway.model.UserAccount;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DatabaseApiClient {
    /**
     * Default connect and read timeout applied by open(); resource pack transfers keep this
     * connect timeout but raise the read timeout.
     */
    private static final int TIMEOUT_MS = 9_000;
    /**
     * Read timeout of 150 seconds for pack listing, uploads and downloads, which can stall far
     * longer than a small JSON reply.
     */
    private static final int RESOURCE_PACK_TIMEOUT_MS = 150_000;
    /**
     * 256 MiB, that is 268,435,456 bytes; enforced byte by byte while streaming uploads and
     * downloads, and checked up front before a segmented download.
     */
    private static final long MAX_RESOURCE_PACK_BYTES = 256L * 1024L * 1024L;
    /**
     * Upper bound on both the number of byte ranges and the thread pool size of a segmented
     * download.
     */
    private static final int MAX_DOWNLOAD_PARTS = 4;
    /**
     * 2 MiB: packs smaller than this use one plain GET, and it is also the nominal slice size used
     * to pick the part count.
     */
    private static final long PARALLEL_DOWNLOAD_MIN_BYTES = 2L * 1024L * 1024L;
    /**
     * Holds the pack-listing connection in flight so another thread can disconnect it; each new
     * listing replaces it and a finished listing clears it only if it is still its own.
     */
    private final AtomicReference<HttpURLConnection> activeResourcePackRequest = new AtomicReference<>();

    public AppVersion getAppVersion() throws IOException, JSONException {
        ensureConfigured();
        HttpURLConnection connection = open("/app/version", "GET");
        int status = connection.getResponseCode();
        // Failures here become a plain IOException with the server's text, not an
        // HttpStatusException, so the caller gets no status code.
        if (status < 200 || status >= 300) {
            throw new IOException(readError(connection));
        }
        JSONObject body = new JSONObject(readBody(connection.getInputStream()));
        // Absent fields default to 1 and an empty URL; the AppVersion constructor then lifts min
        // to at least 1 and latest to at least min.
        return new AppVersion(body.optInt("minVersionCode", 1), body.optInt("latestVersionCode", 1),
            body.optString("updateUrl", ""));
    }

    public AppSettings getAppSettings() throws IOException, JSONException {
        ensureConfigured();
        HttpURLConnection connection = open("/app/settings?platform=android", "GET");
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            throw new IOException(readError(connection));
        }
        JSONObject body = new JSONObject(readBody(connection.getInputStream()));
        // Defaults apply to absent fields; AppSettings still forces the announcement off when the
        // text is blank.
        return new AppSettings(body.optBoolean("announcementEnabled", false),
            body.optString("announcementText", ""),
            body.optString("announcementIcon", "warning"),
            body.optString("announcementColor", "#E8B545"));
    }

    public void logAppOpened(JSONObject payload) throws IOException {
        ensureConfigured();
        HttpURLConnection connection = open("/app/opened", "POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) {
            // A null payload is sent as an empty JSON object rather than failing.
            output.write((payload == null ? "{}" : payload.toString()).getBytes(StandardCharsets.UTF_8));
        }

        // Asking for the status is what completes the exchange after the body is written; the
        // response body itself is never read.
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            throw new IOException(readError(connection));
        }
    }

    public AuthResult consumeAuthSession(String authToken) throws IOException, JSONException {
        ensureConfigured();
        // The token is trimmed and URL-encoded into the query, so authToken must be non-null or
        // trim() throws NullPointerException.
        String encodedToken = URLEncoder.encode(authToken.trim(), StandardCharsets.UTF_8.name());
        HttpURLConnection connection = open("/auth/session?token=" + encodedToken, "GET");
        int status = connection.getResponseCode();
        // A 404 means no session matched the token; it yields null, the same as a body with found
        // set to false.
        if (status == HttpURLConnection.HTTP_NOT_FOUND) {
            return null;
        }
        if (status < 200 || status >= 300) {
            throw new IOException(readError(connection));
        }

        JSONObject body = new JSONObject(readBody(connection.getInputStream()));
        // found defaults to true, so a body that omits the flag is treated as a match.
        if (!body.optBoolean("found", true)) {
            return null;
        }

        JSONObject userObject = body.optJSONObject("user");
        String apiToken = body.optString("apiToken", "");
        // A matched session without a non-blank apiToken is an error rather than a null result,
        // since later calls need the token.
        if (apiToken.trim().isEmpty()) {
            throw new IOException("API session token is missing");
        }
        // User fields may be nested under "user" or sit at the top level of the body; fromJson
        // reads whichever is present.
        return new AuthResult(fromJson(userObject == null ? body : userObject), apiToken);
    }

    public UserAccount refreshAccount(int userId, String apiToken) throws IOException, JSONException {
        ensureConfigured();
        HttpURLConnection connection = open("/users/" + userId, "GET");
        // With a blank or null token no Authorization header is sent and the request goes out
        // unauthenticated.
        setAuthorization(connection, apiToken);
        int status = connection.getResponseCode();
        if (status == HttpURLConnection.HTTP_NOT_FOUND) {
            return null;
        }
        if (status < 200 || status >= 300) {
            // HttpStatusException keeps the status code, so callers can branch on it, for example
            // to tell a rejected token from a server error.
            throw new HttpStatusException(status, readError(connection));
        }

        JSONObject body = new JSONObject(readBody(connection.getInputStream()));
        if (!body.optBoolean("found", true)) {
            return null;
        }

        JSONObject userObject = body.optJSONObject("user");
        return fromJson(userObject == null ? body : userObject);
    }

    public UserAccount saveServers(UserAccount account, String apiToken, List<ServerConfig> servers) throws IOException, JSONException {
        ensureConfigured();
        // PUT replaces the user's whole list with the given servers, serialised by serversToJson
        // under a "servers" key.
        HttpURLConnection connection = open("/users/" + account.getId() + "/servers", "PUT");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        setAuthorization(connection, apiToken);
        connection.setDoOutput(true);

        JSONObject payload = new JSONObject();
        payload.put("servers", serversToJson(servers));
        try (OutputStream output = connection.getOutputStream()) {
            output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
        }

        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            throw new HttpStatusException(status, readError(connection));
        }

        String text = readBody(connection.getInputStream());
        // An empty 2xx body, such as a 204 reply, still counts as success and the local list is
        // applied through account.withServers.
        if (text.trim().isEmpty()) {
            return account.withServers(servers);
        }

        JSONObject body = new JSONObject(text);
        JSONObject userObject = body.optJSONObject("user");
        // When the server echoes a user object that account is returned instead, so server-side
        // changes win over the local copy.
        return userObject == null ? account.withServers(servers) : fromJson(userObject);
    }

    public FriendBotStatus getFriendBotStatus(String apiToken) throws IOException, JSONException {
        ensureConfigured();
        HttpURLConnection connection = open("/friend-bot/status", "GET");
        setAuthorization(connection, apiToken);
        // The GET needs no body, so readFriendBotStatus's call to getResponseCode sends the
        // request.
        return readFriendBotStatus(connection);
    }

    public void uploadFriendBotResourcePack(String apiToken, String serverId, String packId, String version,
            String name, String contentKey, String subPackName, InputStream source, long totalBytes,
            DownloadProgressListener progressListener) throws IOException {
        // Any cdnUrl the server returns is discarded for friend bot uploads.
        uploadResourcePack("/friend-bot/resource-pack", apiToken, serverId, packId, version, name, contentKey,
            subPackName, source, totalBytes, progressListener);
    }

    public String uploadLanResourcePack(String apiToken, String serverId, String packId, String version,
            String name, String contentKey, String subPackName, InputStream source, long totalBytes,
            DownloadProgressListener progressListener) throws IOException {
        // Returns the trimmed cdnUrl from the reply, or an empty string when the reply has none or
        // is not JSON.
        return uploadResourcePack("/lan/resource-pack", apiToken, serverId, packId, version, name, contentKey,
            subPackName, source, totalBytes, progressListener);
    }

    private String uploadResourcePack(String path, String apiToken, String serverId, String packId, String version,
            String name, String contentKey, String subPackName, InputStream source, long totalBytes,
            DownloadProgressListener progressListener) throws IOException {
        ensureConfigured();
        // Each metadata value is URL-encoded by encode(), which sends a null as an empty value,
        // for example "&subpack=".
        String query = "?serverId=" + encode(serverId) +
            "&packId=" + encode(packId) +
            "&version=" + encode(version) +
            "&name=" + encode(name) +
            "&contentKey=" + encode(contentKey) +
            "&subpack=" + encode(subPackName);
        HttpURLConnection connection = open(path + query, "PUT");
        connection.setConnectTimeout(TIMEOUT_MS);
        // Only the read timeout is raised here; the connect timeout stays at TIMEOUT_MS.
        connection.setReadTimeout(RESOURCE_PACK_TIMEOUT_MS);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        setAuthorization(connection, apiToken);
        connection.setDoOutput(true);
        // Chunked mode streams the body as it is written instead of buffering it to compute a
        // Content-Length, so totalBytes is used only for progress.
        connection.setChunkedStreamingMode(64 * 1024);

        long uploadedBytes = 0L;
        byte[] buffer = new byte[64 * 1024];
        // The caller's stream is listed in try-with-resources, so it is closed here on every path
        // and the caller gives up ownership of it.
        try (source;
             OutputStream output = connection.getOutputStream()) {
            int read;
            try {
                while ((read = source.read(buffer)) != -1) {
                    uploadedBytes += read;
                    // The count is checked before the write, so no more than 268,435,456 bytes
                    // ever reach the connection; a 300 MiB file fails once the running total
                    // passes that.
                    if (uploadedBytes > MAX_RESOURCE_PACK_BYTES) {
                        throw new IOException("Resource pack is larger than 256 MB");
                    }
                    output.write(buffer, 0, read);
                    // Upload progress reuses the download listener with bytes sent so far and the
                    // caller's totalBytes.
                    notifyDownloadProgress(progressListener, uploadedBytes, totalBytes);
                }
            } catch (IOException | RuntimeException exception) {
                // Disconnecting before the stream closes keeps the final chunk from being sent, so
                // the server never takes a truncated pack as complete.
                connection.disconnect();
                throw exception;
            }
        }
        // A source that yielded no bytes is reported as an error here, and the response status is
        // not read for it.
        if (uploadedBytes == 0L) {
            throw new IOException("Selected resource pack is empty");
        }

        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            throw new HttpStatusException(status, readError(connection));
        }
        try {
            String responseBody = readBody(connection.getInputStream());
            if (responseBody == null || responseBody.trim().isEmpty()) {
                return "";
            }
            // cdnUrl is optional; a JSON reply without it also yields an empty string.
            return new JSONObject(responseBody).optString("cdnUrl", "").trim();
        } catch (JSONException ignored) {
            return "";
        }
    }

    public String createLanSessionToken() throws IOException, JSONException {
        ensureConfigured();
        // No Authorization header is set on this request; the body is an empty JSON object.
        HttpURLConnection connection = open("/lan/session", "POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) {
            output.write("{}".getBytes(StandardCharsets.UTF_8));
        }

        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            throw new HttpStatusException(status, readError(connection));
        }

        JSONObject body = new JSONObject(readBody(connection.getInputStream()));
        // The token is trimmed, and a blank one is an error rather than an empty return value.
        String token = body.optString("token", "").trim();
        if (token.isEmpty()) {
            throw new IOException("Cloud LAN session token is missing");
        }
        return token;
    }

    public FriendBotStatus activateFriendBot(String apiToken, ServerConfig server, boolean useResourcePack)
            throws IOException, JSONException {
        ensureConfigured();
        // A null server is rejected before any connection is opened.
        if (server == null) {
            throw new IOException("Server details are required");
        }

        HttpURLConnection connection = open("/friend-bot/activate", "POST");
        connection.setConnectTimeout(TIMEOUT_MS);
        // Activation waits up to 180 seconds for the reply, longer than any other call here.
        connection.setReadTimeout(180_000);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        setAuthorization(connection, apiToken);
        connection.setDoOutput(true);

        JSONObject payload = new JSONObject();
        payload.put("serverId", server.getId());
        payload.put("serverAddress", server.getAddress());
        payload.put("serverPort", server.getPort());
        // The flag is sent as given; the server decides what happens with a pack for this server.
        payload.put("useResourcePack", useResourcePack);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
        }

        return readFriendBotStatus(connection);
    }

    /**
     * Shared by the upload query builder; maps null to an empty string before UTF-8 URL encoding.
     */
    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8.name());
    }

    public FriendBotStatus deactivateFriendBot(String apiToken) throws IOException, JSONException {
        ensureConfigured();
        HttpURLConnection connection = open("/friend-bot/deactivate", "POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        setAuthorization(connection, apiToken);
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) {
            output.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        // readFriendBotStatus sends nothing further; it only reads the status and parses the
        // reply.
        return readFriendBotStatus(connection);
    }

    /**
     * Unlike the other API calls, this one does not call ensureConfigured before opening the
     * connection.
     */
    public void deactivateLan(String apiToken, String sessionId) throws IOException {
        HttpURLConnection connection = open("/lan/deactivate", "POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        setAuthorization(connection, apiToken);
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) {
            try {
                // With a null sessionId, org.json's put removes the key, so the body sent is an
                // empty object.
                output.write(new JSONObject().put("sessionId", sessionId).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException exception) {
                // JSONException is wrapped so the method can declare only IOException.
                throw new IOException("Could not encode LAN session", exception);
            }
        }

        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            throw new HttpStatusException(status, readError(connection));
        }
        connection.disconnect();
    }

    /**
     * Shared by status, activate and deactivate: getResponseCode sends any body already written,
     * then the reply becomes a FriendBotStatus.
     */
    private FriendBotStatus readFriendBotStatus(HttpURLConnection connection) throws IOException, JSONException {
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            throw new HttpStatusException(status, readError(connection));
        }

        JSONObject body = new JSONObject(readBody(connection.getInputStream()));
        JSONObject server = body.optJSONObject("server");
        // Absent fields fall back to off, "idle", empty strings and zero; the server name is read
        // from a nested "server" object, and the constructor trims text and clamps counts at zero.
        return new FriendBotStatus(
            body.optBoolean("enabled", false),
            body.optBoolean("active", false),
            body.optString("state", "idle"),
            body.optString("botGamertag", ""),
            server == null ? "" : server.optString("name", ""),
            body.optLong("expiresAt", 0L),
            body.optInt("acceptedSessions", 0),
            body.optInt("transferPackets", 0)
        );
    }

    public List<ServerResourcePack> getServerResourcePacks(ServerConfig server) throws IOException, JSONException {
        // Uses the server's cached answer; pass forceRefresh to add refresh=true.
        return getServerResourcePacks(server, false);
    }

    public List<ServerResourcePack> getServerResourcePacks(ServerConfig server, boolean forceRefresh)
            throws IOException, JSONException {
        ensureConfigured();
        // The address is URL-encoded and the port appended as a number, so server must be non-null
        // with a non-null address.
        String encodedAddress = URLEncoder.encode(server.getAddress(), StandardCharsets.UTF_8.name());
        HttpURLConnection connection = open("/servers/resource-packs?address=" + encodedAddress
            + "&port=" + server.getPort() + (forceRefresh ? "&refresh=true" : ""), "GET");
        // The swap is atomic: the earlier listing still registered, if any, is disconnected, so
        // only the newest listing keeps its connection.
        HttpURLConnection previous = activeResourcePackRequest.getAndSet(connection);
        if (previous != null) {
            previous.disconnect();
        }
        // Timeouts are set before getResponseCode, which is when the connection is actually made.
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(RESOURCE_PACK_TIMEOUT_MS);
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException(readError(connection));
            }

            JSONObject body = new JSONObject(readBody(connection.getInputStream()));
            // The server can flag the pack identity as unavailable; that becomes an IOException
            // carrying its warning text or a default message.
            if (body.optBoolean("unavailable", false)) {
                throw new IOException(body.optString("warning", "Server pack identity is temporarily unavailable"));
            }
            JSONArray array = body.optJSONArray("packs");
            ArrayList<ServerResourcePack> packs = new ArrayList<>();
            if (array == null) {
                return packs;
            }
            // Entries that are not JSON objects are skipped silently.
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                JSONObject manifest = item.optJSONObject("manifest");
                String id = item.optString("id", "");
                String name = item.optString("name", "Server Resource Pack");
                String version = item.optString("version", "1.0.0");
                String downloadUrl = item.optString("downloadUrl", "");
                String contentKey = item.optString("contentKey", "");
                String subPackName = item.optString("subPackName", "");
                // Entries need a non-blank id and a manifest object; the manifest is kept as its
                // JSON text, and the others are dropped.
                if (!id.trim().isEmpty() && manifest != null) {
                    packs.add(new ServerResourcePack(id, name, version, manifest.toString(), downloadUrl,
                        contentKey, subPackName));
                }
            }
            return packs;
        } finally {
            // compareAndSet clears the slot only if it still holds this connection, so a newer
            // listing registered meanwhile stays cancellable.
            activeResourcePackRequest.compareAndSet(connection, null);
            connection.disconnect();
        }
    }

    public void cancelResourcePackRequest() {
        // Takes and clears the slot in one step; with nothing in flight it does nothing.
        HttpURLConnection connection = activeResourcePackRequest.getAndSet(null);
        if (connection != null) {
            connection.disconnect();
        }
    }

    public void downloadServerResourcePack(ServerResourcePack pack, OutputStream output) throws IOException {
        // getDownloadUrl is never null because the ServerResourcePack constructor maps null to an
        // empty string.
        if (pack == null || pack.getDownloadUrl().isEmpty()) {
            throw new IOException("Server resource pack download is not available");
        }
        // The download URL is opened directly, not through open(), so no API base URL, JSON Accept
        // header or Authorization header is involved.
        HttpURLConnection connection = (HttpURLConnection) new URL(pack.getDownloadUrl()).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(RESOURCE_PACK_TIMEOUT_MS);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "application/octet-stream");

        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            throw new IOException(readError(connection));
        }

        long downloaded = 0;
        byte[] buffer = new byte[64 * 1024];
        // Only the input is in try-with-resources; the caller's output stream is left open, and
        // bytes written before a failure stay in it.
        try (InputStream input = connection.getInputStream()) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                downloaded += read;
                if (downloaded > MAX_RESOURCE_PACK_BYTES) {
                    throw new IOException("Server resource pack is larger than 256 MB");
                }
                output.write(buffer, 0, read);
            }
        } finally {
            connection.disconnect();
        }
    }

    public void downloadServerResourcePack(ServerResourcePack pack, File destination) throws IOException {
        // Same as the three-argument form with no progress listener.
        downloadServerResourcePack(pack, destination, null);
    }

    public void downloadServerResourcePack(ServerResourcePack pack, File destination,
            DownloadProgressListener progressListener) throws IOException {
        if (pack == null || pack.getDownloadUrl().isEmpty()) {
            throw new IOException("Server resource pack download is not available");
        }

        // A null result means the server did not answer the probe with 206 or gave no usable total
        // size.
        RangeInfo rangeInfo = probeRangeSupport(pack.getDownloadUrl());
        // Small or non-range-capable packs go straight to one plain GET, which enforces the size
        // cap while streaming.
        if (rangeInfo == null || rangeInfo.totalBytes < PARALLEL_DOWNLOAD_MIN_BYTES) {
            downloadNormally(pack, destination, progressListener);
            return;
        }
        // The cap is checked before any file space is reserved or threads are started.
        if (rangeInfo.totalBytes > MAX_RESOURCE_PACK_BYTES) {
            throw new IOException("Server resource pack is larger than 256 MB");
        }

        // Part count is the total divided by 2 MiB rounded up, clamped to 2..4: exactly 2 MiB
        // gives 2 parts, 5,000,001 bytes gives 3, 100 MiB gives 4.
        int parts = (int) Math.min(MAX_DOWNLOAD_PARTS,
            Math.max(2L, (rangeInfo.totalBytes + PARALLEL_DOWNLOAD_MIN_BYTES - 1L) / PARALLEL_DOWNLOAD_MIN_BYTES));
        // One thread per part, so all ranges download at once.
        ExecutorService executor = Executors.newFixedThreadPool(parts);
        List<Future<?>> futures = new ArrayList<>();
        AtomicLong downloadedBytes = new AtomicLong(0L);
        notifyDownloadProgress(progressListener, 0L, rangeInfo.totalBytes);
        try {
            try (RandomAccessFile destinationFile = new RandomAccessFile(destination, "rw")) {
                // Pre-size the file so every range can write at its own offset.
                destinationFile.setLength(rangeInfo.totalBytes);
            }
            // Ranges are inclusive and the last one is shortened to fit. For 5,000,001 bytes in 3
            // parts, partSize is 1,666,667, giving 0..1,666,666, 1,666,667..3,333,333 and
            // 3,333,334..5,000,000.
            long partSize = (rangeInfo.totalBytes + parts - 1L) / parts;
            for (int part = 0; part < parts; part++) {
                long start = partSize * part;
                long end = Math.min(rangeInfo.totalBytes - 1L, start + partSize - 1L);
                // Guards against an empty trailing range when rounding has already covered the
                // whole file.
                if (start > end) {
                    break;
                }
                // The lambda is a Runnable, which cannot throw checked exceptions, so IOException
                // is wrapped and later surfaces from future.get as ExecutionException.
                futures.add(executor.submit(() -> {
                    try {
                        // Every part gets the same validator, so a file that changes between probe
                        // and range request fails its range rather than mixing two versions.
                        downloadRange(pack.getDownloadUrl(), destination, start, end,
                            rangeInfo.validator, downloadedBytes, rangeInfo.totalBytes, progressListener);
                    } catch (IOException exception) {
                        throw new RangeDownloadException(exception);
                    }
                }));
            }
            // Waits in submission order; the first failed part throws here and sends control to
            // the fallback below.
            for (Future<?> future : futures) {
                future.get();
            }
            // Every range reported its exact byte count, so this compares the file on disk with
            // the total from the probe.
            if (destination.length() != rangeInfo.totalBytes) {
                throw new IOException("Resource pack segmented download size mismatch");
            }
        } catch (InterruptedException exception) {
            // The interrupt flag is restored so callers up the stack still see it; this path does
            // not fall back to a plain download.
            Thread.currentThread().interrupt();
            throw new IOException("Resource pack download was interrupted", exception);
        } catch (ExecutionException | RuntimeException exception) {
            // Cancelling interrupts the other parts, which stop at their next buffer through
            // downloadRange's interrupt check.
            for (Future<?> future : futures) {
                future.cancel(true);
            }
            // The partial file is deleted first; if that fails, the fallback is skipped and the
            // error is reported with the original cause.
            if (destination.exists() && !destination.delete()) {
                throw new IOException("Could not reset the segmented resource pack download", exception);
            }
            // Progress is reset to zero with total -1, marking the size unknown until
            // downloadNormally reports its Content-Length.
            notifyDownloadProgress(progressListener, 0L, -1L);
            downloadNormally(pack, destination, progressListener);
        } finally {
            // Runs on every path, including success, so no part thread outlives the call.
            executor.shutdownNow();
        }
    }

    private void downloadNormally(ServerResourcePack pack, File destination,
            DownloadProgressListener progressListener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(pack.getDownloadUrl()).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(RESOURCE_PACK_TIMEOUT_MS);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "application/octet-stream");
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException(readError(connection));
            }
            // getContentLengthLong returns -1 when the server sends no length, and that -1 is
            // passed on to the listener as the total.
            long totalBytes = connection.getContentLengthLong();
            long downloaded = 0L;
            notifyDownloadProgress(progressListener, 0L, totalBytes);
            byte[] buffer = new byte[64 * 1024];
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(destination, false)) {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked once per buffer so cancelling a fallback download through thread
                    // interruption stops it promptly.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException("Resource pack download was interrupted");
                    }
                    downloaded += read;
                    if (downloaded > MAX_RESOURCE_PACK_BYTES) {
                        throw new IOException("Server resource pack is larger than 256 MB");
                    }
                    output.write(buffer, 0, read);
                    notifyDownloadProgress(progressListener, downloaded, totalBytes);
                }
            }
        } catch (IOException exception) {
            // Any failure, including the size cap or an interrupt, removes the partial file; the
            // delete result is ignored and the original exception is rethrown.
            destination.delete();
            throw exception;
        } finally {
            connection.disconnect();
        }
    }

    private RangeInfo probeRangeSupport(String downloadUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(RESOURCE_PACK_TIMEOUT_MS);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "application/octet-stream");
        // Asks for only the first byte: a 206 reply shows range support, and Content-Range carries
        // the full size.
        connection.setRequestProperty("Range", "bytes=0-0");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                return null;
            }
            // For example "bytes 0-0/5000001" gives 5,000,001; an unknown size "*" or a missing
            // header gives -1, which disables segmenting.
            long total = parseContentRangeTotal(connection.getHeaderField("Content-Range"));
            if (total <= 0L) {
                return null;
            }
            // ETag is preferred as the If-Range validator, with Last-Modified as the second choice
            // and an empty string when neither is sent.
            String validator = connection.getHeaderField("ETag");
            if (validator == null || validator.trim().isEmpty()) {
                validator = connection.getHeaderField("Last-Modified");
            }
            return new RangeInfo(total, validator == null ? "" : validator.trim());
        } finally {
            connection.disconnect();
        }
    }

    private void downloadRange(String downloadUrl, File destination, long start, long end,
            String validator, AtomicLong downloadedBytes, long totalBytes,
            DownloadProgressListener progressListener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(RESOURCE_PACK_TIMEOUT_MS);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "application/octet-stream");
        // The range is inclusive at both ends, matching the bounds computed by the caller.
        connection.setRequestProperty("Range", "bytes=" + start + "-" + end);
        if (validator != null && !validator.isEmpty()) {
            // With If-Range, a server whose file no longer matches answers 200 with the whole
            // file, which the status check below rejects.
            connection.setRequestProperty("If-Range", validator);
        }
        try {
            int status = connection.getResponseCode();
            // Any status other than 206 fails only this part; the caller then falls back to a
            // plain download.
            if (status != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("Resource pack server rejected segmented download: HTTP " + status);
            }
            String responseRange = connection.getHeaderField("Content-Range");
            // The reply must start with exactly the requested bounds, such as "bytes
            // 1666667-3333333/5000001"; the total after the slash is not compared.
            if (responseRange == null || !responseRange.startsWith("bytes " + start + "-" + end + "/")) {
                throw new IOException("Resource pack server returned the wrong byte range");
            }

            long expectedBytes = end - start + 1L;
            long written = 0L;
            byte[] buffer = new byte[64 * 1024];
            try (InputStream input = connection.getInputStream();
                 RandomAccessFile output = new RandomAccessFile(destination, "rw")) {
                // Each part opens its own handle and seeks to its start, so parts write disjoint
                // regions of the pre-sized file.
                output.seek(start);
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException("Resource pack download was interrupted");
                    }
                    written += read;
                    // Stops a server that sends more than the requested range from spilling into
                    // the next part's region.
                    if (written > expectedBytes) {
                        throw new IOException("Resource pack range exceeded its expected size");
                    }
                    output.write(buffer, 0, read);
                    // The counter is shared by all parts, so the listener sees the combined total,
                    // and it may be called from several threads at once.
                    long currentTotal = downloadedBytes.addAndGet(read);
                    notifyDownloadProgress(progressListener, currentTotal, totalBytes);
                }
            }
            // A short body also fails the part, since the gap would otherwise leave zeros from
            // pre-sizing in the file.
            if (written != expectedBytes) {
                throw new IOException("Resource pack range was incomplete");
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void notifyDownloadProgress(DownloadProgressListener listener, long downloadedBytes,
            long totalBytes) {
        // A null listener simply disables progress reporting.
        if (listener != null) {
            listener.onProgress(downloadedBytes, totalBytes);
        }
    }

    private static long parseContentRangeTotal(String value) {
        if (value == null) {
            return -1L;
        }
        // Uses the text after the last slash, so "bytes 0-0/1234" gives 1234; no slash, a trailing
        // slash or a non-numeric total such as "*" gives -1.
        int slash = value.lastIndexOf('/');
        if (slash < 0 || slash >= value.length() - 1) {
            return -1L;
        }
        try {
            return Long.parseLong(value.substring(slash + 1).trim());
        } catch (NumberFormatException exception) {
            return -1L;
        }
    }

    /**
     * Writes id, name, address and port for each server, the same keys parseServers reads back;
     * servers must be non-null.
     */
    public static JSONArray serversToJson(List<ServerConfig> servers) throws JSONException {
        JSONArray array = new JSONArray();
        for (ServerConfig server : servers) {
            JSONObject item = new JSONObject();
            item.put("id", server.getId());
            item.put("name", server.getName());
            item.put("address", server.getAddress());
            item.put("port", server.getPort());
            array.put(item);
        }
        return array;
    }

    private HttpURLConnection open(String path, String method) throws IOException {
        // The base URL has its trailing slashes removed, so path must begin with "/" and carry any
        // query string itself.
        URL url = new URL(normalizeBaseUrl() + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestMethod(method);
        // Callers may override these defaults after open() returns, as the resource pack methods
        // do with timeouts.
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    private static void setAuthorization(HttpURLConnection connection, String apiToken) {
        // The token is trimmed before use; a null or blank token means no header at all.
        if (apiToken != null && !apiToken.trim().isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + apiToken.trim());
        }
    }

    private static UserAccount fromJson(JSONObject userObject) throws JSONException {
        if (userObject == null) {
            throw new JSONException("Missing user object");
        }
        // Absent fields default to id 0, empty strings and a server limit of 1; servers may arrive
        // as a JSON array or a string holding one.
        return new UserAccount(
            userObject.optInt("id", 0),
            userObject.optString("uuid", ""),
            userObject.optString("name", ""),
            parseServers(userObject.opt("servers")),
            userObject.optInt("serverLimit", 1),
            userObject.optString("discord", "")
        );
    }

    /**
     * Invalid input never throws: anything that is not an array or array text gives an empty list,
     * and bad entries are skipped.
     */
    private static List<ServerConfig> parseServers(Object rawServers) {
        ArrayList<ServerConfig> servers = new ArrayList<>();
        JSONArray array = null;
        if (rawServers instanceof JSONArray) {
            array = (JSONArray) rawServers;
        } else if (rawServers instanceof String && !((String) rawServers).trim().isEmpty()) {
            try {
                array = new JSONArray((String) rawServers);
            } catch (JSONException ignored) {
                array = null;
            }
        }

        if (array == null) {
            return servers;
        }

        for (int i = 0; i < array.length(); i++) {
            Object entry = array.opt(i);
            if (entry instanceof String) {
                ServerConfig server = parseServerString((String) entry);
                if (server != null) {
                    servers.add(server);
                }
            } else if (entry instanceof JSONObject) {
                JSONObject item = (JSONObject) entry;
                // An object without an id gets a random UUID, so the same entry receives a
                // different id on every parse.
                String id = item.optString("id", UUID.randomUUID().toString());
                String name = item.optString("name", "");
                String address = item.optString("address", "");
                // optInt also returns 19132 when the port is present but not numeric.
                int port = item.optInt("port", 19132);
                // Entries need a non-blank name and address and a port accepted by
                // ServerConfig.isValidPort; otherwise they are dropped.
                if (!name.trim().isEmpty() && !address.trim().isEmpty() && ServerConfig.isValidPort(port)) {
                    servers.add(new ServerConfig(id, name, address, port));
                }
            }
        }
        return servers;
    }

    private static ServerConfig parseServerString(String value) {
        String[] parts = value == null ? new String[0] : value.split(":");
        if (parts.length < 2) {
            return null;
        }

        String address = parts[0].trim();
        int port;
        try {
            // A non-numeric port rejects the whole entry rather than using a default.
            port = Integer.parseInt(parts[1].trim());
        } catch (NumberFormatException exception) {
            return null;
        }

        String name = parts.length >= 3 ? parts[2].trim() : address;
        if (address.isEmpty() || name.isEmpty() || !ServerConfig.isValidPort(port)) {
            return null;
        }
        // The id is a name-based UUID of the full original string, so the same string always maps
        // to the same id across parses.
        return new ServerConfig(UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8)).toString(), name, address, port);
    }

    private static String readError(HttpURLConnection connection) throws IOException {
        // getErrorStream gives null when the error reply has no body, which falls back to a
        // message with the status code.
        InputStream errorStream = connection.getErrorStream();
        String fallback = "Database API request failed: HTTP " + connection.getResponseCode();
        if (errorStream == null) {
            return fallback;
        }
        String value = readBody(errorStream).trim();
        if (value.isEmpty()) {
            return fallback;
        }
        try {
            // A JSON body with a non-blank "error" field yields just that message; any other text
            // is returned as it is.
            String message = new JSONObject(value).optString("error", "").trim();
            return message.isEmpty() ? value : message;
        } catch (JSONException exception) {
            return value;
        }
    }

    /**
     * Lines are joined without separators, which is harmless for JSON but drops newlines from
     * plain-text errors; the stream is closed afterwards.
     */
    private static String readBody(InputStream stream) throws IOException {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.toString();
    }

    private static void ensureConfigured() throws IOException {
        // Whether a base URL is set is decided by DatabaseConfig.isConfigured.
        if (!DatabaseConfig.isConfigured()) {
            throw new IOException("Database API URL is not configured");
        }
    }

    private static String normalizeBaseUrl() {
        String value = DatabaseConfig.API_BASE_URL.trim();
        // Removes every trailing slash, so a base ending in "//" loses both and joins cleanly with
        // a path that starts with "/".
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * Pairs the account from a consumed login session with the API token that later authorized
     * calls send as a bearer token.
     */
    public static final class AuthResult {
        private final UserAccount account;
        private final String apiToken;

        AuthResult(UserAccount account, String apiToken) {
            this.account = account;
            this.apiToken = apiToken;
        }

        public UserAccount getAccount() {
            return account;
        }

        public String getApiToken() {
            return apiToken;
        }
    }

    /**
     * Extends IOException so existing catch blocks still handle it, while exposing the status;
     * only the authorized calls, LAN session creation and friend bot status reads throw it.
     */
    public static final class HttpStatusException extends IOException {
        private final int statusCode;

        HttpStatusException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }

    /**
     * totalBytes may be -1 when the size is unknown; during segmented downloads calls come from
     * several part threads, and uploads report bytes sent.
     */
    public interface DownloadProgressListener {
        void onProgress(long downloadedBytes, long totalBytes);
    }

    /**
     * Result of a successful range probe; validator is an empty string when the server sent
     * neither ETag nor Last-Modified.
     */
    private static final class RangeInfo {
        final long totalBytes;
        final String validator;

        RangeInfo(long totalBytes, String validator) {
            this.totalBytes = totalBytes;
            this.validator = validator;
        }
    }

    /**
     * Unchecked wrapper that carries a part's IOException out of a Runnable; the caller treats it
     * as a failed part.
     */
    private static final class RangeDownloadException extends RuntimeException {
        RangeDownloadException(IOException cause) {
            super(cause);
        }
    }

    /**
     * Friend bot state as reported by the server; text is trimmed with null mapped to a default,
     * counts are clamped at zero, and expiresAt is kept exactly as received.
     */
    public static final class FriendBotStatus {
        private final boolean enabled;
        private final boolean active;
        private final String state;
        private final String botGamertag;
        private final String serverName;
        private final long expiresAt;
        private final int acceptedSessions;
        private final int transferPackets;

        FriendBotStatus(boolean enabled, boolean active, String state, String botGamertag, String serverName,
                long expiresAt, int acceptedSessions, int transferPackets) {
            this.enabled = enabled;
            this.active = active;
            this.state = state == null ? "idle" : state;
            this.botGamertag = botGamertag == null ? "" : botGamertag.trim();
            this.serverName = serverName == null ? "" : serverName.trim();
            this.expiresAt = expiresAt;
            this.acceptedSessions = Math.max(0, acceptedSessions);
            this.transferPackets = Math.max(0, transferPackets);
        }

        public boolean isEnabled() { return enabled; }
        public boolean isActive() { return active; }
        public String getState() { return state; }
        public String getBotGamertag() { return botGamertag; }
        public String getServerName() { return serverName; }
        public long getExpiresAt() { return expiresAt; }
        public int getAcceptedSessions() { return acceptedSessions; }
        public int getTransferPackets() { return transferPackets; }
    }

    /**
     * Every text field is trimmed with null mapped to empty; a blank name or version falls back to
     * the same defaults the listing parser uses.
     */
    public static final class ServerResourcePack {
        private final String id;
        private final String name;
        private final String version;
        private final String manifestJson;
        private final String downloadUrl;
        private final String contentKey;
        private final String subPackName;

        ServerResourcePack(String id, String name, String version, String manifestJson, String downloadUrl,
                String contentKey, String subPackName) {
            this.id = id == null ? "" : id.trim();
            this.name = name == null || name.trim().isEmpty() ? "Server Resource Pack" : name.trim();
            this.version = version == null || version.trim().isEmpty() ? "1.0.0" : version.trim();
            this.manifestJson = manifestJson == null ? "" : manifestJson.trim();
            this.downloadUrl = downloadUrl == null ? "" : downloadUrl.trim();
            this.contentKey = contentKey == null ? "" : contentKey.trim();
            this.subPackName = subPackName == null ? "" : subPackName.trim();
        }

        public String getId() { return id; }
        public String getName() { return name; }
        public String getVersion() { return version; }
        public String getManifestJson() { return manifestJson; }
        public String getDownloadUrl() { return downloadUrl; }
        public String getContentKey() { return contentKey; }
        public String getSubPackName() { return subPackName; }
    }

    /**
     * Version gate from the server: min is at least 1 and latest is never below min, so min 5 with
     * latest 3 yields latest 5.
     */
    public static final class AppVersion {
        private final int minVersionCode;
        private final int latestVersionCode;
        private final String updateUrl;

        AppVersion(int minVersionCode, int latestVersionCode, String updateUrl) {
            this.minVersionCode = Math.max(1, minVersionCode);
            this.latestVersionCode = Math.max(this.minVersionCode, latestVersionCode);
            this.updateUrl = updateUrl == null ? "" : updateUrl.trim();
        }

        public int getMinVersionCode() {
            return minVersionCode;
        }

        public int getLatestVersionCode() {
            return latestVersionCode;
        }

        public String getUpdateUrl() {
            return updateUrl;
        }

        /**
         * Only the minimum forces an update; being below latestVersionCode alone returns false, so
         * with min 5 a current version of 4 is true and 5 is false.
         */
        public boolean requiresUpdate(int currentVersionCode) {
            return currentVersionCode < minVersionCode;
        }
    }

    /**
     * Announcement banner settings; the icon falls back to "warning" when blank, while the color
     * falls back to its default only when null, so a blank color stays blank.
     */
    public static final class AppSettings {
        private final boolean announcementEnabled;
        private final String announcementText;
        private final String announcementIcon;
        private final String announcementColor;

        AppSettings(boolean announcementEnabled, String announcementText, String announcementIcon,
            String announcementColor) {
            // Text is normalised first because the enabled flag below depends on it.
            this.announcementText = announcementText == null ? "" : announcementText.trim();
            // An announcement flagged as enabled but with blank text is treated as disabled.
            this.announcementEnabled = announcementEnabled && !this.announcementText.isEmpty();
            this.announcementIcon = announcementIcon == null || announcementIcon.trim().isEmpty()
                ? "warning" : announcementIcon.trim();
            this.announcementColor = announcementColor == null ? "#E8B545" : announcementColor.trim();
        }

        public boolean isAnnouncementEnabled() {
            return announcementEnabled;
        }

        public String getAnnouncementText() {
            return announcementText;
        }

        public String getAnnouncementIcon() {
            return announcementIcon;
        }

        public String getAnnouncementColor() {
            return announcementColor;
        }
    }
}
