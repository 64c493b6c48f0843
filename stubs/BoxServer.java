/*
 * Stand-in for the game's box server, which is not rebuilt here. It serves, on 127.0.0.1,
 * port 80 (the box site: GET /games/<game>.ini from stubs/games) and port 20000
 * (/apiwadmin.php?method=login|createaccount|modifypassword|checkrmb|paytogame|checkpay),
 * with accounts in memory, loaded from stubs/accounts ("account password balance" a line).
 * Run alone from the project's root: java stubs/BoxServer.java
 * stubs/hosts, given to the JVM as -Djdk.net.hosts.file, points the app's host name here.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BoxServer {
    private static final Path DIR = Path.of("stubs");
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Double> balances = new HashMap<>();
    private final Set<String> payments = new HashSet<>();

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("box server on 127.0.0.1:80 and 127.0.0.1:20000");
    }

    public static BoxServer start() throws IOException {
        BoxServer box = new BoxServer();
        for (String line : Files.readAllLines(DIR.resolve("accounts"))) {
            String[] cells = line.trim().split("\\s+");
            if (cells.length == 3) {
                box.passwords.put(cells[0], cells[1]);
                box.balances.put(cells[0], Double.parseDouble(cells[2]));
            }
        }
        for (int port : new int[] {80, 20000}) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/games/", box::game);
            server.createContext("/apiwadmin.php", box::api);
            server.start();
        }
        return box;
    }

    private void game(HttpExchange exchange) throws IOException {
        String name = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/games/".length()), StandardCharsets.UTF_8);
        Path file = DIR.resolve("games").resolve(name);
        if (!name.endsWith(".ini") || name.contains("/") || !Files.isRegularFile(file)) {
            send(exchange, 404, "not found");
            return;
        }
        // the app splits the file on "\r\n"
        send(exchange, 200, String.join("\r\n", Files.readAllLines(file)) + "\r\n");
    }

    private synchronized void api(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String method = query.getOrDefault("method", "");
        String account = query.getOrDefault("account", "");
        String password = query.getOrDefault("password", "");
        String paid = account + "\n" + query.get("game") + "\n" + query.get("server");
        String answer;
        if (method.equals("createaccount")) {
            if (passwords.containsKey(account)) {
                answer = error("账号已存在");
            } else {
                passwords.put(account, password);
                balances.put(account, 0.0);
                answer = "{\"result\":0}";
            }
        } else if (!password.equals(passwords.get(account))) {
            answer = error("账号或密码错误");
        } else if (method.equals("login")) {
            answer = "{\"result\":0}";
        } else if (method.equals("modifypassword")) {
            passwords.put(account, query.getOrDefault("passwordnew", ""));
            answer = "{\"result\":0}";
        } else if (method.equals("checkrmb")) {
            answer = "{\"result\":0,\"rmb\":" + balances.get(account) + "}";
        } else if (method.equals("paytogame")) {
            double rmb = Double.parseDouble(query.getOrDefault("rmb", "0"));
            if (rmb > balances.get(account)) {
                answer = error("余额不足");
            } else {
                balances.put(account, balances.get(account) - rmb);
                payments.add(paid);
                answer = "{\"result\":0,\"rmb\":" + balances.get(account) + "}";
            }
        } else if (method.equals("checkpay")) {
            answer = payments.contains(paid) ? "{\"result\":0}" : error("尚未到账");
        } else {
            answer = error("未知方法");
        }
        send(exchange, 200, answer);
    }

    private static String error(String message) {
        return "{\"result\":1,\"errormsg\":\"" + message + "\"}";
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
