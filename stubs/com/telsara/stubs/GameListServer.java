/*
 * Stand-in for the game-list server, on a free loopback port: GET /xkapi/anti773_gamelist.php?appid=A&ver=V
 * answers the reply of the table file's row for A and V ("appid TAB ver TAB mode|seconds"), and 404 for an
 * app or version that the table does not list.
 */
package com.telsara.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class GameListServer {
    public static HttpServer start(Path table) throws IOException {
        Map<String, String> replies = new HashMap<>();
        for (String line : Files.readAllLines(table)) {
            String[] row = line.split("\t");
            if (row.length == 3 && !line.startsWith("#")) {
                replies.put(row[0] + "\t" + row[1], row[2]);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/xkapi/anti773_gamelist.php", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : (raw == null ? "" : raw).split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            String reply = replies.get(query.get("appid") + "\t" + query.get("ver"));
            byte[] body = (reply == null ? "no such app or version" : reply).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
