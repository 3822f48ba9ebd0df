/*
 * Keeps an opt-in JSON plan in private SharedPreferences and checks it on a schedule. setPlan
 * stores or clears the plan and arms or cancels a persisted 15-minute job, and ensure re-arms that
 * job only while a plan exists. Each job run calls run, which snapshots the plan and reads
 * balances and transaction statuses through rpc or rest over http. It then merges its results back
 * under LOCK, and only after that posts the collected notifications through show. The "done" list
 * is the state that setPlan and run share: it is merged by set union and trimmed by tail so an
 * event is announced once.
 */
package app.fentatro.test;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// Background activity watcher.
//
// Opt-in: only runs while a plan is stored. The plan holds public addresses,
// last-seen balances, pending tx hashes and the notification strings. A
// periodic job reads the public balance and transaction status from the
// nodes listed in the plan and raises a local notification per event.
//
// The plan lives in native storage because the background job runs on its
// own; it is deleted the moment the watcher is switched off.
//
// No signing and no key material here: the only outputs are local
// notifications and the updated plan.
final class Watch {

    /**
     * Name of the preferences file; KEY is the single entry inside it, holding the whole plan as
     * one JSON string.
     */
    static final String PREFS = "madar-watch";
    static final String KEY = "plan";
    static final String CHANNEL = "madar-wallet";
    /**
     * The same id is used by schedule, getPendingJob and cancel, so all three address one job; the
     * cancel in setPlan reaches the job only because it uses this value.
     */
    static final int JOB_ID = 4801;

    // Drop confirmation plans after a day even if never reached.
    private static final long TX_MAX_AGE = 24L * 60 * 60 * 1000;
    // Size the "already notified" ring so a plan never grows without bound.
    private static final int DONE_MAX = 200;

    private Watch() {}

    // Guards the prefs file: setPlan and the job both do a read-then-write of
    // the same plan and must not interleave. Held only around the
    // SharedPreferences string work — never around the network.
    private static final Object LOCK = new Object();

    // Replace the plan. Keeps the "already notified" set across an overwrite
    // so a rebuilt plan does not announce the same event twice.
    // Passing null/blank, or a plan that is not "on", stands the watcher down.
    static void setPlan(Context ctx, String json) {
        // The whole read-merge-write, including the cancel, runs under LOCK, while schedule is
        // called after the block is released.
        synchronized (LOCK) {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JobScheduler js = ctx.getSystemService(JobScheduler.class);
            JSONObject root = null;
            try {
                // A null or empty string leaves root null and falls into the stand-down branch.
                if (json != null && !json.isEmpty()) root = new JSONObject(json);
            } catch (Exception e) {
                // Corrupt payload: treat it as "no watch", not a crash.
                root = null;
            }
            // optBoolean yields false when "on" is missing, so a plan is kept only if it
            // explicitly says on: true.
            if (root == null || !root.optBoolean("on")) {
                // apply updates the in-memory preferences at once, so a run that reads after this
                // sees null even before the disk write lands.
                prefs.edit().remove(KEY).apply();
                // Stand the watcher down: no further network traffic.
                if (js != null) js.cancel(JOB_ID);
                return;
            }
            try {
                String prev = prefs.getString(KEY, null);
                // Merging happens only when an earlier plan exists; a first plan is stored as
                // given, including its own done list.
                if (prev != null) {
                    JSONObject old = new JSONObject(prev);
                    // The LinkedHashSet drops duplicates and keeps first-seen order, with old
                    // entries first and new ones after, which is the order tail relies on when
                    // trimming.
                    Set<String> done = new LinkedHashSet<>();
                    addAll(done, old.optJSONArray("done"));
                    addAll(done, root.optJSONArray("done"));
                    // Don't re-arm a confirmation we already announced.
                    JSONArray txs = new JSONArray();
                    JSONArray src = root.optJSONArray("txs");
                    for (int i = 0; src != null && i < src.length(); i++) {
                        // For example, if old done holds hash A and the new txs list A and B, only
                        // B is kept, so A is neither watched nor announced again.
                        if (!done.contains(src.getJSONObject(i).optString("hash"))) {
                            txs.put(src.getJSONObject(i));
                        }
                    }
                    root.put("txs", txs);
                    root.put("done", tail(done));
                }
            } catch (Exception e) {
                // Can't read the previous plan: proceed with the fresh one.
            }
            // If the merge threw part-way, root is stored as it stood at that moment, possibly
            // without the merged done list.
            prefs.edit().putString(KEY, root.toString()).apply();
        }
        // schedule does nothing when the job is already pending, so repeated setPlan calls do not
        // restart the period.
        schedule(ctx);
    }

