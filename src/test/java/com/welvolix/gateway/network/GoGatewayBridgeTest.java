package com.welvolix.gateway.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.welvolix.gateway.model.ResourcePackConfig;
import com.welvolix.gateway.model.ServerConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoGatewayBridgeTest {
    /**
     * The started message the English bridge must report word for word before a test may go on.
     */
    private static final String STARTED = "Connection started. Please stay on this screen until the server opens.";
    /**
     * Expected started message when the bridge is built with the Arabic flag set; either text
     * counts as running.
     */
    private static final String STARTED_ARABIC = "\u0628\u062f\u0627 \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u064a\u0631\u062c\u0649 \u0627\u0644\u0628\u0642\u0627\u0621 \u0639\u0644\u0649 \u0647\u0630\u0647 \u0627\u0644\u0634\u0627\u0634\u0629 \u0644\u062d\u064a\u0646 \u062f\u062e\u0648\u0644 \u0627\u0644\u0633\u064a\u0631\u0641\u0631";
    private static final ServerConfig SERVER = new ServerConfig("s1", "Play", "play.example", 19132);

    private final Context context = RuntimeEnvironment.getApplication();

    /** Serves files of the cache folder as content://packs/NAME. */
    public static final class PackProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Statuses is guarded by the Recorder's monitor, which is why tests read it inside
     * synchronized blocks; error is volatile so the test thread sees it.
     */
    private static final class Recorder implements GoGatewayBridge.Listener {
        final List<GatewayStatus> statuses = new ArrayList<>();
        /**
         * Both latches start at one, so the first fatal error or started message opens them, and
         * later calls change nothing but error.
         */
        final CountDownLatch fatal = new CountDownLatch(1);
        final CountDownLatch running = new CountDownLatch(1);
        volatile String error;

        @Override public synchronized void onStatus(GatewayStatus status) {
            statuses.add(status);
            if (status.getMessage().equals(STARTED) || status.getMessage().equals(STARTED_ARABIC)) {
                running.countDown();
            }
        }

        @Override public void onFatalError(String message) {
            error = message;
            fatal.countDown();
        }

        /**
         * Copies under the lock, so the caller gets a snapshot while the bridge keeps reporting.
         */
        synchronized List<String> messages() {
            List<String> messages = new ArrayList<>();
            for (GatewayStatus status : statuses) {
                messages.add(status.getMessage());
            }
            return messages;
        }
    }

    /**
     * Arguments alternate entry name and UTF-8 text, e.g. zip("a", "x", "b", "y") writes entries a
     * and b; an odd count throws ArrayIndexOutOfBoundsException on the missing text.
     */
    private static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String read(ZipFile zip, String name) throws IOException {
        // A missing entry makes getEntry return null and getInputStream throw, so the test fails
        // instead of comparing against empty text.
        try (InputStream input = zip.getInputStream(zip.getEntry(name))) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Keeps the bridge in holder[0] so the test can stop it; a second call in the same test
     * replaces that reference.
     */
    private Recorder start(ResourcePackConfig pack, boolean arabic, GoGatewayBridge[] holder) {
        Recorder recorder = new Recorder();
        holder[0] = new GoGatewayBridge(context, SERVER, pack, null, "raknet", arabic, recorder);
        holder[0].start();
        return recorder;
    }

    @Test
    public void bridgeReportsTranslatedStatusUntilStopped() throws Exception {
        GoGatewayBridge[] bridge = new GoGatewayBridge[1];
        Recorder english = start(null, false, bridge);
        assertTrue(english.running.await(10, TimeUnit.SECONDS));
        GatewayStatus status;
        // Read under the Recorder's lock because the bridge may still be adding statuses.
        synchronized (english) {
            status = english.statuses.get(english.statuses.size() - 1);
        }
        assertEquals("Play", status.getServerName());
        assertEquals("Hidden", status.getRemoteEndpoint());
        assertTrue(status.isRunning());
        assertEquals("Starting LAN gateway", english.messages().get(0));
        bridge[0].stop();
        // Counts taken one second apart must match, so any status reported after stop has had time
        // to settle fails the test.
        Thread.sleep(1000);
        int seen = english.messages().size();
        Thread.sleep(1000);
        assertEquals(seen, english.messages().size());
        assertNull(english.error);

        // The holder now points at the Arabic bridge, which only has to reach the Arabic started
        // message.
        Recorder arabic = start(null, true, bridge);
        assertTrue(arabic.running.await(10, TimeUnit.SECONDS));
        bridge[0].stop();
    }

    @Test
    public void contentPackIsCopiedWithProgressAndItsManifestReplaced() throws Exception {
        Robolectric.setupContentProvider(PackProvider.class, "packs");
        // 800,000 seeded lowercase characters make the copy long enough that the first status
        // shows progress below 100.
        String noise = new java.util.Random(1).ints(800_000, 'a', 'z' + 1)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
        // Only the root manifest.json may be replaced; sub/manifest.json must keep its text.
        byte[] original = zip("noise.txt", noise, "textures/a.png", "pixels", "manifest.json", "{\"old\":1}", "sub/manifest.json", "{\"sub\":1}");
        Files.write(new File(context.getCacheDir(), "selected.mcpack").toPath(), original);
        ResourcePackConfig pack = new ResourcePackConfig("content://packs/selected.mcpack", "Pack",
                UUID.randomUUID(), "1.0.0", "{\"new\":2}");

        GoGatewayBridge[] bridge = new GoGatewayBridge[1];
        Recorder recorder = start(pack, false, bridge);
        assertTrue(recorder.running.await(10, TimeUnit.SECONDS));
        bridge[0].stop();
        List<String> messages = recorder.messages();
        // indexOf gives -1 if the 100% message never came and 0 if it came first, so done > 0
        // requires an earlier progress message.
        int done = messages.indexOf("Preparing resource pack 100%");
        assertTrue(done > 0 && messages.get(0).startsWith("Preparing resource pack "));
        synchronized (recorder) {
            assertTrue(recorder.statuses.get(0).getProgress() < 100);
        }
        // The cache gets a byte-for-byte copy of the pack, plus a second file whose four entries
        // match the original except for the root manifest.
        assertArrayEquals(original, Files.readAllBytes(new File(context.getCacheDir(), "go-gateway-pack.mcpack").toPath()));
        try (ZipFile rewritten = new ZipFile(new File(context.getCacheDir(), "go-gateway-pack-manifest.mcpack"))) {
            assertEquals("{\"new\":2}", read(rewritten, "manifest.json"));
            assertEquals("{\"sub\":1}", read(rewritten, "sub/manifest.json"));
            assertEquals("pixels", read(rewritten, "textures/a.png"));
            assertEquals(noise, read(rewritten, "noise.txt"));
            assertEquals(4, rewritten.size());
        }
        assertNull(recorder.error);
    }

    @Test
    public void missingPackFailsTheStart() throws Exception {
        // The file URI points nowhere, so opening the pack fails and the start ends in the generic
        // fatal error.
        ResourcePackConfig pack = new ResourcePackConfig("file:///no/such/pack.mcpack", "Pack", null, null);
        Recorder recorder = start(pack, false, new GoGatewayBridge[1]);
        assertTrue(recorder.fatal.await(10, TimeUnit.SECONDS));
        assertEquals("Could not start the connection", recorder.error);
    }

    @Test
    public void manifestOverrideOfANonZipFailsWithTheNativeError() throws Exception {
        File notZip = new File(context.getCacheDir(), "not-a-zip.mcpack");
        try (FileOutputStream output = new FileOutputStream(notZip)) {
            output.write("plain text".getBytes(StandardCharsets.UTF_8));
        }
        // A readable file that is plain text with a manifest override; the expected error names
        // the zip problem rather than the generic start failure.
        ResourcePackConfig pack = new ResourcePackConfig(Uri.fromFile(notZip).toString(), "Pack", null, null, "{}");
        Recorder recorder = start(pack, false, new GoGatewayBridge[1]);
        assertTrue(recorder.fatal.await(10, TimeUnit.SECONDS));
        assertEquals("The resource pack is not a zip", recorder.error);
    }
}
