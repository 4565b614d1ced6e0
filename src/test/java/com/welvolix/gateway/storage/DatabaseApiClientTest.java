/*
 * Exercises DatabaseApiClient against a BackendServer started once for the class on a local port
 * and loaded from a JSON data file; the system property gateway.api.url is set to its address.
 * Tests cover version and settings, session sign-in and server saving, HTTP refusals with their
 * status and text, the friend bot, LAN sessions, and pack upload and download. Alex's sign-in
 * happens once, lazily, and its token is shared by several tests, so tests that change Alex's
 * servers or packs can affect one another.
 */
package com.welvolix.gateway.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvolix.gateway.backend.BackendServer;
import com.welvolix.gateway.model.ServerConfig;
import com.welvolix.gateway.model.UserAccount;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;

/** The backend calls of DatabaseApiClient, against the backend stand-in on 127.0.0.1. */
public class DatabaseApiClientTest {
    /**
     * Static, so the backend is up before any test runs; port 0 is passed and the real port read
     * back with getPort.
     */
    private static final BackendServer BACKEND = startBackend();
    private static final ServerConfig HUB = new ServerConfig("srv-hub", "Hub", "play.example", 19132);
    private static final ServerConfig TWO = new ServerConfig("srv-two", "Two", "two.example", 19140);

    private final DatabaseApiClient client = new DatabaseApiClient();

    private static BackendServer startBackend() {
        try {
            BackendServer backend = new BackendServer(0, "stubs/backend/backend-data.json");
            // Set in the static initializer, ahead of every client call made by the tests.
            System.setProperty("gateway.api.url", "http://127.0.0.1:" + backend.getPort() + "/");
            return backend;
        } catch (Exception exception) {
            // Static initializers cannot throw checked exceptions, so a start failure is rethrown
            // unchecked and the test class fails to load.
            throw new IllegalStateException(exception);
        }
    }

    private static final class Alex {
        /**
         * Computed the first time a test touches Alex, then reused, because a sign-in session can
         * be consumed only once.
         */
        static final DatabaseApiClient.AuthResult SIGN_IN = signIn("session-alex-1");
    }

    private static DatabaseApiClient.AuthResult signIn(String session) {
        try {
            return new DatabaseApiClient().consumeAuthSession(session);
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Passes only if call throws HttpStatusException with exactly this status code and message;
     * other exceptions propagate, and a normal return fails through fail.
     */
    private static void assertRefused(int status, String error, ThrowingCall call) throws Exception {
        try {
            call.run();
            fail("expected HTTP " + status);
        } catch (DatabaseApiClient.HttpStatusException exception) {
            assertEquals(status, exception.getStatusCode());
            assertEquals(error, exception.getMessage());
        }
    }

    private interface ThrowingCall {
        void run() throws Exception;
    }

    /**
     * Random bytes barely shrink under deflate, so noiseBytes roughly sets the zip's size; 5 *
     * 1024 * 1024 makes the large pack.
     */
    private static byte[] pack(String manifest, int noiseBytes) throws IOException {
        byte[] noise = new byte[noiseBytes];
        new Random(7).nextBytes(noise);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("pack/manifest.json"));
            zip.write(manifest.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("pack/noise.bin"));
            zip.write(noise);
        }
        return bytes.toByteArray();
    }

    private String uploadLan(ServerConfig server, byte[] pack) throws IOException {
        // Uploads as Alex with the fixed id pack-1, version 1.2.0 and sub-pack low, passing the
        // byte count with the stream and no progress listener.
        return client.uploadLanResourcePack(Alex.SIGN_IN.getApiToken(), server.getId(), "pack-1", "1.2.0", "Look",
                "key", "low", new ByteArrayInputStream(pack), pack.length, null);
    }

