/*
 * Stands in for the web services the app calls: Google Places (autocomplete, search/nearbysearch,
 * details), Google Geocoding, Google Street View metadata, Yelp Fusion v3 (search, business,
 * reviews) and the photos they name. One HTTPS server on 127.0.0.1:443 answers every request from
 * the places in webstub/places.json; the hosts file beside it sends the services' host names here
 * and webstub.p12 is both its key and the tests' trust store (see pom.xml's surefire argLine).
 */
package webstub;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Every request goes through handle, which routes by Host header (port stripped) and path to a
 * builder that reads the lazily loaded places data and returns a LinkedHashMap tree. send writes
 * that tree as JSON, or raw bytes for photos. Places match when each query word occurs in their
 * text, and distance is the haversine formula, so every answer comes from places.json and none
 * from live data.
 */
public final class WebStandIn {
    public static final String DIR = "stubs/host/webstub/";
    static final String PASSWORD = "webstub";
    static final ObjectMapper JSON = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static Data data;
    private static boolean started;

    public static class Review { public String author, text; public int rating; public long time; }

    public static class Place {
        public String id, yelpId, name, street, zip, city, country, countryCode, phone, website;
        public double lat, lng, rating;
        public int reviewCount;
        public List<String> categories = new ArrayList<>(), photos = new ArrayList<>();
        public List<Review> reviews = new ArrayList<>();

        String text() {
            return String.join(" ", name, street, zip, city, country, countryCode, String.join(" ", categories));
        }
    }

    public static class Panorama { public String id, date; public double lat, lng; }

    public static class Data { public String about; public List<Place> places; public List<Panorama> panoramas; }

    private WebStandIn() { }