    // Re-arm the job, but only WITH a stored plan: a wallet that never opted
    // in can never grow a job.
    static void ensure(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A missing entry means the watcher was never armed or has been stood down, so nothing is
        // scheduled.
        if (prefs.getString(KEY, null) == null) return;
        schedule(ctx);
    }

    private static void schedule(Context ctx) {
        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        // Skipping a pending job keeps the existing periodic schedule instead of replacing it.
        if (js == null || js.getPendingJob(JOB_ID) != null) return;
        // Runs every 15 minutes once any network is up, and is persisted so the system keeps it
        // across reboots.
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(ctx, WatchJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15L * 60 * 1000)
                .setPersisted(true)
                .build();
        js.schedule(job);
    }

    // ---- the check --------------------------------------------------------

    // One pass over the plan: probe every watched coin, probe the pending
    // confirmations, raise one notification per event, and persist what we
    // learned. Called from the JobService on a worker thread.
    //
    // The slow part — talking to the nodes — runs with the lock RELEASED, so
    // setPlan() never waits on a background probe. We read the plan (1..),
    // probe against our own parsed copy (2..), then write the delta back in
    // (3..). A plan replaced mid-sweep loses only THIS sweep's cursors; the
    // "already notified" set is carried over.
    static void run(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        // (1) Snapshot.
        String snapshot = prefs.getString(KEY, null);
        // No plan means the watcher is off, and no network is touched.
        if (snapshot == null) return;
        // Notes are only collected here and posted after step 3; if the plan is cleared during the
        // sweep, the early return there drops them unposted.
        List<String[]> notes = new ArrayList<>();
        JSONObject root;
        try {
            root = new JSONObject(snapshot);
            if (!root.optBoolean("on")) return;
            // getJSONObject throws when texts is missing, and the outer catch then skips the whole
            // pass without writing.
            JSONObject texts = root.getJSONObject("texts");

            // (2) Probe, lock-free. Network failures are caught per probe:
            // one dead node costs one balance for this pass, not the whole run.
            JSONArray coins = root.getJSONArray("coins");
            for (int i = 0; i < coins.length(); i++) {
                JSONObject coin = coins.getJSONObject(i);
                BigInteger now;
                try {
                    // readCoin also throws for an unknown kind, so such a coin is skipped on every
                    // pass and its last is never set.
                    now = readCoin(coin);
                } catch (Exception e) {
                    // Keep the old cursor; try again next period.
                    continue;
                }
                // `last` is null until the first successful read: baseline without
                // notifying, so arming the watcher on a wallet with existing funds
                // does not fire a notification for existing balance.
                if (!coin.isNull("last")) {
                    try {
                        // last holds base units as decimal text; for example, last "1000" and now
                        // 1500 with decimals 3 give delta 500, shown by unitsText as "0.5".
                        BigInteger last = new BigInteger(coin.getString("last"));
                        if (now.compareTo(last) > 0) {
                            BigInteger delta = now.subtract(last);
                            String body = texts.optString("inBody")
                                    .replace("{a}", unitsText(delta, coin.optInt("decimals")))
                                    .replace("{s}", coin.optString("symbol"))
                                    .replace("{n}", coin.optString("net"));
                            // The first element, such as "in:<id>:1500", later becomes the
                            // notification id through hashCode, so each new balance value gets its
                            // own notification key.
                            notes.add(new String[] {
                                "in:" + coin.optString("id") + ":" + now,
                                texts.optString("inTitle"),
                                body
                            });
                        }
                        // A decrease just moves the cursor down.
                    } catch (Exception e) {
                    }
                }
                // Runs after any comparison, including a decrease or an unparsable last, so the
                // cursor always tracks the latest successful read.
                coin.put("last", now.toString());
            }

            Set<String> done = new LinkedHashSet<>();
            addAll(done, root.optJSONArray("done"));

            JSONArray txs = new JSONArray();
            JSONArray src = root.optJSONArray("txs");
            // A millisecond clock, separate from the per-coin BigInteger now in the loop above.
            long now = System.currentTimeMillis();
            for (int i = 0; src != null && i < src.length(); i++) {
                JSONObject tx = src.getJSONObject(i);
                String hash = tx.optString("hash");
                // Hashes that were already announced are dropped from txs outright.
                if (done.contains(hash)) continue;
                String status = null;
                try {
                    status = readTx(tx);
                } catch (Exception e) {
                    // A read failure is not a verdict; keep watching.
                }
                // readTx returns only "ok", "failed" or null, so every non-null status other than
                // "ok" picks failTitle.
                if (status != null) {
                    notes.add(new String[] {
                        "tx:" + hash,
                        texts.optString("ok".equals(status) ? "okTitle" : "failTitle"),
                        tx.optString("label")
                    });
                    done.add(hash);
                } else if (now - tx.optLong("at") < TX_MAX_AGE) {
                    txs.put(tx);
                }
                // Old and unconfirmed: drop it silently.
            }
            root.put("txs", txs);
            root.put("done", tail(done));
            // Records the time of this pass in milliseconds.
            root.put("at", now);
        } catch (Exception e) {
            // Malformed plan: skip this pass.
            return;
        }

        // (3) Write the delta back against whatever is there now. Never trust
        // our own whole-object write: it would clobber a freshly armed plan and
        // resurrect a disarmed one.
        synchronized (LOCK) {
            // Re-read under the lock, because setPlan may have written while the probes ran
            // unlocked.
            String current = prefs.getString(KEY, null);
            if (current == null) return; // disarmed mid-sweep: drop everything.
            // Exact string equality with the snapshot shows nothing was written in between, so the
            // whole probed copy can replace it.
            if (current.equals(snapshot)) {
                prefs.edit().putString(KEY, root.toString()).apply();
            } else {
                // The plan was replaced. Keep it as is; just carry our
                // "already shown" set across so the next sweep never re-notifies.
                try {
                    // Only done is merged into the replacement; its coins keep their own last
                    // values, so this sweep's balance cursors are discarded.
                    JSONObject fresh = new JSONObject(current);
                    Set<String> shown = new LinkedHashSet<>();
                    addAll(shown, fresh.optJSONArray("done"));
                    addAll(shown, root.optJSONArray("done"));
                    fresh.put("done", tail(shown));
                    prefs.edit().putString(KEY, fresh.toString()).apply();
                } catch (Exception e) {
                    // Unreadable current plan: leave the replacement to win.
                }
            }
        }

        // Posting happens outside the lock and after the plan write, so the cursors are already
        // saved.
        for (String[] note : notes) show(ctx, note[0], note[1], note[2]);
    }