    @Test
    public void appVersionSettingsAndOpenedLog() throws Exception {
        DatabaseApiClient.AppVersion version = client.getAppVersion();
        assertEquals(3, version.getMinVersionCode());
        assertEquals(5, version.getLatestVersionCode());
        // With minimum version 3, code 2 needs an update and code 3 does not.
        assertTrue(version.requiresUpdate(2));
        assertFalse(version.requiresUpdate(3));
        DatabaseApiClient.AppSettings settings = client.getAppSettings();
        assertTrue(settings.isAnnouncementEnabled());
        assertEquals("Servers restart on Friday at 10:00", settings.getAnnouncementText());
        client.logAppOpened(new JSONObject().put("versionCode", 4));
        // A null payload must also be accepted without an error.
        client.logAppOpened(null);
    }

    @Test
    public void signInRefreshAndSaveServers() throws Exception {
        // Padding around the session id is tolerated, and the second consume below returns null
        // because a session is used once.
        DatabaseApiClient.AuthResult result = client.consumeAuthSession(" session-alex-2 ");
        assertEquals("Alex", result.getAccount().getName());
        assertEquals(2, result.getAccount().getServerLimit());
        assertFalse(AccountStore.isApiTokenExpired(result.getApiToken()));
        assertNull(client.consumeAuthSession("session-alex-2"));
        assertNull(client.consumeAuthSession("no-such-session"));

        UserAccount saved = client.saveServers(result.getAccount(), result.getApiToken(), Arrays.asList(HUB, TWO));
        assertEquals(2, saved.getServers().size());
        UserAccount refreshed = client.refreshAccount(1, result.getApiToken());
        // get(1) is TWO, the second server saved just above.
        assertEquals("two.example", refreshed.getServers().get(1).getAddress());
        assertTrue(refreshed.hasDiscord());
    }

    @Test
    public void refusalsCarryStatusAndErrorText() throws Exception {
        String alex = Alex.SIGN_IN.getApiToken();
        UserAccount account = Alex.SIGN_IN.getAccount();
        // Three servers against Alex's limit of two are refused with 403.
        assertRefused(403, "Your account allows at most 2 servers",
                () -> client.saveServers(account, alex, Arrays.asList(HUB, TWO, new ServerConfig("x", "X", "x.example", 1))));
        assertRefused(401, "A valid API token is required", () -> client.refreshAccount(1, "forged.token"));
        assertRefused(401, "A valid API token is required", () -> client.refreshAccount(1, ""));
        String sam = signIn("session-sam-1").getApiToken();
        assertRefused(403, "The API token belongs to another user", () -> client.refreshAccount(1, sam));
        // Sam's token with Alex's server HUB gives 404.
        assertRefused(404, "The server is not in this account",
                () -> client.activateFriendBot(sam, HUB, false));
    }

    @Test
    public void friendBotNeedsAServerAndItsPack() throws Exception {
        String token = Alex.SIGN_IN.getApiToken();
        DatabaseApiClient.FriendBotStatus idle = client.getFriendBotStatus(token);
        assertFalse(idle.isActive());
        assertEquals("WelvolixBot", idle.getBotGamertag());
        assertRefused(409, "Upload a resource pack for this server first", () -> client.activateFriendBot(token, HUB, true));
        try {
            client.uploadFriendBotResourcePack(token, HUB.getId(), "p", "1", "n", "", "",
                    new ByteArrayInputStream(new byte[0]), 0, null);
            fail("an empty pack is refused");
        } catch (IOException expected) {
            assertEquals("Selected resource pack is empty", expected.getMessage());
        }
        byte[] pack = pack("{\"header\":{\"name\":\"Bot\"}}", 10);
        long[] progress = new long[1];
        // The last progress call must report done equal to the full pack length.
        client.uploadFriendBotResourcePack(token, HUB.getId(), "p", "1", "n", "", "",
                new ByteArrayInputStream(pack), pack.length, (done, total) -> progress[0] = done);
        assertEquals(pack.length, progress[0]);

        DatabaseApiClient.FriendBotStatus active = client.activateFriendBot(token, HUB, true);
        assertTrue(active.isActive());
        assertEquals("Hub", active.getServerName());
        assertTrue(active.getExpiresAt() > System.currentTimeMillis());
        assertTrue(client.getFriendBotStatus(token).isActive());
        assertFalse(client.deactivateFriendBot(token).isActive());
    }