    /** Starts the server once per JVM; later calls (also from other Robolectric sandboxes) do nothing. */
    public static synchronized void start() {
        if (started)
            return;
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(DIR + "webstub.p12")) {
                keys.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD.toCharArray());
            // The default provider: under Robolectric that is Conscrypt, and SunJSSE then fails to set up its EC groups.
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "web-stand-in");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/", WebStandIn::handle);
            // The dispatcher thread takes the daemon flag of the thread that starts it.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (BindException e) {
            // already served by a copy of this class in another class loader
        } catch (Exception e) {
            throw new IllegalStateException("web stand-in did not start", e);
        }
        started = true;
    }

    static synchronized Data data() {
        if (data == null) {
            try {
                data = JSON.readValue(new File(DIR + "places.json"), Data.class);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return data;
    }

    /** True when every word of the query occurs in the text, both lower-cased. */
    static boolean matches(String text, String query) {
        String t = text.toLowerCase(Locale.ROOT);
        for (String word : query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
            if (!t.contains(word))
                return false;
        return !query.trim().isEmpty();
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(a));
    }

    /** Places matching the query (all when it is empty) within radius metres, nearest first. */
    static List<Place> near(double lat, double lng, double radius, String query) {
        return data().places.stream()
                .filter(p -> (query.isEmpty() || matches(p.text(), query)) && distance(lat, lng, p.lat, p.lng) <= radius)
                .sorted(Comparator.comparingDouble(p -> distance(lat, lng, p.lat, p.lng)))
                .collect(Collectors.toList());
    }

    static List<Place> named(String query) {
        return data().places.stream().filter(p -> matches(p.text(), query)).collect(Collectors.toList());
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (pair.isEmpty())
                    continue;
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    value = URLDecoder.decode(value, "UTF-8");
                } catch (IllegalArgumentException | IOException e) {
                    // a stray '%' stays as written
                }
                q.put(eq < 0 ? pair : pair.substring(0, eq), value);
            }
        return q;
    }

    private static double[] point(String latLng) {
        String[] parts = latLng.split(",");
        return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
    }

    private static double number(String value, double otherwise) {
        try {
            return Double.parseDouble(value);
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        try {
            if (host.equals("api.yelp.com"))
                yelp(ex, path, q);
            else if (path.equals("/maps/api/geocode/json"))
                send(ex, 200, geocode(q.getOrDefault("address", "")));
            else if (!host.equals("maps.googleapis.com"))
                send(ex, 404, map("error_message", "Unknown host " + host));
            else if (q.getOrDefault("key", "").isEmpty())
                send(ex, 200, map("status", "REQUEST_DENIED", "error_message", "The provided API key is invalid."));
            else if (path.equals("/maps/api/place/autocomplete/json"))
                send(ex, 200, autocomplete(q.getOrDefault("input", "")));
            else if (path.equals("/maps/api/place/search/json") || path.equals("/maps/api/place/nearbysearch/json"))
                send(ex, 200, placeSearch(q));
            else if (path.equals("/maps/api/place/details/json"))
                send(ex, 200, details(q.getOrDefault("place_id", q.getOrDefault("reference", ""))));
            else if (path.equals("/maps/api/streetview/metadata"))
                send(ex, 200, streetView(q));
            else
                send(ex, 404, map("status", "NOT_FOUND"));
        } catch (RuntimeException e) {
            // A runtime failure, such as a place search with no location parameter, comes back as
            // HTTP 200 with status INVALID_REQUEST, and its error_message is the Java exception's
            // text rather than Google's wording.
            send(ex, 200, map("status", "INVALID_REQUEST", "error_message", String.valueOf(e)));
        }
    }

    private static void send(HttpExchange ex, int code, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(ex, code, bytes);
    }

    private static void send(HttpExchange ex, int code, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Object results(String key, List<?> list) {
        return map("status", list.isEmpty() ? "ZERO_RESULTS" : "OK", key, list);
    }

    private static Object autocomplete(String input) {
        List<Object> predictions = new ArrayList<>();
        for (Place p : named(input)) {
            List<Object> terms = new ArrayList<>();
            int offset = 0;
            for (String value : new String[] { p.name, p.street, p.city, p.country }) {
                terms.add(map("offset", offset, "value", value));
                offset += value.length() + 2;
            }
            predictions.add(map("description", String.join(", ", p.name, p.street, p.city, p.country),
                    "place_id", p.id, "reference", p.id, "terms", terms));
        }
        return results("predictions", predictions);
    }

    private static Object placeSearch(Map<String, String> q) {
        double[] at = point(q.get("location"));
        String query = q.getOrDefault("keyword", q.getOrDefault("name", q.getOrDefault("query", "")));
        String types = q.getOrDefault("types", q.getOrDefault("type", ""));
        List<Object> results = new ArrayList<>();
        for (Place p : near(at[0], at[1], Math.min(number(q.get("radius"), 50000), 50000), query)) {
            if (!types.isEmpty() && p.categories.stream().noneMatch(c -> ("|" + types + "|").contains("|" + c + "|")))
                continue;
            results.add(map("name", p.name, "vicinity", p.street + ", " + p.city,
                    "geometry", map("location", map("lat", p.lat, "lng", p.lng)),
                    "rating", p.rating, "types", p.categories, "place_id", p.id, "reference", p.id));
        }
        return results("results", results);
    }

    private static Object details(String id) {
        for (Place p : data().places)
            if (p.id.equals(id)) {
                List<Object> reviews = new ArrayList<>();
                for (Review r : p.reviews)
                    reviews.add(map("author_name", r.author, "rating", r.rating, "text", r.text, "time", r.time));
                return map("status", "OK", "result", map("place_id", p.id, "name", p.name,
                        "formatted_address", p.street + ", " + p.zip + " " + p.city + ", " + p.country,
                        "formatted_phone_number", p.phone.replaceFirst("^\\+\\d+ ", ""),
                        "international_phone_number", p.phone, "website", p.website,
                        "url", "https://maps.google.com/?cid=" + Math.abs((long) p.id.hashCode()),
                        "geometry", map("location", map("lat", p.lat, "lng", p.lng)),
                        "rating", p.rating, "reviews", reviews));
            }
        return map("status", id.isEmpty() ? "INVALID_REQUEST" : "NOT_FOUND");
    }

    private static Object geocode(String address) {
        List<Object> results = new ArrayList<>();
        for (Place p : named(address))
            results.add(map("formatted_address", p.street + ", " + p.zip + " " + p.city + ", " + p.country,
                    "geometry", map("location", map("lat", p.lat, "lng", p.lng)), "place_id", p.id));
        return results("results", results);
    }

    private static Object streetView(Map<String, String> q) {
        double[] at = point(q.get("location"));
        double radius = number(q.get("radius"), 50);
        for (Panorama pano : data().panoramas)
            if (distance(at[0], at[1], pano.lat, pano.lng) <= radius)
                return map("copyright", "(c) Web stand-in", "date", pano.date,
                        "location", map("lat", pano.lat, "lng", pano.lng), "pano_id", pano.id, "status", "OK");
        return map("status", "ZERO_RESULTS");
    }

    private static void yelp(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (!path.startsWith("/v3/")) {
            photo(ex, path);
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any Bearer token of non-blank characters is accepted, whereas Yelp checks that the key
        // is valid.
        if (auth == null || !auth.matches("Bearer \\S+")) {
            send(ex, 401, yelpError("UNAUTHORIZED_ACCESS_TOKEN", "The access token provided is not valid."));
            return;
        }
        String[] parts = path.split("/");
        if (path.equals("/v3/businesses/search")) {
            // Only latitude and longitude are read, so a search by location text gets this 400,
            // though Yelp's search accepts a location instead of coordinates.
            if (!q.containsKey("latitude") || !q.containsKey("longitude")) {
                send(ex, 400, yelpError("VALIDATION_ERROR", "Please specify a location or a latitude and longitude"));
                return;
            }
            double lat = number(q.get("latitude"), 0), lng = number(q.get("longitude"), 0);
            List<Object> businesses = new ArrayList<>();
            for (Place p : near(lat, lng, Math.min(number(q.get("radius"), 40000), 40000), q.getOrDefault("term", "")))
                if (businesses.size() < number(q.get("limit"), 20))
                    businesses.add(business(p, distance(lat, lng, p.lat, p.lng)));
            // total is the count returned after the limit, whereas Yelp's total counts every
            // match: with limit 5 and 12 matching places this gives 5, where Yelp would give 12.
            send(ex, 200, map("businesses", businesses, "total", businesses.size(),
                    "region", map("center", map("latitude", lat, "longitude", lng))));
            return;
        }
        Place place = parts.length >= 4 && parts[2].equals("businesses") ? data().places.stream()
                .filter(p -> p.yelpId.equals(parts[3])).findFirst().orElse(null) : null;
        if (place == null) {
            send(ex, 404, yelpError("BUSINESS_NOT_FOUND", "The requested business could not be found."));
        } else if (parts.length == 4) {
            Map<String, Object> b = business(place, null);
            b.put("photos", place.photos);
            send(ex, 200, b);
        } else if (parts.length == 5 && parts[4].equals("reviews")) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            List<Object> reviews = new ArrayList<>();
            for (Review r : place.reviews.subList(0, Math.min(3, place.reviews.size())))
                reviews.add(map("id", place.yelpId + "-" + r.time, "rating", r.rating, "text", r.text,
                        "time_created", format.format(new Date(r.time * 1000)),
                        "url", "https://www.yelp.com/biz/" + place.yelpId + "?hrid=" + r.time,
                        "user", map("name", r.author, "image_url", null)));
            send(ex, 200, map("reviews", reviews, "total", place.reviewCount));
        } else {
            send(ex, 404, yelpError("NOT_FOUND", "Resource could not be found."));
        }
    }

    private static Object yelpError(String code, String description) {
        return map("error", map("code", code, "description", description));
    }

    private static Map<String, Object> business(Place p, Double distance) {
        List<Object> categories = new ArrayList<>();
        for (String c : p.categories)
            categories.add(map("alias", c, "title", Character.toUpperCase(c.charAt(0)) + c.substring(1).replace('_', ' ')));
        Map<String, Object> b = map("id", p.yelpId, "name", p.name,
                "image_url", p.photos.isEmpty() ? "" : p.photos.get(0), "url", "https://www.yelp.com/biz/" + p.yelpId,
                "review_count", p.reviewCount, "categories", categories, "rating", p.rating,
                "coordinates", map("latitude", p.lat, "longitude", p.lng),
                "location", map("address1", p.street, "address2", "", "address3", "", "city", p.city,
                        "zip_code", p.zip, "country", p.countryCode,
                        "display_address", List.of(p.street, p.zip + " " + p.city, p.country)),
                "phone", p.phone.replace(" ", ""), "display_phone", p.phone);
        if (distance != null)
            b.put("distance", distance);
        return b;
    }

    /** A small PNG whose colour follows the path, so different photos look different. */
    private static void photo(HttpExchange ex, String path) throws IOException {
        BufferedImage image = new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        send(ex, 200, png.toByteArray());
    }
}