    // ---- probes -----------------------------------------------------------

    // Current on-chain balance for one coin, base units, from one public read.
    private static BigInteger readCoin(JSONObject c) throws Exception {
        // optString returns empty for a missing kind, which matches no branch and ends in the
        // throw at the bottom.
        String kind = c.optString("kind");
        JSONArray urls = c.getJSONArray("urls");
        String address = c.getString("address");
        if ("evm".equals(kind)) {
            JSONArray params = new JSONArray();
            // A null or empty token asks for the native balance; otherwise the token contract is
            // queried.
            if (c.isNull("token") || c.optString("token").isEmpty()) {
                params.put(address).put("latest");
                return hex(rpc(urls, "eth_getBalance", params));
            }
            // ERC-20 balanceOf(address): selector 0x70a08231 + 32-byte arg.
            String data = "0x70a08231" + pad64(address.toLowerCase().replaceFirst("^0x", ""));
            params.put(new JSONObject().put("to", c.getString("token")).put("data", data))
                  .put("latest");
            return hex(rpc(urls, "eth_call", params));
        }
        if ("sol".equals(kind)) {
            Object r = rpc(urls, "getBalance", new JSONArray().put(address)
                    .put(new JSONObject().put("commitment", "confirmed")));
            // The cast throws if the result is not an object, and readCoin's caller treats that
            // like any failed read.
            return BigInteger.valueOf(((JSONObject) r).getLong("value"));
        }
        if ("btc".equals(kind)) {
            // Mempool-style REST: confirmed + pending is what "arrived" means.
            JSONObject info = new JSONObject(rest(urls, "/address/" + address));
            // A missing stats object counts as zero through sum.
            return sum(info.optJSONObject("chain_stats"))
                    .add(sum(info.optJSONObject("mempool_stats")));
        }
        throw new Exception("kind");
    }