    @Test
    public void lanSessionAndPackUpload() throws Exception {
        String session = client.createLanSessionToken();
        assertFalse(session.equals(client.createLanSessionToken()));
        client.deactivateLan(Alex.SIGN_IN.getApiToken(), session);
        // A second deactivation of the same session gives 404, so the first one removed it.
        assertRefused(404, "Unknown LAN session", () -> client.deactivateLan(Alex.SIGN_IN.getApiToken(), session));

        byte[] pack = pack("{\"header\":{\"name\":\"Lan\"}}", 100);
        String cdnUrl = uploadLan(HUB, pack);
        // The returned URL is the base URL without its trailing slash, followed by /packs/.
        assertTrue(cdnUrl.startsWith(DatabaseConfig.API_BASE_URL.replaceAll("/$", "") + "/packs/"));
        ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
        client.downloadServerResourcePack(new DatabaseApiClient.ServerResourcePack("p", "n", "1", "{}", cdnUrl, "", ""),
                downloaded);
        assertArrayEquals(pack, downloaded.toByteArray());
        assertRefused(404, "The server is not in this account", () -> uploadLan(new ServerConfig("nope", "N", "n", 1), pack));
    }

    @Test
    public void serverPacksAreListedAndDownloadedInRangesWhenLarge() throws Exception {
        client.saveServers(Alex.SIGN_IN.getAccount(), Alex.SIGN_IN.getApiToken(), Arrays.asList(HUB, TWO));
        byte[] large = pack("{\"header\":{\"uuid\":\"u-1\"}}", 5 * 1024 * 1024);
        uploadLan(TWO, large);
        // The lookup matches address and port: empty id and name and a capitalised host still find
        // TWO's pack, while port 19141 finds none.
        List<DatabaseApiClient.ServerResourcePack> packs =
                client.getServerResourcePacks(new ServerConfig("", "", "TWO.example", 19140), true);
        assertEquals(1, packs.size());
        DatabaseApiClient.ServerResourcePack pack = packs.get(0);
        assertEquals("pack-1", pack.getId());
        assertEquals("low", pack.getSubPackName());
        assertEquals("u-1", new JSONObject(pack.getManifestJson()).getJSONObject("header").getString("uuid"));
        assertTrue(client.getServerResourcePacks(new ServerConfig("", "", "two.example", 19141)).isEmpty());
        // Called with no request in progress; it must not throw.
        client.cancelResourcePackRequest();

        File destination = File.createTempFile("pack", ".mcpack");
        // Records every thread that reports progress, to tell a ranged download from a
        // single-threaded one.
        Set<Thread> threads = ConcurrentHashMap.newKeySet();
        long[] last = new long[2];
        DatabaseApiClient.DownloadProgressListener listener = (done, total) -> {
            threads.add(Thread.currentThread());
            last[0] = done;
            last[1] = total;
        };
        client.downloadServerResourcePack(pack, destination, listener);
        assertArrayEquals(large, Files.readAllBytes(destination.toPath()));
        // For the 5 MiB pack, progress comes from some thread besides the caller, showing the
        // ranged path was taken.
        assertFalse(threads.equals(Collections.singleton(Thread.currentThread())));
        assertEquals(large.length, last[1]);

        byte[] small = pack("{\"header\":{\"uuid\":\"u-2\"}}", 1000);
        // Replacing TWO's pack and reusing the same ServerResourcePack shows the download follows
        // its URL to the new content.
        uploadLan(TWO, small);
        threads.clear();
        client.downloadServerResourcePack(pack, destination, listener);
        assertArrayEquals(small, Files.readAllBytes(destination.toPath()));
        // A small pack is fetched entirely on the calling thread.
        assertEquals(Collections.singleton(Thread.currentThread()), threads);
        // last[0] equals the total only after the final report.
        assertEquals(small.length, last[0]);
        destination.delete();
    }
}
