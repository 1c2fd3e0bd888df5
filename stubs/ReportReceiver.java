// Stand-in for the crash report server, which no machine here has: it takes each report that the
// app POSTs to /smartbus/acra/TeleCanvasUSB, keeps its JSON body as a file in reports/, prints it,
// and answers 200 as a report server would. Run: java stubs/ReportReceiver.java [PORT] (8089).

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ReportReceiver {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path reports = Files.createDirectories(Paths.get("reports"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/smartbus/acra/TeleCanvasUSB", exchange -> {
            if (!exchange.getRequestMethod().equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
            } else {
                byte[] body = exchange.getRequestBody().readAllBytes();
                Path report = reports.resolve("report-" + System.currentTimeMillis() + ".json");
                Files.write(report, body);
                System.out.println(report + ": " + new String(body, StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(200, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("Receiving reports on http://127.0.0.1:" + port + "/smartbus/acra/TeleCanvasUSB");
    }
}
