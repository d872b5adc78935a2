// Stand-in for the shop's server www.shop.example, which can't be had here.
// Run from the project's root as root: java stubs/ShopServer.java
// Port 80 (HTTP): serves the files beside this one (appbtn.txt, showall.jpg).
// Port 23: reads the one line that the app sends, e.g. `>~ 2026/12/16 (0912345678) <1234> "000000"`,
// and answers the address of that request's page on the shop, built from its code and phone.
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ShopServer {
    static final Path FILES = Path.of("stubs");

    public static void main(String[] args) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
        http.createContext("/", exchange -> {
            Path file = FILES.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(FILES) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();

        try (ServerSocket orders = new ServerSocket(23)) {
            System.out.println("ShopServer: HTTP on 80, orders on 23");
            while (true) {
                try (Socket socket = orders.accept()) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    String line = reader.readLine();
                    System.out.println("ShopServer: got " + line);
                    if (line == null || line.isEmpty()) continue;
                    socket.getOutputStream().write(pageFor(line).getBytes(StandardCharsets.UTF_8));
                    socket.getOutputStream().flush();
                }
            }
        }
    }

    // The order's page: its code (the first word) and the phone (inside the parentheses).
    static String pageFor(String line) {
        String code = line.split(" ", 2)[0];
        int open = line.indexOf('('), close = line.indexOf(')');
        String phone = open >= 0 && close > open ? line.substring(open + 1, close) : "";
        return "https://www.shop.example/order.htm?code=" + URLEncoder.encode(code, StandardCharsets.UTF_8)
                + "&phone=" + URLEncoder.encode(phone, StandardCharsets.UTF_8);
    }
}
