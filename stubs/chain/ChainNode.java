/*
 * Stand-in for the chain nodes that a watch plan names (EVM and Solana JSON-RPC, a Bitcoin REST
 * API), which can't be had here. One HTTPS server on a port of this machine (https://localhost:PORT,
 * with the test host's key store) answers exactly the calls that Watch makes, from state that the
 * caller sets and may change between sweeps: balances in base units per address, or per
 * "token:address" for an ERC-20 coin, and settled transactions per hash ("ok" or "failed"; a hash
 * that is absent is pending). Told to fail, it answers HTTP 500 to everything.
 */
package chain;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import updates.UpdateServer;

public final class ChainNode implements Closeable {

    private final Map<String, BigInteger> balances = new ConcurrentHashMap<>();
    private final Map<String, String> settled = new ConcurrentHashMap<>();
    private final HttpsServer server;
    public volatile boolean failing;

    /** Listens on the given port of this machine; 0 takes any free one. */
    public ChainNode(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(UpdateServer.tls()));
        server.createContext("/", this::serve);
        server.start();
    }

    public String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public void balance(String key, long baseUnits) {
        balances.put(key.toLowerCase(), BigInteger.valueOf(baseUnits));
    }

    public void settle(String hash, String outcome) {
        settled.put(hash, outcome);
    }

    /** Replaces the state with {"balances": {key: "base units"}, "txs": {hash: "ok" | "failed"}}. */
    public void load(JSONObject state) throws Exception {
        balances.clear();
        settled.clear();
        JSONObject b = state.optJSONObject("balances"), t = state.optJSONObject("txs");
        for (Iterator<String> k = b == null ? null : b.keys(); k != null && k.hasNext(); ) {
            String key = k.next();
            balances.put(key.toLowerCase(), new BigInteger(b.getString(key)));
        }
        for (Iterator<String> k = t == null ? null : t.keys(); k != null && k.hasNext(); ) {
            String key = k.next();
            settled.put(key, t.getString(key));
        }
    }

    private BigInteger of(String key) {
        return balances.getOrDefault(key.toLowerCase(), BigInteger.ZERO);
    }

    private void serve(HttpExchange ex) throws IOException {
        String body;
        try {
            body = failing ? null
                    : "POST".equals(ex.getRequestMethod()) ? rpc(new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))
                    : rest(ex.getRequestURI().getPath());
        } catch (Exception e) {
            body = null;
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(body == null ? 500 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String rpc(JSONObject req) throws Exception {
        JSONArray params = req.getJSONArray("params");
        Object result;
        switch (req.getString("method")) {
            case "eth_getBalance":
                result = "0x" + of(params.getString(0)).toString(16);
                break;
            case "eth_call": {
                JSONObject call = params.getJSONObject(0);
                String data = call.getString("data");
                // eth_call ignores the function selector and block tag and takes the owner from
                // the last 40 hex digits of data, answering every call like balanceOf; a real node
                // runs the contract's code.
                String owner = "0x" + data.substring(data.length() - 40);
                result = String.format("0x%064x", of(call.getString("to") + ":" + owner));
                break;
            }
            case "eth_getTransactionReceipt": {
                String outcome = settled.get(params.getString(0));
                result = outcome == null ? JSONObject.NULL
                        : new JSONObject().put("status", "ok".equals(outcome) ? "0x1" : "0x0");
                break;
            }
            case "getBalance":
                // The slot is fixed at 1 here, where a real Solana node reports its current slot.
                result = new JSONObject().put("context", new JSONObject().put("slot", 1))
                        .put("value", of(params.getString(0)));
                break;
            case "getSignatureStatuses": {
                JSONArray value = new JSONArray();
                JSONArray sigs = params.getJSONArray(0);
                for (int i = 0; i < sigs.length(); i++) {
                    String outcome = settled.get(sigs.getString(i));
                    value.put(outcome == null ? JSONObject.NULL : new JSONObject()
                            .put("err", "ok".equals(outcome) ? JSONObject.NULL : new JSONObject().put("InstructionError", 0))
                            .put("confirmationStatus", "finalized"));
                }
                result = new JSONObject().put("context", new JSONObject().put("slot", 1)).put("value", value);
                break;
            }
            default:
                return new JSONObject().put("jsonrpc", "2.0").put("id", req.opt("id"))
                        .put("error", new JSONObject().put("code", -32601)).toString();
        }
        return new JSONObject().put("jsonrpc", "2.0").put("id", req.opt("id")).put("result", result).toString();
    }

    private String rest(String path) throws Exception {
        String[] p = path.split("/");
        if (p.length == 3 && "address".equals(p[1]))
            return new JSONObject()
                    .put("chain_stats", new JSONObject().put("funded_txo_sum", of(p[2])).put("spent_txo_sum", 0))
                    .put("mempool_stats", new JSONObject().put("funded_txo_sum", 0).put("spent_txo_sum", 0)).toString();
        if (p.length == 4 && "tx".equals(p[1]) && "status".equals(p[3]))
            return new JSONObject().put("confirmed", settled.containsKey(p[2])).toString();
        return null;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
