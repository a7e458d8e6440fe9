package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the company's back-end servers (login service, "terminal", "bountiful", "apigo",
 * "data", "payroll", ...), which can't be had here. The project's own small back end: it keeps
 * documents in named collections, seeded from the JSON arrays in stubs/seed/ (one file a
 * collection, made-up data), stores what the app posts, and computes each answer from what it
 * holds. It listens on a free port of 127.0.0.1 and sets the system property "server", through
 * which VolleySingleton sends every request here.
 *
 * Request forms (moduleumum/dataserver): ".../MenaraAPI/Token/nik|password" logs in;
 * ".../MenaraAPI/collection/nik|kunci" (or any path ending so) lists the user's documents of that collection,
 * ".../nik|kunci|NEW-DATA" stores the posted form as a new one, ".../nik|kunci|id" updates one.
 * Any other URL is answered by the route named by its last path segment.
 */
public class Backend {

    /** One request: its path, the form and query parameters, and the user it signs in as. */
    public static class Call {
        public String path;
        public Map<String, String> params = new LinkedHashMap<>();
        /** For the MenaraAPI forms: nik, kunci and, when given, NEW-DATA or the document's id. */
        public String[] auth;
        public JSONObject user;
    }

    public interface Route {
        JSONObject answer(Call call) throws Exception;
    }

    private final Map<String, List<JSONObject>> collections = new HashMap<>();
    private final Map<String, Route> routes = new HashMap<>();
    private ServerSocket socket;

    /** Starts a back end with the seed data on a free port and points the app at it. */
    public static Backend start() throws IOException, JSONException {
        Backend backend = new Backend();
        backend.seed(new File("stubs/seed"));
        backend.listen();
        System.setProperty("server", "http://127.0.0.1:" + backend.socket.getLocalPort());
        return backend;
    }