    // "ok" / "failed" once a transaction has definitively settled, null while
    // it is still pending or the node has not seen it yet. A single read,
    // never a poll.
    private static String readTx(JSONObject tx) throws Exception {
        String kind = tx.optString("kind");
        JSONArray urls = tx.getJSONArray("urls");
        String hash = tx.getString("hash");
        if ("evm".equals(kind)) {
            Object r = rpc(urls, "eth_getTransactionReceipt", new JSONArray().put(hash));
            // rpc returns JSONObject.NULL for a JSON null result, which fails this instanceof
            // check.
            if (!(r instanceof JSONObject)) return null; // not mined, or not seen yet
            String status = ((JSONObject) r).optString("status");
            if ("0x1".equals(status)) return "ok";
            if ("0x0".equals(status)) return "failed";
            return null; // an unfamiliar value is not a verdict
        }
        if ("sol".equals(kind)) {
            Object r = rpc(urls, "getSignatureStatuses",
                    new JSONArray().put(new JSONArray().put(hash))
                            .put(new JSONObject().put("searchTransactionHistory", true)));
            JSONObject info = null;
            if (r instanceof JSONObject) {
                JSONArray v = ((JSONObject) r).optJSONArray("value");
                if (v != null && v.length() > 0) info = v.optJSONObject(0);
            }
            if (info == null) return null; // the node has not seen it yet
            // isNull is true both for a missing err and for an explicit null.
            if (!info.isNull("err")) return "failed"; // landed and errored
            String conf = info.optString("confirmationStatus");
            // Any other confirmation level, such as "processed", stays pending.
            if ("confirmed".equals(conf) || "finalized".equals(conf)) return "ok";
            return null;
        }
        if ("btc".equals(kind)) {
            JSONObject st = new JSONObject(rest(urls, "/tx/" + hash + "/status"));
            // This branch never reports failure; an unconfirmed transaction stays null until it
            // ages out in run.
            return st.optBoolean("confirmed") ? "ok" : null;
        }
        // An unknown kind never settles, so run keeps it until TX_MAX_AGE passes.
        return null;
    }

    // One JSON-RPC call across the plan's fallback nodes, first good answer
    // wins. A failing node, or one answering with a JSON-RPC error object,
    // moves on to the next; only the last failure is thrown.
    private static Object rpc(JSONArray urls, String method, JSONArray params) throws Exception {
        String body = new JSONObject().put("jsonrpc", "2.0").put("id", 1)
                .put("method", method).put("params", params).toString();
        Exception last = new Exception("no node");
        for (int i = 0; i < urls.length(); i++) {
            try {
                JSONObject resp = new JSONObject(http(urls.getString(i), body));
                // An explicit "error": null counts as success and falls through to the result.
                if (resp.has("error") && !resp.isNull("error")) {
                    last = new Exception("rpc");
                    continue;
                }
                // opt gives null when result is absent, and hex then rejects it because the text
                // "null" does not match.
                return resp.opt("result");
            } catch (Exception e) {
                last = e;
            }
        }
        // With an empty urls array no node is tried and "no node" is thrown.
        throw last;
    }

    // GET against the plan's REST bases, paths appended. Same fallback
    // contract as rpc().
    private static String rest(JSONArray urls, String path) throws Exception {
        Exception last = new Exception("no api");
        for (int i = 0; i < urls.length(); i++) {
            try {
                // The path is appended to the base as is, with no separator added.
                return http(urls.getString(i) + path, null);
            } catch (Exception e) {
                last = e;
            }
        }
        throw last;
    }

    // ---- http -------------------------------------------------------------

