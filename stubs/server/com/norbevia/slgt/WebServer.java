// Stand-in for the app's web server (domain_url/app/*.php), which can't be reached here.
// It answers JSON_POST's form posts on 127.0.0.1 from stubs/server/data.json, computing each answer from the request.
package com.norbevia.slgt;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class WebServer {
    private final HttpServer server;
    private final JSONObject data;
    private final Map<Integer, Set<String>> readers = new HashMap<>();
    public final Map<Integer, Integer> shares = new HashMap<>();

    public WebServer() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slgt/app/", this::handle);
        server.start();
    }

    /** The domain_url that JSON_POST takes from -Dslgt.domain_url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/slgt/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        JSONObject answer;
        try {
            answer = answer(path.substring(path.lastIndexOf('/') + 1), form);
        } catch (JSONException | RuntimeException e) {
            answer = null;
        }
        byte[] body = (answer == null ? "{}" : answer.toString()).getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The articles of a board (all boards when type is empty), newest first. */
    private List<JSONObject> board(String type) throws JSONException {
        JSONArray articles = data.getJSONArray("articles");
        List<JSONObject> board = new ArrayList<>();
        for (int i = articles.length() - 1; i >= 0; i--) {
            JSONObject article = articles.getJSONObject(i);
            if (type.isEmpty() || type.equals(article.getString("type"))) {
                board.add(article);
            }
        }
        return board;
    }

    private JSONObject answer(String page, Map<String, String> form) throws JSONException {
        String type = form.getOrDefault("type", "");
        switch (page) {
            case "list.php": {
                List<JSONObject> board = board(type);
                int from = Math.min((Integer.parseInt(form.get("page")) - 1) * 10, board.size());
                JSONArray list = new JSONArray();
                for (JSONObject article : board.subList(from, Math.min(from + 10, board.size()))) {
                    list.put(new JSONObject().put("index", article.getInt("index")).put("title", article.getString("title")));
                }
                return new JSONObject().put("list", list);
            }
            case "list_detail.php":
                for (JSONObject article : board(type)) {
                    int index = article.getInt("index");
                    if (form.get("index").equals(String.valueOf(index))) {
                        Set<String> devices = readers.computeIfAbsent(index, k -> new HashSet<>());
                        devices.add(form.get("device_id"));
                        return new JSONObject(article, new String[] {"index", "title", "content"}).put("view_count", devices.size());
                    }
                }
                return null;
            case "share_send.php":
                shares.merge(Integer.parseInt(form.get("board_index")), 1, Integer::sum);
                return new JSONObject().put("result", "OK");
            case "recommend_app_list2.php":
                return new JSONObject().put("list", data.getJSONArray("apps"));
            case "noview_count.php": {
                int count = 0;
                for (JSONObject article : board(form.get("word"))) {
                    count += article.getInt("index") > Integer.parseInt(form.get("prayer")) ? 1 : 0;
                }
                return new JSONObject().put("count", count);
            }
            default:
                return null;
        }
    }
}