    private Backend() {
        route("getDataGeneral", this::getDataGeneral);
        route("GetStockOutlet", this::getStockOutlet);
        route("getOutlets", call -> ok(outletsOf(call.params.get("nik"), call.params.get("jab"))));
        route("outlet_spg", call -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject outlet : outletsOf(call.params.get("nik"), call.params.get("jab"))) {
                rows.addAll(findAll("outlet_spg", "kodeoutletsSPG", outlet.getString("kodeOUTLETS")));
            }
            return ok(rows);
        });
        route("getProducts", call -> ok(collection("products")));
        route("stockopname", call -> call.auth.length > 2 && call.auth[2].equals("NEW-DATA")
                ? ok(stockopname(call.user, form(call))) : standard("stockopname", call, form(call)));
        StockRoutes.register(this);
        AbsenRoutes.register(this);
        PayslipPurchaseRoutes.register(this);
        ReceiptRoutes.register(this);
        TacRoutes.register(this);
        SalesRoutes.register(this);
    }

    /**
     * Stores a stock-opname row (a sale, a receipt or a no-sales report) as the terminal server keeps
     * them: the posted fields, stamped with the SPG, the day and the stock columns the app reads
     * back. A sale or a receipt moves the outlet's stock.
     */
    public synchronized JSONObject stockopname(JSONObject user, JSONObject doc) throws JSONException {
        if (!doc.has("kodespg")) doc.put("kodespg", user.getJSONObject("profile").getString("niplama"));
        if (doc.optString("tanggal").isEmpty()) doc.put("tanggal", now("yyyyMMdd"));
        double in = doc.optDouble("penerimaan", 0);
        double out = doc.optDouble("penjualan", 0);
        String outlet = doc.optString("kodeoutlet");
        String product = doc.optString("kodeproduct");
        String exdate = doc.optString("exdate2");
        doc.put("aktifYN", 1).put("createdBy", user.getString("nik")).put("periode", doc.getString("tanggal"))
                .put("kode_outlet", outlet).put("nama_outlet", doc.optString("namaoutlet"))
                .put("kode_produk", product).put("nama_produk", doc.optString("namaproduct")).put("ex_date", exdate)
                .put("qty_in", number(in)).put("qty_out", number(out));
        if (in != 0) move(outlet, product, exdate, "qty_in", in, 0);
        if (out != 0) move(outlet, product, exdate, "qty_out", out, doc.optDouble("totalpendapatan", 0));
        return insert("stockopname", doc);
    }

    /** The outlets of an SPG (by outlet_spg), or of a supervisor or leader (by the outlet's own fields). */
    public synchronized List<JSONObject> outletsOf(String niplama, String jabatan) {
        List<JSONObject> outlets = new ArrayList<>();
        for (JSONObject outlet : collection("outlets")) {
            String code = outlet.optString("kodeOUTLETS");
            boolean mine = niplama.equals(outlet.optString("kodesupervisorOUTLETS")) || niplama.equals(outlet.optString("kodeleaderOUTLETS"));
            if ("SPG".equals(jabatan)) {
                mine = false;
                for (JSONObject spg : findAll("outlet_spg", "kodespgSPG", niplama)) mine |= code.equals(spg.optString("kodeoutletsSPG"));
            }
            if (mine) outlets.add(outlet);
        }
        return outlets;
    }

    public void route(String name, Route route) {
        routes.put(name, route);
    }

    public void stop() throws IOException {
        socket.close();
    }

    /** The stored documents of a collection (created empty when new). */
    public synchronized List<JSONObject> collection(String name) {
        List<JSONObject> docs = collections.get(name);
        if (docs == null) {
            docs = new ArrayList<>();
            collections.put(name, docs);
        }
        return docs;
    }

    public synchronized JSONObject insert(String collection, JSONObject doc) throws JSONException {
        if (!doc.has("_id")) doc.put("_id", UUID.randomUUID().toString().replace("-", "").substring(0, 24));
        if (!doc.has("createAt")) doc.put("createAt", now("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        collection(collection).add(doc);
        return doc;
    }

    public synchronized JSONObject find(String collection, String field, String value) {
        for (JSONObject doc : collection(collection)) {
            if (value != null && value.equals(doc.optString(field, null))) return doc;
        }
        return null;
    }

    public synchronized List<JSONObject> findAll(String collection, String field, String value) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject doc : collection(collection)) {
            if (value != null && value.equals(doc.optString(field, null))) found.add(doc);
        }
        return found;
    }

    public static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    public static JSONObject ok(List<JSONObject> items) {
        return answer("1", new JSONArray(items));
    }

    public static JSONObject ok(JSONObject item) throws JSONException {
        return answer("1", new JSONArray().put(item));
    }

    public static JSONObject refused(String message) {
        JSONObject answer = answer("0", new JSONArray());
        try {
            answer.put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return answer;
    }

    private static JSONObject answer(String status, JSONArray items) {
        try {
            return new JSONObject().put("status", status).put("Items", items);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A document holding the posted form, as the app's newData sends it. */
    public static JSONObject form(Call call) throws JSONException {
        JSONObject doc = new JSONObject();
        for (Map.Entry<String, String> p : call.params.entrySet()) doc.put(p.getKey(), p.getValue());
        return doc;
    }

    // ---- stock: each outlet's seeded rows (collection "stock") plus the moves recorded since ----

    /**
     * Records a change of an outlet's stock of one product and expiry ("MM/yyyy"); column is one of
     * qty_in, qty_out, qty_retur, qty_transfer_plus, qty_transfer_min. GetStockOutlet sums them.
     */
    public synchronized void move(String kodeoutlet, String kodeproduk, String exdate, String column, double qty, double value) throws JSONException {
        insert("stockmove", new JSONObject().put("kode_outlet", kodeoutlet).put("kode_produk", kodeproduk)
                .put("ex_date", exdate).put("column", column).put("qty", qty).put("value", value));
    }

    private synchronized JSONObject getStockOutlet(Call call) throws JSONException {
        List<JSONObject> items = stockOf(call.params.get("kodeoutlet"));
        for (JSONObject row : items) row.put("periode", call.params.get("periode"));
        return ok(items);
    }

    /** An outlet's stock, one row a product and expiry, with its columns summed and qty_akhir. */
    public synchronized List<JSONObject> stockOf(String outlet) throws JSONException {
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        for (JSONObject stock : findAll("stock", "kode_outlet", outlet)) {
            stockRow(rows, outlet, stock.getString("kode_produk"), stock.getString("ex_date"))
                    .put("qty_awal", stock.optDouble("qty_awal", 0));
        }
        for (JSONObject move : findAll("stockmove", "kode_outlet", outlet)) {
            JSONObject row = stockRow(rows, outlet, move.getString("kode_produk"), move.getString("ex_date"));
            String column = move.getString("column");
            row.put(column, row.optDouble(column, 0) + move.getDouble("qty"));
            row.put("totalpendapatan", row.getDouble("totalpendapatan") + move.optDouble("value", 0));
            row.put("createAt", move.getString("createAt"));
        }
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject row : rows.values()) {
            double akhir = row.getDouble("qty_awal") + row.getDouble("qty_in") + row.getDouble("qty_transfer_plus")
                    - row.getDouble("qty_out") - row.getDouble("qty_transfer_min") - row.getDouble("qty_retur");
            row.put("qty_akhir", number(akhir)).put("qty_real", number(akhir));
            for (String column : new String[]{"qty_awal", "qty_in", "qty_out", "qty_retur", "qty_transfer_plus", "qty_transfer_min", "totalpendapatan"}) {
                row.put(column, number(row.getDouble(column)));
            }
            items.add(row);
        }
        return items;
    }

    private JSONObject stockRow(Map<String, JSONObject> rows, String outlet, String product, String exdate) throws JSONException {
        String key = outlet + "-" + product + "-" + exdate;
        JSONObject row = rows.get(key);
        if (row == null) {
            JSONObject o = find("outlets", "kodeOUTLETS", outlet);
            JSONObject p = find("products", "kodePRODUCTS", product);
            row = new JSONObject().put("_id", key).put("kode_outlet", outlet).put("kode_produk", product).put("ex_date", exdate)
                    .put("nama_outlet", o == null ? "" : o.optString("namaOUTLETS"))
                    .put("nama_produk", p == null ? "" : p.optString("namaPRODUCTS"))
                    .put("createAt", now("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
            for (String column : new String[]{"qty_awal", "qty_in", "qty_out", "qty_retur", "qty_transfer_plus", "qty_transfer_min", "totalpendapatan"}) {
                row.put(column, 0.0);
            }
            rows.put(key, row);
        }
        return row;
    }

    /** Whole numbers without ".0", as the app shows them. */
    public static Object number(double value) {
        return value == Math.rint(value) ? (Object) (long) value : (Object) value;
    }

    // ---- getDataGeneral: a query on one collection (filter, projection, sort, limit) ----

    private synchronized JSONObject getDataGeneral(Call call) throws JSONException {
        JSONObject filter = new JSONObject(orDefault(call.params.get("sfilter"), "{}"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject doc : collection(call.params.get("scollections"))) {
            if (matches(doc, filter)) found.add(doc);
        }
        JSONObject sort = new JSONObject(orDefault(call.params.get("ssort"), "{}"));
        Iterator<String> keys = sort.keys();
        if (keys.hasNext()) {
            final String key = keys.next();
            final int order = sort.getInt(key);
            found.sort((a, b) -> order * compare(a.opt(key), b.opt(key)));
        }
        int limit = Integer.parseInt(orDefault(call.params.get("slimit"), "0"));
        if (limit > 0 && found.size() > limit) found = found.subList(0, limit);
        JSONObject projection = new JSONObject(orDefault(call.params.get("sprojections"), "{}"));
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject doc : found) {
            if (projection.length() == 0) {
                items.add(doc);
                continue;
            }
            JSONObject item = new JSONObject();
            for (Iterator<String> it = projection.keys(); it.hasNext(); ) {
                String key = it.next();
                if (doc.has(key)) item.put(key, doc.get(key));
            }
            items.add(item);
        }
        // the server leaves Items null when nothing matches
        return items.isEmpty() ? new JSONObject().put("status", "1").put("Items", JSONObject.NULL) : ok(items);
    }

    public static boolean matches(JSONObject doc, JSONObject filter) throws JSONException {
        for (Iterator<String> it = filter.keys(); it.hasNext(); ) {
            String key = it.next();
            Object condition = filter.get(key);
            if (key.equals("$and") || key.equals("$or")) {
                JSONArray parts = (JSONArray) condition;
                boolean any = false;
                boolean all = true;
                for (int i = 0; i < parts.length(); i++) {
                    boolean m = matches(doc, parts.getJSONObject(i));
                    any |= m;
                    all &= m;
                }
                if (key.equals("$and") ? !all : !any) return false;
            } else if (condition instanceof JSONObject) {
                JSONObject ops = (JSONObject) condition;
                Object value = doc.opt(key);
                if (ops.has("$lte") && (value == null || compare(value, ops.get("$lte")) > 0)) return false;
                if (ops.has("$gte") && (value == null || compare(value, ops.get("$gte")) < 0)) return false;
            } else if (compare(doc.opt(key), condition) != 0) {
                return false;
            }
        }
        return true;
    }

    /** Numbers by value (1 equals "1"), anything else as text; a missing value sorts first. */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        try {
            return Double.compare(Double.parseDouble(a.toString()), Double.parseDouble(b.toString()));
        } catch (NumberFormatException e) {
            return a.toString().compareTo(b.toString());
        }
    }

    private static String orDefault(String value, String otherwise) {
        return value == null || value.isEmpty() ? otherwise : value;
    }

    // ---- the generic MenaraAPI forms and the login ----

    private JSONObject handle(Call call) throws Exception {
        String[] segments = call.path.split("/");
        String last = segments[segments.length - 1];
        int menara = call.path.indexOf("/MenaraAPI/");
        if ((menara >= 0 || last.contains("|")) && segments.length >= 2) {
            String collection = segments[segments.length - 2];
            call.auth = last.split("\\|", -1);
            // each part comes percent-encoded as a path segment (the app encodes the password)
            for (int i = 0; i < call.auth.length; i++) call.auth[i] = URLDecoder.decode(call.auth[i].replace("+", "%2B"), "UTF-8");
            if (collection.equals("Token")) return login(call.auth[0], call.auth.length > 1 ? call.auth[1] : "");
            call.user = user(call.auth[0], call.auth.length > 1 ? call.auth[1] : null);
            if (call.user == null) return refused("Email or Password not valid");
            Route route = routes.get(collection);
            return route != null ? route.answer(call) : standard(collection, call, form(call));
        }
        Route route = routes.get(last);
        return route == null ? refused("Unknown request " + call.path) : route.answer(call);
    }

    /**
     * The MenaraAPI forms on a collection: the user's documents (those it created), a new document
     * holding the given fields, or the update of one document with them.
     */
    public JSONObject standard(String collection, Call call, JSONObject fields) throws JSONException {
        String nik = call.auth[0];
        if (call.auth.length == 2) return ok(findAll(collection, "createdBy", nik));
        if (call.auth[2].equals("NEW-DATA")) return ok(insert(collection, fields.put("createdBy", nik)));
        return update(collection, call.auth[2], fields);
    }

    /** Sets each field on the document of that id; a dotted name ("profile.kodecabang") sets it inside that object. */
    public synchronized JSONObject update(String collection, String id, JSONObject fields) throws JSONException {
        JSONObject doc = find(collection, "_id", id);
        if (doc == null) return refused("No document " + id);
        for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
            String key = it.next();
            String[] path = key.split("\\.");
            JSONObject target = doc;
            for (int i = 0; i < path.length - 1; i++) target = target.getJSONObject(path[i]);
            target.put(path[path.length - 1], fields.get(key));
        }
        return ok(doc);
    }

    /** The user of these credentials, or null. */
    public synchronized JSONObject user(String nik, String password) {
        JSONObject user = find("users", "nik", nik);
        return user != null && user.optString("password").equals(password) ? user : null;
    }

    private JSONObject login(String nik, String password) throws JSONException {
        JSONObject user = user(nik, password);
        if (user == null) return refused("Email or Password not valid");
        return ok(new JSONObject().put("_id", user.getString("_id")).put("profile", user.getJSONObject("profile").toString()));
    }

    // ---- seed and HTTP ----

    private void seed(File folder) throws IOException, JSONException {
        File[] files = folder.listFiles();
        if (files == null) throw new IOException("No seed data in " + folder.getAbsolutePath());
        for (File file : files) {
            String name = file.getName();
            if (!name.endsWith(".json")) continue;
            JSONArray docs = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            List<JSONObject> collection = collection(name.substring(0, name.length() - 5));
            for (int i = 0; i < docs.length(); i++) collection.add(docs.getJSONObject(i));
        }
    }

    private void listen() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    new Thread(() -> serve(client)).start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "backend");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            // The request target may hold '|', '{', quotes and spaces: the method is the first word
            // and the protocol the last, the target is all between.
            String requestLine = line(in);
            String target = requestLine.substring(requestLine.indexOf(' ') + 1, requestLine.lastIndexOf(' '));
            int length = 0;
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                if (header.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(header.substring(15).trim());
            }
            byte[] body = new byte[length];
            for (int read = 0; read < length; ) read += in.read(body, read, length - read);

            Call call = new Call();
            int query = target.indexOf('?');
            call.path = query < 0 ? target : target.substring(0, query);
            if (query >= 0) parse(target.substring(query + 1), call.params);
            parse(new String(body, StandardCharsets.UTF_8), call.params);
            JSONObject answer;
            try {
                answer = handle(call);
            } catch (Exception e) {
                answer = refused(e.toString());
            }
            byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
            OutputStream os = c.getOutputStream();
            os.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + out.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            os.write(out);
            os.flush();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') line.write(b);
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void parse(String form, Map<String, String> params) throws IOException {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException e) {
                params.put(key, value);
            }
        }
    }
}
