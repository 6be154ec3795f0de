// Stand-in for the search server that the app's ElasticSearchClient asks: answers
// GET /buildings/_search?q=..&from=..&size=.. from the buildings/unsorted/{key} entries of the
// database stand-in's JSON file (read again for each request), the category that SearchFragment
// gives each hit. A building is a hit when a word of q
// is a word of its name or author (all buildings for an empty q or "*"), more matching words first;
// the answer is {"hits":{"total":n,"hits":[{"_id":key,"_source":{...,"key":key}}]}}.
// Run alone: main, with the system properties search.port (9201) and firebase.database.file.
package stubs.search;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SearchServer {
    private static final String[] FIELDS = {"name", "author", "downloads", "topY", "bottomY", "chunksOnX",
            "chunksOnY", "worldTop", "fileBlocksUrl", "imageUrl", "createdTimestamp"};

    private final HttpServer server;
    private final File databaseJson;

    private SearchServer(HttpServer server, File databaseJson) {
        this.server = server;
        this.databaseJson = databaseJson;
    }

    /** @param port on localhost; 0 takes a free one */
    public static SearchServer start(int port, File databaseJson) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        SearchServer searchServer = new SearchServer(server, databaseJson);
        server.createContext("/buildings/_search", searchServer::handle);
        server.start();
        return searchServer;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> params = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            body = search(params.getOrDefault("q", ""), Integer.parseInt(params.getOrDefault("from", "0")),
                    Integer.parseInt(params.getOrDefault("size", "10"))).toString();
        } catch (NumberFormatException e) {
            status = 400;
            // Error bodies are a bare JSON string, where a real search server answers with an
            // object holding error and status.
            body = JSONObject.quote("bad parameter: " + e.getMessage());
        } catch (IOException | JSONException e) {
            status = 500;
            body = JSONObject.quote(e.toString());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject search(String q, int from, int size) throws IOException, JSONException {
        JSONObject database = new JSONObject(new String(Files.readAllBytes(databaseJson.toPath()), StandardCharsets.UTF_8));
        JSONObject buildings = database.optJSONObject("buildings");
        JSONObject unsorted = buildings == null ? null : buildings.optJSONObject("unsorted");
        // Only a lone * is special; field names, operators, quotes and wildcards are not parsed as
        // query-string syntax would parse them, but split into plain words.
        Set<String> queryWords = words(q.trim().equals("*") ? "" : q);
        List<JSONObject> hits = new ArrayList<>();
        for (Iterator<String> keys = unsorted == null ? null : unsorted.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            JSONObject building = unsorted.getJSONObject(key);
            Set<String> text = words(building.optString("name") + " " + (building.isNull("author") ? "" : building.getString("author")));
            int score = 0;
            for (String word : queryWords)
                if (text.contains(word))
                    score++;
            if (queryWords.isEmpty() || score > 0) {
                JSONObject source = new JSONObject();
                for (String field : FIELDS)
                    if (!building.isNull(field))
                        source.put(field, building.get(field));
                source.put("key", key);
                // _score is the count of distinct query words found in name and author, not a
                // relevance weight.
                hits.add(new JSONObject().put("_index", "buildings").put("_id", key).put("_score", score).put("_source", source));
            }
        }
        hits.sort((a, b) -> b.optInt("_score") - a.optInt("_score"));
        JSONArray page = new JSONArray();
        for (int i = Math.max(from, 0); i < Math.min(from + size, hits.size()); i++)
            page.put(hits.get(i));
        return new JSONObject().put("hits", new JSONObject().put("total", hits.size()).put("hits", page));
    }

    private static Set<String> words(String text) {
        Set<String> words = new HashSet<>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        return words;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getProperty("search.port", "9201"));
        File file = new File(System.getProperty("firebase.database.file", "stubs/sample/database.json"));
        start(port, file);
        System.out.println("Search server on http://localhost:" + port + "/buildings/_search over " + file);
    }
}