    private static String http(String url, String postBody) throws Exception {
        // Every request, whether from rpc or rest, passes this scheme check before any connection
        // is opened.
        if (!url.startsWith("https://")) throw new Exception("https only"); // MITM gate
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Each node gets at most 8 s to connect and 8 s per read, which bounds how long one dead
        // node stalls a sweep.
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        conn.setUseCaches(false);
        try {
            if (postBody != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                byte[] bytes = postBody.getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = conn.getOutputStream()) { os.write(bytes); }
            }
            int code = conn.getResponseCode();
            // A non-2xx status throws, so rpc or rest moves on to the next node.
            if (code / 100 != 2) throw new Exception("HTTP " + code);
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                int total = 0;
                while ((n = in.read(chunk)) > 0) {
                    total += n;
                    // 2 << 20 is 2,097,152 bytes, and the check runs before the chunk is buffered.
                    if (total > (2 << 20)) throw new Exception("too big");
                    buf.write(chunk, 0, n);
                }
                // The body is decoded as UTF-8 whatever the response headers say.
                return buf.toString("UTF-8");
            }
        } finally {
            // Runs on every path, including the throws above.
            conn.disconnect();
        }
    }

    // ---- parsing ----------------------------------------------------------

    // Node RPCs return quantities as 0x-prefixed hex strings.
    private static BigInteger hex(Object v) throws Exception {
        String s = String.valueOf(v);
        // Rejects anything without the 0x prefix; for example, "0x1a" passes and yields 26.
        if (!s.matches("^0x[0-9a-fA-F]*$")) throw new Exception("bad");
        if (s.length() == 2) return BigInteger.ZERO; // bare "0x"
        return new BigInteger(s.substring(2), 16);
    }

    private static String pad64(String hex) {
        StringBuilder sb = new StringBuilder();
        // Input of 64 or more digits is appended unchanged, neither padded nor cut.
        for (int i = hex.length(); i < 64; i++) sb.append('0');
        sb.append(hex);
        return sb.toString();
    }

    // Esplora-style "chain_stats": sums are JSON numbers in sats, which fit in
    // a double with room to spare (~90M BTC of headroom).
    private static BigInteger sum(JSONObject s) {
        if (s == null) return BigInteger.ZERO;
        // Missing fields count as 0; for example, funded 150000 and spent 50000 give 100000.
        double v = s.optDouble("funded_txo_sum", 0) - s.optDouble("spent_txo_sum", 0);
        return BigInteger.valueOf(Math.round(v));
    }

    // Decimal text in whole units with the fraction truncated to 6 places:
    // a notification is not an accounting statement.
    static String unitsText(BigInteger base, int decimals) {
        // Example: base 1234567 with decimals 6 gives 1.234567, and 1500000000 with decimals 9
        // gives 1.5.
        BigDecimal v = new BigDecimal(base).movePointLeft(decimals);
        v = v.setScale(6, RoundingMode.DOWN).stripTrailingZeros();
        // Example: base 5 with decimals 18 truncates to zero at 6 places, so it is shown in full
        // as 0.000000000000000005.
        if (v.signum() == 0 && base.signum() != 0) { // dust below 6 places: show it in full
            v = new BigDecimal(base).movePointLeft(decimals).stripTrailingZeros();
        }
        // Guarantees a plain "0" for a zero base, with no scale or exponent left over.
        if (v.signum() == 0) return "0";
        // toPlainString avoids the exponent form that stripTrailingZeros can produce.
        return v.toPlainString();
    }

    private static void addAll(Set<String> set, JSONArray arr) {
        // A null array adds nothing, and a non-string entry is added in its string form.
        for (int i = 0; arr != null && i < arr.length(); i++) set.add(arr.optString(i));
    }

    // Keep only the newest DONE_MAX entries (insertion order is chronological).
    private static JSONArray tail(Set<String> set) {
        List<String> all = new ArrayList<>(set);
        JSONArray kept = new JSONArray();
        // Example: with 250 entries the loop starts at 50 and keeps entries 50 to 249.
        for (int i = Math.max(0, all.size() - DONE_MAX); i < all.size(); i++) kept.put(all.get(i));
        return kept;
    }

    // ---- notification -----------------------------------------------------

    private static void show(Context ctx, String id, String title, String body) {
        // From API 33 posting needs the runtime POST_NOTIFICATIONS grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ctx.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                        != PackageManager.PERMISSION_GRANTED) {
            // No notification permission: nothing to post.
            return;
        }
        // Channels exist from API 26; this one is created on the first post and reused afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Madar Wallet",
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        // Request code 0 and an identical intent make every notification share one PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes it in place.
        PendingIntent tap = PendingIntent.getActivity(ctx, 0,
                new Intent(ctx, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The lock screen shows only the generic app-name public version; the
        // real title/body, with amounts, only appear in the posted one.
        NotificationCompat.Builder pub = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_madar)
                .setContentTitle("Madar Wallet");
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_madar)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(tap)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(pub.build());
        try {
            // Posting again with the same event key replaces that notification rather than adding
            // a new one.
            NotificationManagerCompat.from(ctx).notify(id.hashCode(), b.build());
        } catch (SecurityException ignored) {
            // Revoked between the check and the post: same outcome as denied.
        }
    }
}
