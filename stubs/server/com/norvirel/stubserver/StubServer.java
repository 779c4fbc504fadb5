// Stand-in for the app's server (Constants.BaseUrl/ServiceUrl), test scope: an HTTP server on the loopback
// address answering the contract's "Server API", computed from stubs/server/data.json and chart.mbtiles
// (paths relative to the working directory, the project root).
package com.norvirel.stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

public final class StubServer {
    private static final String DIR = "stubs/server/";
    private static final List<String> SYNC_TABLES = Arrays.asList("icons", "properties", "pointsofinterest");
    private static final int PAGE_SIZE = 2;

    private final JsonObject data;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<JsonObject> routeLogRows = new CopyOnWriteArrayList<>();
    private final List<JsonObject> sharedPositions = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile boolean failing;

    private static final class NotFound extends RuntimeException { }

    private StubServer() throws IOException {
        data = JsonParser.parseString(Files.readString(Paths.get(DIR + "data.json"))).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static StubServer start() {
        try {
            return new StubServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // "http://127.0.0.1:<port>/"
    public String baseUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // Rows received by api/routelog/bulk and bodies received by api/ais/position, in arrival order.
    public List<JsonObject> routeLogRows() { return new ArrayList<>(routeLogRows); }
    public List<JsonObject> sharedPositions() { return new ArrayList<>(sharedPositions); }

    // "METHOD /path?query" of every request, in arrival order.
    public List<String> requests() { return new ArrayList<>(requests); }

    public synchronized void setMapFileVersion(String version) { file("chart.mbtiles").addProperty("version", version); }

    // While set, every request answers HTTP 500.
    public void setFailing(boolean failing) { this.failing = failing; }

    private void handle(HttpExchange ex) throws IOException {
        try {
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            String[] p = path.split("/");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (failing) {
                send(ex, 500, "text/plain", "failing");
            } else if (path.startsWith("api/sync/") && p.length == 5) {
                json(ex, sync(p[3], Long.parseLong(p[4])));
            } else if (path.startsWith("resources/icons/") && p.length == 3) {
                send(ex, 200, "image/png", Base64.getDecoder().decode(icon(p[2]).get("blob").getAsString()));
            } else if (path.equals("api/dynamicmarkers")) {
                json(ex, dynamicMarkers(num(q, "north"), num(q, "east"), num(q, "south"), num(q, "west")));
            } else if (path.equals("api/dynamicinfo")) {
                json(ex, dynamicInfo(num(q, "lat"), num(q, "lon"), q.get("type")));
            } else if (path.startsWith("api/mapobject/") && p.length == 3) {
                json(ex, mapObject(p[2], num(q, "lat"), num(q, "lon"), num(q, "zoom")));
            } else if (path.startsWith("api/file/version/") && p.length == 4) {
                send(ex, 200, "text/plain", file(p[3]).get("version").getAsString());
            } else if (path.startsWith("api/file/url/") && p.length == 4 && file(p[3]) != null) {
                send(ex, 200, "text/plain", baseUrl() + "files/" + p[3]);
            } else if (path.startsWith("files/") && p.length == 2 && file(p[1]) != null) {
                send(ex, 200, "application/octet-stream", Files.readAllBytes(Paths.get(DIR + p[1])));
            } else if (path.startsWith("route/") && path.endsWith(".pdf") && p.length == 2) {
                send(ex, 200, "application/pdf", pdf(p[1].substring(0, p[1].length() - 4)));
            } else if (path.equals("api/routelog/bulk")) {
                for (JsonElement row : JsonParser.parseString(body).getAsJsonArray()) routeLogRows.add(row.getAsJsonObject());
                send(ex, 200, "text/plain", "true");
            } else if (path.equals("api/license/activate")) {
                JsonObject reply = new JsonObject();
                reply.addProperty("isSuccess", false);
                reply.addProperty("message", data.get("licenseRefusal").getAsString());
                json(ex, reply);
            } else if (path.equals("api/ais/position")) {
                sharedPositions.add(JsonParser.parseString(body).getAsJsonObject());
                send(ex, 200, "text/plain", "true");
            } else {
                throw new NotFound();
            }
        } catch (NotFound e) {
            send(ex, 404, "text/plain", "not found");
        } catch (IllegalArgumentException | IllegalStateException | JsonParseException e) {
            send(ex, 400, "text/plain", String.valueOf(e));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // Items modified after 'since', oldest first, at most a page; the page's newest date goes back.
    private synchronized JsonObject sync(String table, long since) {
        if (!SYNC_TABLES.contains(table)) throw new NotFound();
        List<JsonObject> newer = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(table)) {
            if (modified(e.getAsJsonObject()) > since) newer.add(e.getAsJsonObject());
        }
        newer.sort(Comparator.comparingLong(StubServer::modified));
        JsonObject page = new JsonObject();
        page.add("items", new JsonArray());
        long last = since;
        for (JsonObject item : newer.subList(0, Math.min(PAGE_SIZE, newer.size()))) {
            JsonObject copy = item.deepCopy();
            copy.remove("modified");
            page.getAsJsonArray("items").add(copy);
            last = Math.max(last, modified(item));
        }
        page.addProperty("isSuccess", true);
        page.addProperty("isLast", newer.size() <= PAGE_SIZE);
        page.addProperty("lastModificationDate", last);
        return page;
    }

    // The data file's ships and the latest shared position per ship name, inside the box.
    private JsonObject dynamicMarkers(double north, double east, double south, double west) {
        Map<String, JsonObject> ships = new LinkedHashMap<>();
        for (JsonElement e : data.getAsJsonArray("ships")) ships.put(e.getAsJsonObject().get("name").getAsString(), e.getAsJsonObject());
        for (JsonObject pos : sharedPositions) {
            String name = pos.get("name").getAsString();
            JsonObject ship = new JsonObject();
            ship.addProperty("icon", "ship");
            ship.addProperty("name", name);
            ship.addProperty("url", "shared/" + name.replaceAll("\\W", "_"));
            ship.addProperty("lat", pos.get("lat").getAsDouble());
            ship.addProperty("lon", pos.get("lon").getAsDouble());
            ship.addProperty("heading", pos.has("orientation") ? pos.get("orientation").getAsDouble() : 0);
            ships.put(name, ship);
        }
        JsonArray records = new JsonArray();
        for (JsonObject ship : ships.values()) {
            double lat = ship.get("lat").getAsDouble(), lon = ship.get("lon").getAsDouble();
            if (lat <= north && lat >= south && lon <= east && lon >= west) records.add(ship);
        }
        JsonObject source = new JsonObject();
        source.addProperty("zoomLevel", 11);
        source.addProperty("baseUrl", baseUrl() + "ships/");
        source.add("records", records);
        return sources(source);
    }

    // Sources of the given type (any type when none is given) whose area holds the spot.
    private JsonObject dynamicInfo(double lat, double lon, String type) {
        boolean anyType = type == null || type.isEmpty() || type.equals("null");
        JsonObject result = sources();
        for (JsonElement e : data.getAsJsonArray("dynamicinfo")) {
            JsonObject s = e.getAsJsonObject();
            if ((anyType || type.equalsIgnoreCase(s.get("type").getAsString()))
                    && distance(lat, lon, s.get("lat").getAsDouble(), s.get("lon").getAsDouble()) <= s.get("radius").getAsDouble()) {
                JsonObject source = new JsonObject();
                for (String key : new String[]{"title", "hyperlink", "disclaimer", "records"}) source.add(key, s.get(key).deepCopy());
                result.getAsJsonArray("sources").add(source);
            }
        }
        return result;
    }

    // The nearest object within 50 km / 2^(zoom - 8), else the empty marker.
    private JsonObject mapObject(String country, double lat, double lon, double zoom) {
        double radius = 50000 / Math.pow(2, zoom - 8);
        JsonObject nearest = null;
        JsonArray objects = data.getAsJsonObject("mapobjects").getAsJsonArray(country);
        for (JsonElement e : objects != null ? objects : new JsonArray()) {
            JsonObject o = e.getAsJsonObject();
            double d = distance(lat, lon, o.get("Lat").getAsDouble(), o.get("Lon").getAsDouble());
            if (d <= radius) {
                radius = d;
                nearest = o;
            }
        }
        JsonObject marker = nearest != null ? nearest.deepCopy() : new JsonObject();
        marker.addProperty("IsSucces", true);
        marker.addProperty("IsEmpty", nearest == null);
        if (nearest != null) marker.addProperty("IsPointOfInterest", false);
        return marker;
    }

    private JsonObject icon(String name) {
        for (JsonElement e : data.getAsJsonArray("icons")) {
            if (e.getAsJsonObject().get("name").getAsString().equals(name)) return e.getAsJsonObject();
        }
        throw new NotFound();
    }

    private synchronized JsonObject file(String name) {
        JsonObject file = data.getAsJsonObject("files").getAsJsonObject(name);
        if (file == null) throw new NotFound();
        return file;
    }

    private static JsonObject sources(JsonObject... sources) {
        JsonObject result = new JsonObject();
        result.add("sources", new JsonArray());
        for (JsonObject source : sources) result.getAsJsonArray("sources").add(source);
        return result;
    }

    private static long modified(JsonObject item) { return item.get("modified").getAsLong(); }

    // Haversine distance in metres.
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    // A one-page PDF saying "Route <name>", with its cross-reference table.
    private static byte[] pdf(String name) {
        String text = "BT /F1 18 Tf 72 720 Td (Route " + name.replaceAll("[^A-Za-z0-9 _-]", "") + ") Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    // Locale-independent number parsing; a missing value is a bad request.
    private static double num(Map<String, String> q, String key) {
        if (!q.containsKey(key)) throw new IllegalArgumentException("missing " + key);
        return Double.parseDouble(q.get(key));
    }

    private static void json(HttpExchange ex, JsonObject body) throws IOException {
        send(ex, 200, "application/json", new GsonBuilder().disableHtmlEscaping().create().toJson(body));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
