package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the sync server that BackgroundServices' apiURL names, which cannot be had here. It
 * takes POSTs whose form field "querys" holds "exec procedure arguments" and answers {"msg":[...]}
 * computed from the tables of a JSON data file; the rows sent to it are kept in memory. Run alone:
 * java syncserver.SyncServer PORT DATA_FILE.
 */
public class SyncServer {

    private static final Pattern EXEC = Pattern.compile("(?s)exec\\s+(\\w+)\\s*(.*)");
    private static final Pattern ELEMENT = Pattern.compile("<(\\w+)((?:\\s+\\w+='[^']*')+)\\s*/>");
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)='([^']*)'");
    private static final String[] BALANCE_FIELDS = {"nAcID", "nCurBal", "Totalcredit", "Penalty", "lastvrdttm"};

    private final HttpServer server;
    private final JSONObject tables;
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();

    public SyncServer(int port, File data) throws IOException, JSONException {
        tables = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        SyncServer server = new SyncServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("Sync server stand-in on " + server.url());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/executequeryIndian";
    }

    /** The rows received so far in elements of this tag (DDS, Custxml, Acxml). */
    public synchronized List<Map<String, String>> received(String tag) {
        return new ArrayList<>(received.getOrDefault(tag, new ArrayList<>()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = null;
        for (String pair : body.split("&")) {
            if (pair.startsWith("querys=")) {
                query = URLDecoder.decode(pair.substring(7), "UTF-8");
            }
        }
        int status = 200;
        String answer;
        try {
            answer = new JSONObject().put("msg", execute(query)).toString();
        } catch (IllegalArgumentException | JSONException e) {
            status = 400;
            answer = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    JSONArray execute(String query) throws JSONException {
        Matcher exec = EXEC.matcher(query == null ? "" : query.trim());
        if (!exec.matches()) {
            throw new IllegalArgumentException("not a procedure call: " + query);
        }
        List<String> args = arguments(exec.group(2));
        switch (exec.group(1)) {
            case "App_SyncSchemeMaster":
                return rows("SchemeMaster", row -> row.getLong("nSchID") > number(args, 0));
            case "App_SyncCodeMAster":
                return rows("CodeMaster", row -> row.getLong("nSerialNo") > number(args, 0));
            case "App_SyncCustomerMaster":
                return rows("CustomerMaster", row -> row.getLong("nBranchId") == number(args, 1)
                        && row.getLong("nCustId") > number(args, 2));
            case "App_SyncAccountMaster1":
                return accounts(args, 51, 100);
            case "App_SyncAccountMaster2":
                return balances(accounts(args, 51, 100));
            case "App_SyncAccountMaster3":
                return accounts(args, 101, 200);
            case "App_SyncAccountMaster4":
                return balances(accounts(args, 101, 200));
            case "App_InsertDDSScroll_new1":
            case "App_InsertProvisionAccount":
                for (int i = 0; i < args.size() - 1; i++) {
                    store(args.get(i));
                }
                return new JSONArray().put(new JSONObject().put("msg", "1"));
            default:
                throw new IllegalArgumentException("unknown procedure " + exec.group(1));
        }
    }

    private JSONArray accounts(List<String> args, int fromType, int toType) throws JSONException {
        String after = args.size() > 2 ? args.get(2) : null;
        return rows("AccountMaster", row -> {
            int type = row.getInt("EntType");
            return row.getLong("nColAgentID") == number(args, 0) && row.getLong("nBranchID") == number(args, 1)
                    && type >= fromType && type <= toType && type != 70
                    && (after == null || row.getString("lastvrdttm").compareTo(after) > 0);
        });
    }

    private static JSONArray balances(JSONArray accounts) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject balance = new JSONObject();
            for (String field : BALANCE_FIELDS) {
                balance.put(field, accounts.getJSONObject(i).get(field));
            }
            out.put(balance);
        }
        return out;
    }

    private interface RowTest {
        boolean accepts(JSONObject row) throws JSONException;
    }

    private JSONArray rows(String table, RowTest test) throws JSONException {
        JSONArray all = tables.getJSONArray(table);
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (test.accepts(all.getJSONObject(i))) {
                out.put(all.getJSONObject(i));
            }
        }
        return out;
    }

    private synchronized void store(String xml) {
        Matcher element = ELEMENT.matcher(xml);
        while (element.find()) {
            Map<String, String> row = new HashMap<>();
            Matcher attribute = ATTRIBUTE.matcher(element.group(2));
            while (attribute.find()) {
                row.put(attribute.group(1), attribute.group(2).replace("&apos;", "'").replace("&quot;", "\"")
                        .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
            }
            received.computeIfAbsent(element.group(1), tag -> new ArrayList<>()).add(row);
        }
    }

    private static long number(List<String> args, int index) {
        if (index >= args.size()) {
            throw new IllegalArgumentException("argument " + (index + 1) + " missing");
        }
        return Long.parseLong(args.get(index).trim());
    }

    /** Splits comma-separated arguments; a quoted one is an SQL string literal with '' for '. */
    static List<String> arguments(String text) {
        List<String> args = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'' && quoted && i + 1 < text.length() && text.charAt(i + 1) == '\'') {
                current.append('\'');
                i++;
            } else if (c == '\'') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                args.add(current.toString().trim());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        if (current.length() > 0 || !args.isEmpty()) {
            args.add(current.toString().trim());
        }
        return args;
    }
}
