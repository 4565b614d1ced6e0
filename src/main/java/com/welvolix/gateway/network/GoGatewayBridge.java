/*
 * Runs a native gateway job for one server on a background thread and reports its state to a
 * Listener. start() spawns a worker that prepares the resource pack file, copying it into the
 * cache and optionally rewriting its manifest, builds a JSON config, starts the native job and
 * then polls its status every 400 ms, turning each poll into a GatewayStatus. stop() clears the
 * running flag, releases the native handle and interrupts the worker; the flag and nativeLock
 * together keep a handle from being used after it is released. Errors end the worker with
 * onFatalError, which is only reported while still running.
 */
package com.welvolix.gateway.network;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.util.Log;

import com.welvolix.gateway.model.ResourcePackConfig;
import com.welvolix.gateway.model.ServerConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class GoGatewayBridge {
    private static final String TAG = "WelvolixGoGateway";
    private static final long STATUS_INTERVAL_MS = 400L;

    static {
        // The native methods below only resolve once this library is loaded; if it cannot be
        // loaded, the first use of this class throws an error.
        System.loadLibrary("barabbridge");
    }

    private final Context appContext;
    private final ServerConfig server;
    private final ResourcePackConfig resourcePack;
    private final String resourcePackCdnUrl;
    private final String protocolMode;
    private final boolean arabic;
    private final Listener listener;
    /**
     * Blocks a second start or stop, and the worker checks it between steps so that a stop during
     * pack preparation ends the work early.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final Object nativeLock = new Object();
    /**
     * Native job handle, 0 when there is none; it is written under nativeLock and volatile so that
     * pollStatus's unlocked loop check sees stop() clearing it.
     */
    private volatile long handle;
    private Thread worker;

    public GoGatewayBridge(
            Context context,
            ServerConfig server,
            ResourcePackConfig resourcePack,
            String resourcePackCdnUrl,
            String protocolMode,
            boolean arabic,
            Listener listener
    ) {
        // The application context serves the files directory, the cache directory and the content
        // resolver for the lifetime of the worker, independent of whichever Context was passed in.
        this.appContext = context.getApplicationContext();
        this.server = server;
        this.resourcePack = resourcePack;
        this.resourcePackCdnUrl = resourcePackCdnUrl == null ? "" : resourcePackCdnUrl.trim();
        this.protocolMode = normalizeProtocolMode(protocolMode);
        this.arabic = arabic;
        this.listener = listener;
    }

    public void start() {
        // A second start while running returns at once; after stop() the flag is false again, so a
        // later start spawns a fresh worker.
        if (!running.compareAndSet(false, true)) {
            return;
        }
        worker = new Thread(this::run, "welvolix-go-gateway");
        worker.start();
    }

    public void stop() {
        // Calling stop before start, or twice, returns without touching the handle or the worker.
        if (!running.getAndSet(false)) {
            return;
        }
        // The handle is cleared and released under nativeLock, so pollStatus sees handle != current
        // before it asks for a status, and no other path releases the same handle twice.
        synchronized (nativeLock) {
            long current = handle;
            handle = 0L;
            if (current != 0L) {
                nativeRelease(current);
            }
        }
        // The interrupt wakes pollStatus from its sleep, and it then returns without reporting an
        // error.
        if (worker != null) {
            worker.interrupt();
        }
    }

    private void run() {
        try {
            // The pack is prepared before anything native starts, and this can take a while; a
            // stop in the meantime is caught by the check that follows, so no native job is
            // started.
            String packPath = resourcePack == null
                    ? ""
                    : preparePack(resourcePack);
            if (!running.get()) {
                return;
            }

            // Pack fields are empty strings when no pack is configured; the identity file path
            // points into the app's files directory rather than the cache.
            JSONObject config = new JSONObject()
                    .put("name", server.getName())
                    .put("address", server.getAddress())
                    .put("port", server.getPort())
                    .put("protocolMode", protocolMode)
                    .put("resourcePackPath", packPath)
                    .put("resourcePackContentKey", resourcePack == null ? "" : resourcePack.getContentKey())
                    .put("resourcePackId", resourcePack == null ? "" : resourcePack.getPackId().toString())
                    .put("resourcePackVersion", resourcePack == null ? "" : resourcePack.getVersion())
                    .put("resourcePackSubpack", resourcePack == null ? "" : resourcePack.getSubPackName())
                    .put("resourcePackCDNURL", resourcePackCdnUrl)
                    .put("identityPath", new File(appContext.getFilesDir(), "nethernet-identity.pem").getAbsolutePath());

            // A zero handle means the native job did not start, and is reported as a fatal error.
            long started = nativeStart(config.toString().getBytes(StandardCharsets.UTF_8));
            if (started == 0L) {
                fail("Could not start the connection");
                return;
            }
            // Publishing the handle and re-checking running under the same lock covers a stop()
            // that ran after nativeStart returned but before the handle was stored: that stop
            // found 0 and released nothing, so the worker releases the handle here itself.
            synchronized (nativeLock) {
                handle = started;
                if (!running.get()) {
                    handle = 0L;
                    nativeRelease(started);
                    return;
                }
            }
            pollStatus(started);
        } catch (IOException | JSONException | RuntimeException exception) {
            Log.e(TAG, "Go gateway failed", exception);
            fail(exception.getMessage() == null ? "Connection failed" : exception.getMessage());
        }
    }

    private static String normalizeProtocolMode(String protocolMode) {
        // Only "both" and "raknet" pass through unchanged; null, any other value, or a different
        // letter case becomes "nethernet".
        if ("both".equals(protocolMode) || "raknet".equals(protocolMode)) {
            return protocolMode;
        }
        return "nethernet";
    }

    private void pollStatus(long current) throws JSONException {
        // Becomes true once any poll reports running, which changes how a later not-running status
        // is judged.
        boolean startedNativeJob = false;
        while (running.get() && handle == current) {
            byte[] raw;
            synchronized (nativeLock) {
                // stop() may have released the handle since the loop check.
                if (handle != current) {
                    return;
                }
                raw = nativeStatus(current);
            }
            JSONObject status = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            boolean nativeRunning = status.optBoolean("running");
            String nativeMessage = status.optString("message");
            // A not-running status is fatal unless the job has never run yet and is still
            // reporting "Starting LAN gateway"; e.g. a first poll with running=false and that
            // message keeps polling, while running=false after an earlier running=true always
            // fails.
            if (!nativeRunning && (startedNativeJob || !"Starting LAN gateway".equals(nativeMessage))) {
                fail(translate(nativeMessage, -1));
                return;
            }
            startedNativeJob |= nativeRunning;
            // The progress value only affects the "Sending resource pack" messages.
            String translatedMessage = translate(nativeMessage, status.optInt("resourcePackProgress", -1));
            // The endpoint is always reported as "Hidden", and progress is only passed on while
            // the pack is being sent; at any other time it is -1, so hasProgress is false.
            listener.onStatus(new GatewayStatus(
                    true,
                    status.optBoolean("remoteReachable"),
                    translatedMessage,
                    server.getName(),
                    "Hidden",
                    status.optString("localIp"),
                    status.optInt("clientCount"),
                    status.optLong("acceptedSessions"),
                    status.optLong("transferPackets"),
                    status.optString("lastConsole"),
                    isSendingPack(nativeMessage)
                            ? status.optInt("resourcePackProgress", -1)
                            : -1
            ));
            // This sleep sets the 400 ms polling rate and is also where stop()'s interrupt lands.
            try {
                Thread.sleep(STATUS_INTERVAL_MS);
            } catch (InterruptedException exception) {
                return;
            }
        }
    }

    /**
     * Reporting only while running keeps errors caused by stop() tearing down the job from
     * reaching the listener.
     */
    private void fail(String message) {
        if (running.get()) {
            listener.onFatalError(message);
        }
    }

    /**
     * A file: URI with a path is read in place, and any other URI, such as content:, is copied
     * into a fixed cache file that each run overwrites. With a manifest override, the native side
     * writes a rewritten copy to a second cache file and answers with JSON that carries "ok" and,
     * on failure, "error".
     */
    private String preparePack(ResourcePackConfig config) throws IOException {
        Uri uri = Uri.parse(config.getUri());
        File source;
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            source = new File(uri.getPath());
        } else {
            source = new File(appContext.getCacheDir(), "go-gateway-pack.mcpack");
            copyWithProgress(uri, source);
        }

        // With no manifest override, the original or copied pack is used as is.
        if (config.getManifestJson().isEmpty()) {
            return source.getAbsolutePath();
        }
        File rewritten = new File(appContext.getCacheDir(), "go-gateway-pack-manifest.mcpack");
        try {
            byte[] result = nativeReplaceManifest(
                    source.getAbsolutePath().getBytes(StandardCharsets.UTF_8),
                    config.getManifestJson().getBytes(StandardCharsets.UTF_8),
                    rewritten.getAbsolutePath().getBytes(StandardCharsets.UTF_8)
            );
            // A failure reply without an "error" field gets a default message, and unparsable JSON
            // also becomes an IOException, so run() treats both the same way.
            JSONObject status = new JSONObject(new String(result, StandardCharsets.UTF_8));
            if (!status.optBoolean("ok")) {
                throw new IOException(status.optString("error", "Could not apply the server pack identity"));
            }
        } catch (JSONException exception) {
            throw new IOException("Could not apply the server pack identity", exception);
        }
        return rewritten.getAbsolutePath();
    }

    private void copyWithProgress(Uri uri, File destination) throws IOException {
        long total = -1L;
        // The length comes from a separate descriptor lookup; a missing descriptor or an unknown
        // length, which is negative, leaves total unusable, and the copy then runs without a
        // percentage.
        try (AssetFileDescriptor descriptor = appContext.getContentResolver().openAssetFileDescriptor(uri, "r")) {
            if (descriptor != null) {
                total = descriptor.getLength();
            }
        } catch (IOException | RuntimeException ignored) {
            // The length is optional; without it progress is reported as unknown.
        }

        try (InputStream input = appContext.getContentResolver().openInputStream(uri);
             OutputStream output = new FileOutputStream(destination, false)) {
            if (input == null) {
                throw new IOException("Could not open selected resource pack");
            }
            // Copies in 256 KiB chunks.
            byte[] buffer = new byte[1 << 18];
            int read;
            long copied = 0L;
            int lastProgress = -1;
            while ((read = input.read(buffer)) != -1) {
                // A stop mid-copy returns early, and run() then sees running as false and returns
                // before starting anything native.
                if (!running.get()) {
                    return;
                }
                output.write(buffer, 0, read);
                copied += read;
                // For example, with total 1,000,000 and copied 262,144 the result is 26; the
                // multiply happens in long, so large packs do not overflow, and the result is
                // capped at 100.
                int progress = total > 0L
                        ? (int) Math.min(100L, copied * 100L / total)
                        : -1;
                // lastProgress starts at -1, so when the length is unknown (progress always -1) no
                // preparing status is sent; with a known length, at most one status is sent per
                // distinct percent.
                if (progress != lastProgress) {
                    lastProgress = progress;
                    // The percent shown is clamped to at least 0, and the message is in one of two
                    // languages depending on the arabic flag.
                    String message = arabic
                            ? "\u062c\u0627\u0631\u064a \u062a\u062c\u0647\u064a\u0632 \u0627\u0644\u0631\u064a\u0633\u0648\u0631\u0633 \u0628\u0627\u0643 " + Math.max(0, progress) + "%"
                            : "Preparing resource pack " + Math.max(0, progress) + "%";
                    // The preparing status reports the bridge as running but unreachable, with
                    // zero clients and counters, and carries the copy progress.
                    listener.onStatus(new GatewayStatus(true, false, message, server.getName(), "Hidden", "", 0,
                            0L, 0L, "", progress));
                }
            }
        }
    }

    /**
     * This is a prefix match, because the native message carries the progress after that text.
     */
    private static boolean isSendingPack(String message) {
        return message.startsWith("Sending resource pack");
    }

    /**
     * Pack-sending messages are matched by prefix: the Arabic variant replaces them with localized
     * text plus the percent (negative shown as 0%), while English keeps the native text. In
     * English, only the broadcasting message is rewritten; every other message passes through.
     */
    private String translate(String message, int progress) {
        if (message.startsWith("Sending resource pack")) {
            return arabic
                    ? "\u062c\u0627\u0631\u064a \u0625\u0631\u0633\u0627\u0644 \u0627\u0644\u0631\u064a\u0633\u0648\u0631\u0633 \u0628\u0627\u0643 \u0644\u0644\u0643\u0648\u0646\u0633\u0648\u0644 " + Math.max(0, progress) + "%"
                    : message;
        }
        if (!arabic) {
            if (message.startsWith("Broadcasting LAN transfer portal")) {
                return "Connection started. Please stay on this screen until the server opens.";
            }
            return message;
        }
        // The Arabic cases match whole messages rather than prefixes, and any unmatched native
        // text is returned unchanged.
        switch (message) {
            case "Starting LAN gateway":
                return "\u062c\u0627\u0631\u064a \u0628\u062f\u0621 \u0627\u0644\u0627\u062a\u0635\u0627\u0644";
            case "Broadcasting LAN transfer portal":
                return "\u0628\u062f\u0627 \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u064a\u0631\u062c\u0649 \u0627\u0644\u0628\u0642\u0627\u0621 \u0639\u0644\u0649 \u0647\u0630\u0647 \u0627\u0644\u0634\u0627\u0634\u0629 \u0644\u062d\u064a\u0646 \u062f\u062e\u0648\u0644 \u0627\u0644\u0633\u064a\u0631\u0641\u0631";
            case "Console connected. Preparing transfer":
                return "\u062a\u0645 \u0627\u062a\u0635\u0627\u0644 \u0627\u0644\u0643\u0648\u0646\u0633\u0648\u0644\u060c \u062c\u0627\u0631\u064a \u062a\u062c\u0647\u064a\u0632 \u0627\u0644\u0646\u0642\u0644";
            case "Resource pack sent. Waiting for the console":
                return "\u062a\u0645 \u0625\u0631\u0633\u0627\u0644 \u0627\u0644\u0631\u064a\u0633\u0648\u0631\u0633 \u0628\u0627\u0643\u060c \u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0644\u0643\u0648\u0646\u0633\u0648\u0644";
            case "Transfer sent to console":
                return "\u062a\u0645 \u0646\u0642\u0644 \u0627\u0644\u0643\u0648\u0646\u0633\u0648\u0644 \u0644\u0644\u0633\u064a\u0631\u0641\u0631";
            case "LAN port is busy. Close Minecraft on this device and start again":
                return "\u0645\u0646\u0641\u0630 LAN \u0645\u0634\u063a\u0648\u0644. \u0633\u0643\u0651\u0631 \u0645\u0627\u064a\u0646\u0643\u0631\u0627\u0641\u062a \u0641\u064a \u0647\u0630\u0627 \u0627\u0644\u062c\u0648\u0627\u0644 \u0648\u0634\u063a\u0651\u0644 \u0645\u0646 \u062c\u062f\u064a\u062f";
            case "A console on another Minecraft version was turned away":
                return "\u062f\u062e\u0644 \u062c\u0647\u0627\u0632 \u0639\u0644\u0649 \u0625\u0635\u062f\u0627\u0631 \u0645\u0627\u064a\u0646\u0643\u0631\u0627\u0641\u062a \u063a\u064a\u0631 26.60 \u0648\u062a\u0645 \u0631\u0641\u0636\u0647. \u0644\u0627\u0632\u0645 \u064a\u062d\u062f\u0651\u062b \u0645\u0627\u064a\u0646\u0643\u0631\u0627\u0641\u062a";
            default:
                return message;
        }
    }

    /**
     * Takes the UTF-8 config JSON and returns a job handle, or 0 on failure.
     */
    private static native long nativeStart(byte[] configJson);

    /**
     * Returns UTF-8 JSON read by pollStatus, including "running", "message", "remoteReachable",
     * "localIp", "clientCount", "acceptedSessions", "transferPackets", "lastConsole" and
     * "resourcePackProgress"; here it is only called under nativeLock with the current handle.
     */
    private static native byte[] nativeStatus(long handle);

    /**
     * All three arguments are UTF-8 bytes, and the reply is the JSON that preparePack checks for
     * "ok".
     */
    private static native byte[] nativeReplaceManifest(byte[] packPathUtf8, byte[] manifestJsonUtf8, byte[] outputPathUtf8);

    private static native void nativeStop(long handle);

    /**
     * Called here only under nativeLock, from stop() or from run() when a stop came before the
     * handle was published.
     */
    private static native void nativeRelease(long handle);

    /**
     * Both callbacks arrive on the worker thread: onStatus from the copy loop and from polling,
     * and onFatalError from fail().
     */
    public interface Listener {
        void onStatus(GatewayStatus status);
        void onFatalError(String error);
    }
}
