/*
 * Stand-in for the editor sign-in service (the real service is not part of this project and is
 * not rebuilt). A small JDK-only HTTP server on the loopback interface: POST /api/login with the
 * JSON {"email": ..., "password": ...}; when the pair is in the accounts file given at start (one
 * "email:password" a line; blank lines and lines starting with # are skipped) it answers 200 with
 * {"token": "<random>"}, otherwise 401. Other methods get 405.
 * Run: java stubs.signin.SignInServer ACCOUNTS_FILE [PORT] (port 0 or none: a free port); it
 * prints the sign-in URL to put in the app's "editor_login_url" setting.
 */
package stubs.signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignInServer {

    public static final String PATH = "/api/login";

    private final HttpServer server;
    private final Map<String, String> accounts = new HashMap<>();
    private final AtomicInteger requests = new AtomicInteger();

    private SignInServer(File accountsFile, int port) throws IOException {
        for (String line : Files.readAllLines(accountsFile.toPath(), StandardCharsets.UTF_8)) {
            int colon = line.indexOf(':');
            if (!line.trim().isEmpty() && !line.startsWith("#") && colon > 0) {
                this.accounts.put(line.substring(0, colon).trim(), line.substring(colon + 1));
            }
        }
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext(PATH, this::handle);
        this.server.start();
    }

    /** Starts the server; port 0 picks a free one. */
    public static SignInServer start(File accountsFile, int port) throws IOException {
        return new SignInServer(accountsFile, port);
    }

    public String getLoginUrl() {
        InetSocketAddress address = this.server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + PATH;
    }

    /** Sign-in requests received so far. */
    public int getRequestCount() {
        return this.requests.get();
    }

    public void stop() {
        this.server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        this.requests.incrementAndGet();
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"error\":\"method not allowed\"}");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String email = field(body, "email");
        String password = field(body, "password");
        if (email != null && password != null && password.equals(this.accounts.get(email))) {
            answer(exchange, 200, "{\"token\":\"" + UUID.randomUUID() + "\"}");
        } else {
            answer(exchange, 401, "{\"error\":\"invalid credentials\"}");
        }
    }

    /** The string value of a top-level JSON field, with \" \\ \/ and \\uXXXX escapes undone. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) {
            return null;
        }
        Matcher escape = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        StringBuffer out = new StringBuffer();
        while (escape.find()) {
            String e = escape.group(1);
            String c = e.length() == 5 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16))
                    : e.equals("n") ? "\n" : e.equals("t") ? "\t" : e;
            escape.appendReplacement(out, Matcher.quoteReplacement(c));
        }
        escape.appendTail(out);
        return out.toString();
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: SignInServer ACCOUNTS_FILE [PORT]");
            System.exit(2);
        }
        SignInServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Sign-in stand-in listening at " + server.getLoginUrl());
    }
}
