/*
 * Tests the watch sweep that WatchJob runs, against a ChainNode on a free port, with plans passed
 * in through the bridge's setPlan. A first sweep only records each coin's balance as last. Later
 * sweeps announce each rise and let last follow a fall. Settled transactions are announced once
 * and kept in done; pending ones older than a day are dropped. The file also covers falling back
 * to a coin's second URL and plans that are off or have no texts. Without the notification grant,
 * sweeps still move the cursors but post nothing.
 */
package app.fentatro.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import chain.ChainNode;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {

    /**
     * Both coins on Ethereum use this as the owner; USDC is the token contract, so its balance key
     * is USDC:ETH.
     */
    private static final String ETH = "0x00000000000000000000000000000000000000aa";
    private static final String USDC = "0x00000000000000000000000000000000000000cc";
    /**
     * Age limit for a pending transaction: one at now - DAY - 1 is dropped.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(Watch.PREFS, Context.MODE_PRIVATE);
    private ChainNode node;
    private MainActivity.Bridge bridge;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port, so each test gets its own node.
        node = new ChainNode(0);
        bridge = Host.bridge(Robolectric.setupActivity(MainActivity.class));
    }

    @After
    public void stop() {
        node.close();
    }

    private JSONObject coin(String id, String kind, String address, String token, int decimals, String symbol, String net)
            throws Exception {
        // A native coin gets token as JSONObject.NULL, so the key is present with a null value.
        return new JSONObject().put("id", id).put("kind", kind).put("urls", new JSONArray().put(node.url()))
                .put("address", address).put("token", token == null ? JSONObject.NULL : token)
                .put("decimals", decimals).put("symbol", symbol).put("net", net);
    }

    private JSONObject tx(String kind, String hash, String label, long at) throws Exception {
        return new JSONObject().put("kind", kind).put("urls", new JSONArray().put(node.url()))
                .put("hash", hash).put("label", label).put("at", at);
    }

    private static JSONObject plan(JSONObject... items) throws Exception {
        JSONArray coins = new JSONArray(), txs = new JSONArray();
        // An item with a hash is a transaction, and any other item is a coin.
        for (JSONObject i : items) (i.has("hash") ? txs : coins).put(i);
        // {a}, {s} and {n} become amount, symbol and net: 0.5 ETH on Ethereum renders as 0.5 ETH
        // on Ethereum.
        return new JSONObject().put("on", true).put("coins", coins).put("txs", txs).put("texts", new JSONObject()
                .put("inTitle", "Received").put("inBody", "{a} {s} on {n}")
                .put("okTitle", "Confirmed").put("failTitle", "Failed"));
    }

    private JSONObject stored() throws Exception {
        return new JSONObject(prefs.getString(Watch.KEY, null));
    }

    private List<String> posted() {
        List<String> out = new ArrayList<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            out.add(n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        return out;
    }

    private void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
    }

    @Test
    public void sweepBaselinesThenAnnouncesEachRiseAndFollowsAFall() throws Exception {
        grant();
        node.balance(ETH, 1_000_000_000_000_000_000L);
        node.balance(USDC + ":" + ETH, 5_000_000);
        node.balance("SoLaddr1", 1_000_000_000);
        node.balance("bc1qaddr", 100_000);
        bridge.setPlan(plan(coin("eth", "evm", ETH, null, 18, "ETH", "Ethereum"),
                coin("usdc", "evm", ETH, USDC, 6, "USDC", "Ethereum"),
                coin("sol", "sol", "SoLaddr1", null, 9, "SOL", "Solana"),
                coin("btc", "btc", "bc1qaddr", null, 8, "BTC", "Bitcoin")).toString());
        Host.runJob(app);
        assertEquals(List.of(), posted());
        // The first sweep posts nothing and stores base units as a decimal string; index 1 is the
        // usdc coin.
        assertEquals("5000000", stored().getJSONArray("coins").getJSONObject(1).getString("last"));

        node.balance(ETH, 1_500_000_000_000_000_000L);
        node.balance(USDC + ":" + ETH, 7_500_000);
        node.balance("SoLaddr1", 2_500_000_000L);
        node.balance("bc1qaddr", 150_000);
        Host.runJob(app);
        List<String> posted = posted();
        posted.sort(null);
        // Rises divided by 10^decimals: ETH 5e17/1e18 = 0.5, USDC 2.5e6/1e6 = 2.5, SOL 1.5e9/1e9 =
        // 1.5, BTC 50000/1e8 = 0.0005. Sorted first, so posting order doesn't matter.
        assertEquals(List.of("Received: 0.0005 BTC on Bitcoin", "Received: 0.5 ETH on Ethereum",
                "Received: 1.5 SOL on Solana", "Received: 2.5 USDC on Ethereum"), posted);

        node.balance(ETH, 200);
        Host.runJob(app);
        assertEquals(4, posted().size());
        // The fall to 200 wei posts nothing, but last moves down to 200, so a later rise counts
        // from there.
        assertEquals("200", stored().getJSONArray("coins").getJSONObject(0).getString("last"));
    }

    @Test
    public void settledTransactionsAreAnnouncedOnceAndStalePendingOnesDropped() throws Exception {
        grant();
        long now = System.currentTimeMillis();
        node.settle("0xt1", "ok");
        node.settle("0xt2", "failed");
        node.settle("sig3", "failed");
        // 0xt5 and 0xt6 stay unsettled, so the node reports them as pending.
        node.settle("tx4", "ok");
        JSONObject t1 = tx("evm", "0xt1", "Sent 1 ETH", now), pending = tx("evm", "0xt6", "Sent 6 ETH", now);
        bridge.setPlan(plan(t1, tx("evm", "0xt2", "Sent 2 ETH", now), tx("sol", "sig3", "Sent 3 SOL", now),
                tx("btc", "tx4", "Sent 4 BTC", now), tx("evm", "0xt5", "Sent 5 ETH", now - DAY - 1), pending).toString());
        Host.runJob(app);
        List<String> posted = posted();
        posted.sort(null);
        // ok gives okTitle and failed gives failTitle, each with the transaction's label as the
        // text.
        assertEquals(List.of("Confirmed: Sent 1 ETH", "Confirmed: Sent 4 BTC", "Failed: Sent 2 ETH", "Failed: Sent 3 SOL"), posted);
        assertEquals("[\"0xt1\",\"0xt2\",\"sig3\",\"tx4\"]", stored().getJSONArray("done").toString());
        // Only 0xt6 is left: the four settled ones moved to done, and 0xt5 was too old.
        assertEquals(1, stored().getJSONArray("txs").length());

        Host.runJob(app);
        // The new plan brings back t1, which is already done; only 0xt6 is kept.
        bridge.setPlan(plan(t1, pending).toString());
        assertEquals("0xt6", stored().getJSONArray("txs").getJSONObject(0).getString("hash"));
        assertEquals(1, stored().getJSONArray("txs").length());
        Host.runJob(app);
        // Still four notifications: t1 was not announced again and 0xt6 is still pending.
        assertEquals(4, posted().size());
    }

    @Test
    public void aFailingNodeFallsBackAndAnInertPlanChangesNothing() throws Exception {
        ChainNode dead = new ChainNode(0);
        dead.failing = true;
        node.balance(ETH, 42);
        JSONObject coin = coin("eth", "evm", ETH, null, 18, "ETH", "Ethereum");
        // The failing node comes first, so the 42 must have come from the second URL.
        coin.put("urls", new JSONArray().put(dead.url()).put(node.url()));
        bridge.setPlan(plan(coin).toString());
        Host.runJob(app);
        dead.close();
        assertEquals("42", stored().getJSONArray("coins").getJSONObject(0).getString("last"));

        // One plan is off; the other has texts removed (put with null drops the key) and a last of
        // 1 that a real sweep would replace with 42.
        for (JSONObject inert : new JSONObject[] {plan(coin).put("on", false), plan(coin.put("last", "1")).put("texts", null)}) {
            // Written straight to the preferences; the job that the earlier setPlan scheduled is
            // still pending, so runJob can start it.
            prefs.edit().putString(Watch.KEY, inert.toString()).commit();
            Host.runJob(app);
            assertEquals(inert.toString(), prefs.getString(Watch.KEY, null));
        }
    }

    @Test
    public void withoutTheGrantCursorsMoveSilentlyAndATappedNotificationOpensTheApp() throws Exception {
        node.balance(ETH, 1);
        // With 0 decimals amounts are whole base units.
        bridge.setPlan(plan(coin("eth", "evm", ETH, null, 0, "ETH", "Ethereum")).toString());
        Host.runJob(app);
        node.balance(ETH, 2);
        Host.runJob(app);
        assertEquals(List.of(), posted());
        // No grant yet: nothing is posted, but last still moves from 1 to 2.
        assertEquals("2", stored().getJSONArray("coins").getJSONObject(0).getString("last"));

        grant();
        node.balance(ETH, 5);
        Host.runJob(app);
        // Counted from the silent 2, the rise to 5 is 3, not 4.
        assertEquals(List.of("Received: 3 ETH on Ethereum"), posted());
        // Sending the content intent must start MainActivity.
        shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0).contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }
}
