// Stand-in for OpenWeatherMap's current-weather API, which can't be reached here: a small HTTP
// server that answers GET /data/2.5/weather?lat=..&lon=..[&units=..] with the weather of the
// nearest place in a data file (places.csv: name, lat, lon, temperature °F, condition id,
// description), in the shape of the real response's fields that the app reads (weather[0].id,
// main.temp) plus name and description. It answers 400 when lat or lon is missing.
// Run: java stubs/OpenWeatherStub.java PORT [stubs/places.csv]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers each weather query from a fixed table of places read once at start, picks the place
 * nearest the given coordinates by great-circle distance, and converts its stored temperature to
 * the requested units. Unlike the real service, it gives no live weather and only a few of the
 * real response's fields.
 */
public class OpenWeatherStub {
    record Place(String name, double lat, double lon, double tempF, int conditionId, String description) {}

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/places.csv");
        List<Place> places = new ArrayList<>();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split(",", 6);
            places.add(new Place(f[0], Double.parseDouble(f[1]), Double.parseDouble(f[2]),
                    Double.parseDouble(f[3]), Integer.parseInt(f[4]), f[5]));
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/data/2.5/weather", exchange -> answer(exchange, places));
        server.start();
        System.out.println("OpenWeatherMap stand-in on http://127.0.0.1:" + port + "/data/2.5/weather, " + places.size() + " places");
    }

    private static void answer(HttpExchange exchange, List<Place> places) throws IOException {
        Map<String, String> query = new HashMap<>();
        // The appid key is never read here, so a request with no valid key still succeeds, where
        // OpenWeatherMap answers 401.
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        double lat, lon;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
        } catch (NullPointerException | NumberFormatException e) {
            send(exchange, 400, "{\"cod\":\"400\",\"message\":\"wrong or missing lat, lon\"}");
            return;
        }

        Place nearest = null;
        double best = Double.MAX_VALUE;
        for (Place place : places) {
            double d = distance(lat, lon, place.lat(), place.lon());
            if (d < best) {
                best = d;
                nearest = place;
            }
        }
        // The data is in °F (imperial, which the app asks for); metric is °C and the API's default, Kelvin.
        String units = query.getOrDefault("units", "standard");
        double temp = units.equals("imperial") ? nearest.tempF()
                : units.equals("metric") ? (nearest.tempF() - 32) * 5 / 9 : (nearest.tempF() - 32) * 5 / 9 + 273.15;
        send(exchange, 200, String.format(java.util.Locale.ROOT,
                "{\"weather\":[{\"id\":%d,\"description\":\"%s\"}],\"main\":{\"temp\":%.2f},\"name\":\"%s\"}",
                nearest.conditionId(), nearest.description(), temp, nearest.name()));
    }

    /** Great-circle distance in kilometres. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
