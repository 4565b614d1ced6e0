package com.welvolix.gateway.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.welvolix.gateway.model.ResourcePackConfig;
import com.welvolix.gateway.model.ServerConfig;
import com.welvolix.gateway.model.UserAccount;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static ServerConfig server(String id) {
        return new ServerConfig(id, "Server " + id, id + ".example", 19132);
    }

    @Test
    public void serverStoreKeepsServersAndSelection() {
        ServerStore store = new ServerStore(context);
        store.save(server("a"));
        store.save(server("b"));
        assertEquals("a", store.getSelectedId());
        store.save(new ServerConfig("a", "Renamed", "a.example", 19133));
        assertEquals("Renamed", store.getServers().get(0).getName());
        assertEquals(2, store.getServers().size());

        store.delete("a");
        assertEquals("b", store.getSelectedServer().getId());
        store.delete("b");
        assertNull(store.getSelectedId());

        store.replaceAll(Arrays.asList(server("c"), server("d")));
        assertEquals("c", store.getSelectedId());
        store.setSelectedId("d");
        store.replaceAll(Arrays.asList(server("e"), server("d")));
        assertEquals("d", store.getSelectedId());
        store.replaceAll(Collections.emptyList());
        assertNull(store.getSelectedId());

        assertFalse(store.hasSeenOnboarding());
        store.setSeenOnboarding(true);
        assertTrue(new ServerStore(context).hasSeenOnboarding());
    }

    @Test
    public void serverStoreSkipsInvalidEntries() {
        context.getSharedPreferences("welvolix_servers", Context.MODE_PRIVATE).edit().putString("servers",
                "[{\"id\":\"x\",\"name\":\"X\",\"address\":\"x.example\",\"port\":70000},"
                        + "{\"name\":\"Y\",\"address\":\"y.example\"},"
                        + "{\"id\":\"z\",\"name\":\"Z\",\"address\":\"z.example\"}]").commit();
        List<ServerConfig> servers = new ServerStore(context).getServers();
        assertEquals(1, servers.size());
        assertEquals(19132, servers.get(0).getPort());
    }

    @Test
    public void accountStoreKeepsAccountAndToken() {
        AccountStore store = new AccountStore(context);
        UserAccount account = new UserAccount(7, "uuid", " Name ", Collections.singletonList(server("a")), 0, "none");
        store.saveAccount(account, " token ");
        store.saveAccount(store.getAccount().withServers(Arrays.asList(server("a"), server("b"))));
        UserAccount stored = store.getAccount();
        assertEquals("Name", stored.getName());
        assertEquals(1, stored.getServerLimit());
        assertEquals(2, stored.getServers().size());
        assertFalse(stored.hasDiscord());
        assertEquals("token", store.getApiToken());

        store.saveAccount(null);
        assertNull(store.getAccount());
        assertEquals("", store.getApiToken());
    }

    @Test
    public void accountStoreDropsUnreadableAccountButKeepsToken() {
        context.getSharedPreferences("welvolix_account", Context.MODE_PRIVATE).edit()
                .putString("account", "{broken").putString("api_token", "t").commit();
        AccountStore store = new AccountStore(context);
        assertNull(store.getAccount());
        assertFalse(context.getSharedPreferences("welvolix_account", Context.MODE_PRIVATE).contains("account"));
        assertEquals("t", store.getApiToken());
    }

    private static String token(String payload) {
        return Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".signature";
    }

    @Test
    public void apiTokenExpiryRule() {
        assertFalse(AccountStore.isApiTokenExpired(token("{\"exp\":" + (System.currentTimeMillis() + 60_000) + "}")));
        assertTrue(AccountStore.isApiTokenExpired(token("{\"exp\":" + (System.currentTimeMillis() - 1) + "}")));
        assertTrue(AccountStore.isApiTokenExpired(token("{\"sub\":1}")));
        assertTrue(AccountStore.isApiTokenExpired(token("not json")));
        assertTrue(AccountStore.isApiTokenExpired("nodot"));
        assertTrue(AccountStore.isApiTokenExpired(" "));
    }

    @Test
    public void historyIsNewestFirstAndStampsTheActiveEntry() {
        ConnectionHistoryStore history = new ConnectionHistoryStore(context);
        history.stop();
        assertTrue(history.getEntries().isEmpty());
        history.start(server("a"));
        history.stop();
        history.start(server("b"));
        List<ConnectionHistoryStore.Entry> entries = history.getEntries();
        assertEquals("Server b", entries.get(0).serverName);
        assertEquals(0L, entries.get(0).stoppedAt);
        assertTrue(entries.get(1).stoppedAt >= entries.get(1).startedAt);
        history.stop();
        assertTrue(history.getEntries().get(0).stoppedAt > 0L);
    }

    @Test
    public void historyKeepsAtMostOneHundredEntries() {
        ConnectionHistoryStore history = new ConnectionHistoryStore(context);
        for (int i = 0; i < 101; i++) {
            history.start(new ServerConfig("id", "S" + i, "host", 1 + i));
        }
        List<ConnectionHistoryStore.Entry> entries = history.getEntries();
        assertEquals(100, entries.size());
        assertEquals("S100", entries.get(0).serverName);
        assertEquals("S1", entries.get(99).serverName);
    }

    private static ResourcePackConfig pack(String name, boolean serverPack, boolean enabled) {
        return new ResourcePackConfig("file:///packs/" + name, name, UUID.randomUUID(), null, "", "", "",
                serverPack, enabled);
    }

    @Test
    public void resourcePackStackOperations() {
        ResourcePackStore store = new ResourcePackStore(context);
        store.add(pack("a", false, true));
        store.add(pack("b", false, true));
        store.add(pack("c", false, true));
        store.move(0, 2);
        store.move(0, 5);
        store.remove(9);
        store.remove(1);
        store.selectSubpack(0, " low ");
        List<ResourcePackConfig> packs = store.getPacks();
        assertEquals(2, packs.size());
        assertEquals("b", packs.get(0).getName());
        assertEquals("low", packs.get(0).getSubPackName());
        assertEquals("1.0.0", packs.get(0).getVersion());
        assertEquals("c", packs.get(1).getName());

        assertFalse(store.isPackLayoutCurrent());
        store.saveStack(packs, packs.get(1));
        assertEquals("c", store.getSelected().getName());
        assertTrue(store.isPackLayoutCurrent());
    }

    @Test
    public void selectedPackFallsBackOnlyBeforeTheActiveStateIsKnown() {
        ResourcePackStore store = new ResourcePackStore(context);
        store.add(pack("plain", false, true));
        store.add(pack("disabled", false, false));
        store.add(pack("server", true, true));
        assertEquals("plain", store.getSelected().getName());

        store.saveActive(store.getPacks().get(0));
        assertEquals("server", store.getSelected().getName());
        store.clearActive();
        assertNull(store.getSelected());
        store.add(pack("new", false, true));
        assertNull(store.getSelected());

        store.clear();
        store.add(pack("again", false, true));
        assertEquals("again", store.getSelected().getName());
    }

    @Test
    public void preparedServerFreshness() {
        ResourcePackStore store = new ResourcePackStore(context);
        store.markPreparedServer(" Play.Example:19132 ");
        assertEquals("play.example:19132", store.getPreparedServerKey());
        assertTrue(store.isPreparedServerFresh("PLAY.example:19132", 60_000L));
        assertFalse(store.isPreparedServerFresh("other:19132", 60_000L));
        assertFalse(store.isPreparedServerFresh("play.example:19132", 0L));

        context.getSharedPreferences("welvolix_resource_pack", Context.MODE_PRIVATE).edit()
                .putLong("prepared_server_at", System.currentTimeMillis() + 60_000L).commit();
        assertFalse(store.isPreparedServerFresh("play.example:19132", 600_000L));

        store.markPreparedServer("play.example:19132");
        store.add(pack("a", false, true));
        assertFalse(store.isPreparedServerFresh("play.example:19132", 60_000L));
        store.markPreparedServer("play.example:19132");
        store.markPreparedServer(" ");
        assertEquals("", store.getPreparedServerKey());
    }
}
