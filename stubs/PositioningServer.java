/*
 * Stand-in for the positioning server, which can't be had here. It answers the three commands that
 * HTTPComm sends (/trunk/checkin, /trunk/recommend, /trunk/list) over HTTPS on 127.0.0.1:443, with
 * the certificate in stubs/positioning.p12, keeps all it is told in memory, and computes every
 * reply from what was posted before. Only the API keys given on its command line are accepted.
 * Start it from the project's root: java stubs/PositioningServer.java KEY...
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PositioningServer {

    /** A location as its reference checkins made it. */
    static class Venue {
        String id;
        String name;
        List<String> lists;
        double[] gps;
        double accuracy;
        /** BSSID to {sum of its levels, number of levels}. */
        final Map<String, double[]> fingerprint = new HashMap<>();
        int checkins;
    }

    private static final Map<String, Venue> venues = new LinkedHashMap<>();
    private static Set<String> apiKeys;

    public static void main(String[] args) throws Exception {
        apiKeys = Set.of(args);
        char[] password = "positioning".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/positioning.p12")) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/trunk/", PositioningServer::handle);
        server.start();
        System.out.println("Positioning server stand-in listening on 127.0.0.1:443");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            form.put(URLDecoder.decode(field[0], UTF_8), field.length > 1 ? URLDecoder.decode(field[1], UTF_8) : "");
        }
        String command = exchange.getRequestURI().getPath().substring("/trunk/".length());
        String reply;
        if (!apiKeys.contains(form.get("apikey"))) {
            reply = error("API key refused", 3);
        } else if (command.equals("checkin")) {
            reply = checkin(form);
        } else if (command.equals("recommend")) {
            reply = recommend(form);
        } else if (command.equals("list")) {
            reply = list(form);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = reply.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String checkin(Map<String, String> form) {
        String id = form.getOrDefault("location", "");
        Map<String, Double> readings = readings(form.get("bssids"));
        if (id.isEmpty() || readings.isEmpty()) {
            return error("Not enough data: a location and its readings are needed", 0);
        }
        double[] gps = coordinates(form.get("gps"));
        Venue venue = venues.get(id);
        String result = "{\"score\":" + score(venue, readings);
        if (venue != null) {
            result += ",\"gpsDistance\":" + distance(gps, venue.gps);
        }
        if ("1".equals(form.get("ref"))) {
            if (venue == null) {
                venue = new Venue();
                venue.id = id;
                venue.gps = gps;
                venue.accuracy = Double.parseDouble(form.getOrDefault("gps_ac", "-1"));
                venues.put(id, venue);
            }
            venue.name = form.getOrDefault("locationName", "");
            venue.lists = lists(form.get("type"));
            for (Map.Entry<String, Double> reading : readings.entrySet()) {
                double[] level = venue.fingerprint.computeIfAbsent(reading.getKey(), k -> new double[2]);
                level[0] += reading.getValue();
                level[1]++;
            }
            venue.checkins++;
        }
        return "{\"result\":" + result + "}}";
    }

    private static String recommend(Map<String, String> form) {
        Map<String, Double> readings = readings(form.get("bssid"));
        List<String> asked = lists(form.get("type"));
        Map<Venue, Double> scores = new HashMap<>();
        for (Venue venue : venues.values()) {
            double score = score(venue, readings);
            if ((asked.isEmpty() || venue.lists.stream().anyMatch(asked::contains)) && score > 0) {
                scores.put(venue, score);
            }
        }
        List<Venue> found = new ArrayList<>(scores.keySet());
        found.sort((a, b) -> Double.compare(scores.get(b), scores.get(a)));
        StringBuilder result = new StringBuilder();
        for (Venue venue : found) {
            String listId = venue.lists.stream().filter(l -> asked.isEmpty() || asked.contains(l)).findFirst().orElse("");
            result.append(result.length() == 0 ? "" : ",")
                    .append("{\"id\":").append(quote(venue.id))
                    .append(",\"name\":").append(quote(venue.name))
                    .append(",\"listId\":").append(quote(listId))
                    .append(",\"gpsCoordinates\":[").append(venue.gps[0]).append(',').append(venue.gps[1])
                    .append("],\"gpsCoordinatesAcc\":").append(venue.accuracy)
                    .append(",\"score\":").append(scores.get(venue))
                    .append(",\"extra\":").append(extra(venue)).append('}');
        }
        return "{\"result\":[" + result + "]}";
    }

    private static String list(Map<String, String> form) {
        String listId = form.getOrDefault("listId", "");
        String search = form.containsKey("search") ? form.get("search").toLowerCase() : null;
        StringBuilder result = new StringBuilder();
        for (Venue venue : venues.values()) {
            if (venue.lists.contains(listId) && (search == null || venue.name.toLowerCase().contains(search))) {
                result.append(result.length() == 0 ? "" : ",").append(quote(venue.id))
                        .append(":{\"name\":").append(quote(venue.name))
                        .append(",\"id\":").append(quote(venue.id))
                        .append(",\"lat\":").append(venue.gps[0])
                        .append(",\"lon\":").append(venue.gps[1])
                        .append(",\"data\":").append(extra(venue)).append('}');
            }
        }
        return "{" + result + "}";
    }

    /**
     * Similarity, 0 to 100, of the readings to the venue's fingerprint: each BSSID in both adds
     * max(0, 1 - |level difference| / 30), and the sum is divided by the number of BSSIDs in either.
     */
    private static double score(Venue venue, Map<String, Double> readings) {
        if (venue == null || venue.fingerprint.isEmpty()) {
            return 0;
        }
        double sum = 0;
        int either = venue.fingerprint.size();
        for (Map.Entry<String, Double> reading : readings.entrySet()) {
            double[] level = venue.fingerprint.get(reading.getKey());
            if (level == null) {
                either++;
            } else {
                sum += Math.max(0, 1 - Math.abs(level[0] / level[1] - reading.getValue()) / 30);
            }
        }
        return 100 * sum / either;
    }

    /** Metres between two [lat, lng] points on a sphere. */
    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** Each BSSID's mean level over the request's scans, read from [[["bssid",level,"ssid"],...],...]. */
    private static Map<String, Double> readings(String scans) {
        Map<String, double[]> levels = new HashMap<>();
        for (Object scan : (List<?>) new Json(scans == null ? "[]" : scans).value()) {
            for (Object row : (List<?>) scan) {
                List<?> fields = (List<?>) row;
                double[] level = levels.computeIfAbsent((String) fields.get(0), k -> new double[2]);
                level[0] += (Double) fields.get(1);
                level[1]++;
            }
        }
        Map<String, Double> readings = new HashMap<>();
        levels.forEach((bssid, level) -> readings.put(bssid, level[0] / level[1]));
        return readings;
    }

    /** The list ids as Arrays.toString writes them: "[a, b]", or "null" for none. */
    private static List<String> lists(String type) {
        if (type == null || type.equals("null") || type.equals("[]")) {
            return List.of();
        }
        return Arrays.asList(type.substring(1, type.length() - 1).split(", "));
    }

    private static double[] coordinates(String gps) {
        String[] parts = gps.substring(1, gps.length() - 1).split(",");
        return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    private static String extra(Venue venue) {
        return "{\"checkins\":" + venue.checkins + "}";
    }

    private static String error(String message, int code) {
        return "{\"error\":" + quote(message) + ",\"errorCode\":" + code + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Reads the JSON that the library sends: arrays, strings, numbers and the bare words. */
    static class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            while (Character.isWhitespace(text.charAt(at))) {
                at++;
            }
            char first = text.charAt(at);
            if (first == '[') {
                List<Object> items = new ArrayList<>();
                for (at++; ; items.add(value())) {
                    while (text.charAt(at) == ',' || Character.isWhitespace(text.charAt(at))) {
                        at++;
                    }
                    if (text.charAt(at) == ']') {
                        at++;
                        return items;
                    }
                }
            }
            if (first == '"') {
                StringBuilder string = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    string.append(text.charAt(at) == '\\' ? text.charAt(++at) : text.charAt(at));
                }
                at++;
                return string.toString();
            }
            int start = at;
            while (at < text.length() && ",]".indexOf(text.charAt(at)) < 0) {
                at++;
            }
            String word = text.substring(start, at).trim();
            return word.matches("[-+0-9.eE]+") ? Double.valueOf(word) : null;
        }
    }
}
