// Stand-in for the Recipes Manager app's server, which can't be had here: a small in-memory HTTP server on loopback.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers on the paths the app calls (/register, /login, /logout, /password-reset, /checkforupdates,
 * /groups, /groups/create|update|delete, /recipes/create|update|delete, /pupload, /pgetthumbs, /pdel)
 * with {status, error, body}, always HTTP 200 (the app treats other codes as I/O failures). Times are
 * epoch milliseconds, as the app uses. Uploaded photos are also served at /uploads/images|thumbs/NAME.
 */
public class StubServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Account {
        long id;
        String email, password, name, deviceId;
    }

    private static final class Group {
        long id, accountId, appid, utime, mtime, deletedAt;
        String name;
        boolean deleted;
    }

    private static final class Recipe {
        long id, accountId, groupId, appid, utime, mtime, deletedAt;
        String name, description;
        int cookingTime, order, creationTime;
        boolean deleted;
        JsonArray ingredients = new JsonArray();
        final List<Photo> photos = new ArrayList<>();
    }

    private static final class Photo {
        String name;
        int order;
        long utime;
        byte[] data;
    }

    private record Part(String filename, byte[] data) {
    }

    private record Req(JsonObject params, Map<String, Part> files, String token) {
    }

    private final Map<String, Account> byEmail = new HashMap<>();
    private final Map<String, Account> byFacebook = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<Long, Group> groups = new LinkedHashMap<>();
    private final Map<Long, Recipe> recipes = new LinkedHashMap<>();
    private final Map<String, Photo> files = new HashMap<>();
    private long nextAccount = 1, nextGroup = 1, nextRecipe = 1, nextIngredient = 1, nextPhoto = 1, lastClock;

    private HttpServer server;
    private ExecutorService executor;

    public StubServer() {
    }

    /** Binds 127.0.0.1 only; port 0 takes any free port. Returns the bound port. */
    public synchronized int start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public static void main(String[] args) {
        int port = new StubServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("StubServer listening on http://127.0.0.1:" + port);
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            if (path.startsWith("/uploads/")) {
                byte[] data = photoBytes(path);
                ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                ex.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
                if (data != null) ex.getResponseBody().write(data);
                return;
            }
            JsonObject answer = dispatch(path, parse(ex, raw));
            send(ex, answer == null ? 404 : 200, answer == null ? fail("Unknown path " + path) : answer);
        } catch (JsonParseException e) {
            send(ex, 400, fail("Bad JSON body: " + e.getMessage()));
        } catch (RuntimeException e) {
            send(ex, 500, fail("Server error: " + e));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, JsonObject answer) throws IOException {
        byte[] out = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
    }

    /** Query parameters, then a JSON, form or multipart body on top. */
    private static Req parse(HttpExchange ex, byte[] raw) {
        JsonObject p = new JsonObject();
        Map<String, Part> parts = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        if (type.startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(ex.getRequestHeaders().getFirst("Content-Type"));
            if (m.find()) parseMultipart(raw, m.group(1), p, parts);
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(raw, StandardCharsets.UTF_8), p);
        } else if (raw.length > 0) {
            JsonElement body = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
            if (body.isJsonObject()) body.getAsJsonObject().entrySet().forEach(e -> p.add(e.getKey(), e.getValue()));
        }
        return new Req(p, parts, ex.getRequestHeaders().getFirst("Login-token"));
    }

    private static void parseForm(String s, JsonObject p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            if (!p.has(k)) p.addProperty(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] raw, String boundary, JsonObject p, Map<String, Part> parts) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(raw, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < raw.length && raw[start] == '-' && raw[start + 1] == '-') break;
            int next = indexOf(raw, delim, start);
            int headEnd = indexOf(raw, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(raw, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(raw, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = headerParam(head, "name"), filename = headerParam(head, "filename");
            if (name != null && filename != null) parts.putIfAbsent(name, new Part(filename, data));
            else if (name != null && !p.has(name)) p.addProperty(name, new String(data, StandardCharsets.UTF_8));
            pos = next;
        }
    }

    private static String headerParam(String head, String key) {
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- answers ----

    private static JsonObject ok(JsonElement body) {
        JsonObject o = new JsonObject();
        o.addProperty("status", 1);
        o.add("error", JsonNull.INSTANCE);
        o.add("body", body == null ? JsonNull.INSTANCE : body);
        return o;
    }

    private static JsonObject fail(String error) {
        JsonObject o = new JsonObject();
        o.addProperty("status", 0);
        o.addProperty("error", error);
        o.add("body", JsonNull.INSTANCE);
        return o;
    }

    private static String str(JsonObject p, String k) {
        JsonElement e = p.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static long num(JsonObject p, String k, long def) {
        try {
            JsonElement e = p.get(k);
            return e == null || e.isJsonNull() ? def : e.getAsBigDecimal().longValue();
        } catch (RuntimeException x) {
            return def;
        }
    }

    /** Server clock in epoch millis, strictly increasing so "changed since" never ties. */
    private long clock() {
        lastClock = Math.max(System.currentTimeMillis(), lastClock + 1);
        return lastClock;
    }

    /** A fresh session token for the account, answered as body {"token": "..."} (LoginResponse). */
    private JsonObject newToken(Account a) {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        tokens.put(sb.toString(), a);
        JsonObject body = new JsonObject();
        body.addProperty("token", sb.toString());
        return body;
    }

    private synchronized JsonObject dispatch(String path, Req r) {
        JsonObject p = r.params();
        switch (path) {
            case "/register":
                return register(p);
            case "/login":
                return login(p);
            case "/password-reset":
                String email = str(p, "email");
                return !empty(email) && byEmail.containsKey(email.trim().toLowerCase()) ? ok(null)
                        : fail("No account is registered with this e-mail");
            case "/logout": case "/checkforupdates": case "/groups": case "/groups/create": case "/groups/update":
            case "/groups/delete": case "/recipes/create": case "/recipes/update": case "/recipes/delete":
            case "/pupload": case "/pgetthumbs": case "/pdel":
                Account a = r.token() == null ? null : tokens.get(r.token());
                if (a == null) return fail("Not logged in: missing or unknown Login-token");
                return authorized(path, a, r);
            default:
                return null;
        }
    }

    private JsonObject register(JsonObject p) {
        String email = str(p, "email"), password = str(p, "password");
        if (empty(email) || empty(password)) return fail("E-mail and password are required");
        String key = email.trim().toLowerCase();
        if (byEmail.containsKey(key)) return fail("This e-mail is already registered");
        Account a = new Account();
        a.id = nextAccount++;
        a.email = key;
        a.password = password;
        a.name = str(p, "name");
        a.deviceId = str(p, "deviceid");
        byEmail.put(key, a);
        return ok(newToken(a));
    }

    private JsonObject login(JsonObject p) {
        String fb = str(p, "facebook_token"), email = str(p, "email"), password = str(p, "password");
        Account a;
        if (!empty(fb)) {
            a = byFacebook.get(fb);
            if (a == null) {
                a = new Account();
                a.id = nextAccount++;
                a.name = "Facebook user";
                byFacebook.put(fb, a);
            }
        } else {
            if (empty(email) || empty(password)) return fail("E-mail and password are required");
            a = byEmail.get(email.trim().toLowerCase());
            if (a == null || !a.password.equals(password)) return fail("Wrong e-mail or password");
        }
        a.deviceId = str(p, "deviceid");
        return ok(newToken(a));
    }

    private JsonObject authorized(String path, Account a, Req r) {
        JsonObject p = r.params();
        long now = clock();
        long sent = num(p, "updatetimestamp", 0), stamp = sent > 0 ? sent : now;
        switch (path) {
            case "/logout":
                tokens.remove(r.token());
                return ok(null);
            case "/checkforupdates": {
                long since = num(p, "utime", Long.MIN_VALUE);
                JsonArray gs = new JsonArray(), rs = new JsonArray();
                groups.values().stream().filter(g -> g.accountId == a.id && g.deleted && g.deletedAt >= since).forEach(g -> gs.add(g.id));
                recipes.values().stream().filter(x -> x.accountId == a.id && x.deleted && x.deletedAt >= since).forEach(x -> rs.add(x.id));
                JsonObject body = new JsonObject();
                body.add("groups", gs);
                body.add("recipes", rs);
                return ok(body);
            }
            case "/groups": {
                long since = num(p, "utime", Long.MIN_VALUE);
                JsonArray out = new JsonArray();
                for (Group g : groups.values()) {
                    if (g.accountId != a.id || g.deleted) continue;
                    JsonArray rs = new JsonArray();
                    liveRecipes(g.id).stream().filter(x -> x.mtime >= since).forEach(x -> rs.add(recipeJson(x)));
                    if (g.mtime >= since || rs.size() > 0) out.add(groupJson(g, rs));
                }
                return ok(out);
            }
            case "/groups/create": {
                if (str(p, "name") == null) return fail("Group name is missing");
                Group g = new Group();
                g.id = nextGroup++;
                g.accountId = a.id;
                g.appid = num(p, "appid", 0);
                g.name = str(p, "name");
                g.utime = stamp;
                g.mtime = now;
                groups.put(g.id, g);
                return ok(groupJson(g, null));
            }
            case "/groups/update": {
                Group g = liveGroup(a, num(p, "id", 0));
                if (g == null) return fail("Group " + num(p, "id", 0) + " not found");
                if (stamp >= g.utime) { // the newer edit wins, as in the app's cache
                    if (str(p, "name") != null) g.name = str(p, "name");
                    g.utime = stamp;
                }
                g.mtime = now;
                return ok(groupJson(g, null));
            }
            case "/groups/delete": {
                long id = num(p, "id", 0);
                if (id <= 0) return ok(null); // never reached the server: nothing to delete
                Group g = groups.get(id);
                if (g == null || g.accountId != a.id) return fail("Group " + id + " not found");
                if (!g.deleted) {
                    g.deleted = true;
                    g.deletedAt = g.mtime = now;
                    liveRecipes(g.id).forEach(x -> deleteRecipe(x, now));
                }
                return ok(new JsonPrimitive(String.valueOf(id)));
            }
            case "/recipes/create": {
                Group g = liveGroup(a, num(p, "groupid", 0));
                if (g == null) return fail("Group " + num(p, "groupid", 0) + " not found");
                if (str(p, "name") == null) return fail("Recipe name is missing");
                Recipe x = new Recipe();
                x.id = nextRecipe++;
                x.accountId = a.id;
                x.appid = num(p, "appid", 0);
                fill(x, p, g, stamp, now);
                recipes.put(x.id, x);
                return ok(recipeJson(x));
            }
            case "/recipes/update": {
                Recipe x = liveRecipe(a, num(p, "id", 0));
                if (x == null) return fail("Recipe " + num(p, "id", 0) + " not found");
                long gid = num(p, "groupid", 0);
                Group g = gid > 0 ? liveGroup(a, gid) : groups.get(x.groupId);
                if (g == null) return fail("Group " + gid + " not found");
                if (stamp >= x.utime) fill(x, p, g, stamp, now);
                x.mtime = now;
                return ok(new JsonPrimitive(String.valueOf(x.id)));
            }
            case "/recipes/delete": {
                long id = num(p, "id", 0);
                if (id <= 0) return ok(null);
                Recipe x = recipes.get(id);
                if (x == null || x.accountId != a.id) return fail("Recipe " + id + " not found");
                if (!x.deleted) deleteRecipe(x, now);
                return ok(new JsonPrimitive(String.valueOf(id)));
            }
            case "/pupload": {
                Recipe x = liveRecipe(a, num(p, "rid", 0));
                if (x == null) return fail("Recipe " + str(p, "rid") + " not found");
                Part f = r.files().containsKey("files[]") ? r.files().get("files[]")
                        : r.files().values().stream().findFirst().orElse(null);
                if (f == null || f.data().length == 0) return fail("No file in files[]");
                String ext = f.filename().matches(".*\\.[A-Za-z0-9]{1,5}") ? f.filename().substring(f.filename().lastIndexOf('.')) : ".jpg";
                Photo ph = new Photo();
                ph.name = x.id + "_" + nextPhoto++ + ext.toLowerCase();
                ph.order = (int) num(p, "order", 0);
                long t = num(p, "utime", 0);
                ph.utime = t > 0 ? t : now;
                ph.data = f.data();
                x.photos.add(ph);
                files.put(ph.name, ph);
                x.mtime = now; // the recipe goes out again with /groups, so other installs fetch its photo list
                return ok(new JsonPrimitive(ph.name));
            }
            case "/pgetthumbs": {
                Recipe x = liveRecipe(a, num(p, "rid", 0));
                if (x == null) return fail("Recipe " + str(p, "rid") + " not found");
                JsonArray out = new JsonArray();
                x.photos.stream().sorted(Comparator.comparingInt(ph -> ph.order)).forEach(ph -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("name", ph.name);
                    o.addProperty("order", ph.order);
                    o.addProperty("utime", ph.utime);
                    out.add(o);
                });
                return ok(out);
            }
            case "/pdel": {
                Recipe x = liveRecipe(a, num(p, "rid", 0));
                if (x == null) return fail("Recipe " + str(p, "rid") + " not found");
                String name = str(p, "uname");
                Photo ph = x.photos.stream().filter(q -> q.name.equals(name)).findFirst().orElse(null);
                if (ph == null) return fail("Photo " + name + " not found");
                x.photos.remove(ph);
                files.remove(ph.name);
                x.mtime = now;
                return ok(new JsonPrimitive(ph.name));
            }
            default:
                return null;
        }
    }

    private Group liveGroup(Account a, long id) {
        Group g = groups.get(id);
        return g != null && g.accountId == a.id && !g.deleted ? g : null;
    }

    private Recipe liveRecipe(Account a, long id) {
        Recipe x = recipes.get(id);
        return x != null && x.accountId == a.id && !x.deleted ? x : null;
    }

    private List<Recipe> liveRecipes(long groupId) {
        return recipes.values().stream().filter(x -> x.groupId == groupId && !x.deleted)
                .sorted(Comparator.<Recipe>comparingInt(x -> x.order).thenComparingLong(x -> x.id)).toList();
    }

    private void deleteRecipe(Recipe x, long now) {
        x.deleted = true;
        x.deletedAt = x.mtime = now;
        x.photos.forEach(ph -> files.remove(ph.name));
        x.photos.clear();
    }

    private void fill(Recipe x, JsonObject p, Group g, long stamp, long now) {
        x.groupId = g.id;
        x.name = str(p, "name") != null ? str(p, "name") : x.name;
        x.description = str(p, "description");
        x.cookingTime = (int) num(p, "cooking_time", 0);
        x.order = (int) num(p, "order", 0);
        x.creationTime = (int) num(p, "creationtime", 1);
        x.utime = stamp;
        x.mtime = now;
        x.ingredients = new JsonArray();
        JsonElement in = p.get("ingredients");
        if (in != null && in.isJsonArray()) {
            for (JsonElement e : in.getAsJsonArray()) {
                if (!e.isJsonObject()) continue;
                JsonObject i = e.getAsJsonObject().deepCopy();
                i.addProperty("id", nextIngredient++);
                if (num(i, "updatetimestamp", 0) <= 0) i.addProperty("updatetimestamp", stamp);
                x.ingredients.add(i);
            }
        }
    }

    private static JsonObject groupJson(Group g, JsonArray recipes) {
        JsonObject o = new JsonObject();
        o.addProperty("id", g.id);
        o.addProperty("updatetimestamp", g.utime);
        o.addProperty("appid", g.appid);
        o.addProperty("name", g.name);
        o.add("recipes", recipes == null ? JsonNull.INSTANCE : recipes);
        return o;
    }

    private static JsonObject recipeJson(Recipe x) {
        JsonObject o = new JsonObject();
        o.addProperty("id", x.id);
        o.addProperty("updatetimestamp", x.utime);
        o.addProperty("groupid", x.groupId);
        o.addProperty("cooking_time", x.cookingTime);
        o.addProperty("name", x.name);
        o.addProperty("description", x.description);
        o.addProperty("order", x.order);
        o.addProperty("appid", x.appid);
        o.add("ingredients", x.ingredients.deepCopy());
        o.addProperty("creationtime", x.creationTime);
        return o;
    }

    private synchronized byte[] photoBytes(String path) {
        String[] seg = path.split("/");
        Photo ph = seg.length == 4 && (seg[2].equals("images") || seg[2].equals("thumbs")) ? files.get(seg[3]) : null;
        return ph == null ? null : ph.data;
    }
}
