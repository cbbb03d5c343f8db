// Stand-in for the game's server (not part of the app; the real one can't be had here).
// It answers what the app asks for: the sound file list and files, the product list, the purchase
// callback, and any other path from its data folder; a visitor without a session cookie becomes a
// new player (Set-Cookie and X-Open-Social-Id).
// Run: java stubs/server/GameServer.java PORT DATA_FOLDER   (listens on 127.0.0.1)
package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

public class GameServer implements AutoCloseable {
    private final ServerSocket serverSocket;
    private final Path data;
    private final AtomicInteger players = new AtomicInteger(1000);

    public GameServer(int port, Path data) throws IOException {
        this.data = data;
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "game-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Game server stand-in on http://127.0.0.1:" + server.getPort() + "/ serving " + args[1]);
        Thread.currentThread().join();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> handle(socket), "game-server-request");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String path = URI.create(requestLine[1]).getPath().replaceFirst("^/+", "");
            respond(socket.getOutputStream(), requestLine[0], path, headers, new String(body, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            System.err.println("request failed: " + e);
        }
    }

    private void respond(OutputStream out, String method, String path, Map<String, String> headers, String body)
            throws IOException {
        int status = 200;
        String type = "text/html; charset=utf-8";
        byte[] content;
        if (path.equals("game/manageapi/filelist")) {
            type = "application/json";
            content = fileList("http://" + headers.get("host") + "/").getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("game/manageapi/productlist")) {
            type = "application/json";
            content = Files.readAllBytes(data.resolve("productlist.json"));
        } else if (path.equals("game/shop/callback") && method.equals("POST")) {
            Map<String, String> form = parseForm(body);
            boolean valid = !form.getOrDefault("receipt", "").isEmpty() && !form.getOrDefault("paymentId", "").isEmpty();
            status = valid ? 200 : 400;
            content = (valid ? "OK" : "Bad Request").getBytes(StandardCharsets.UTF_8);
        } else {
            Path file = data.resolve(path).normalize();
            if (file.startsWith(data.normalize()) && Files.isRegularFile(file)) {
                type = contentType(path);
                content = Files.readAllBytes(file);
            } else {
                status = 404;
                content = "Not Found".getBytes(StandardCharsets.UTF_8);
            }
        }
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + (status == 200 ? " OK" : status == 400 ? " Bad Request" : " Not Found") + "\r\n");
        head.append("Content-Type: ").append(type).append("\r\n");
        head.append("Content-Length: ").append(content.length).append("\r\n");
        head.append("Connection: close\r\n");
        if (!headers.getOrDefault("cookie", "").contains("session=")) {
            int player = players.incrementAndGet();
            head.append("Set-Cookie: session=s").append(player).append("\r\n");
            head.append("X-Open-Social-Id: ").append(player).append("\r\n");
        }
        head.append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(content);
        out.flush();
    }

    /** One entry for each file of the sound folder, served under sound/. */
    private String fileList(String base) throws IOException {
        StringBuilder json = new StringBuilder("[");
        try (Stream<Path> files = Files.list(data.resolve("sound")).sorted()) {
            for (Path file : (Iterable<Path>) files::iterator) {
                byte[] bytes = Files.readAllBytes(file);
                String name = file.getFileName().toString();
                if (json.length() > 1) json.append(",");
                json.append("{\"url\":\"").append(base).append("sound/").append(name)
                        .append("\",\"fileName\":\"").append(name)
                        .append("\",\"size\":\"").append(bytes.length)
                        .append("\",\"checksum\":\"").append(sha256(bytes)).append("\"}");
            }
        }
        return json.append("]").toString();
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String contentType(String path) {
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".xml")) return "application/xml";
        if (path.endsWith(".txt")) return "text/plain; charset=utf-8";
        if (path.endsWith(".wav")) return "audio/wav";
        return "text/html; charset=utf-8";
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
