// Stand-in for the public speed-test server that SpeedTestActivity calls (out of reach here). It
// serves HTTPS on this machine with its own self-signed certificate (server.p12; trust.p12 holds the
// certificate alone for the clients), and `hosts` points the server's name at 127.0.0.1.
//   GET  /__down?bytes=N  streams N bytes, and stops without harm when the client closes early
//   POST /__up            reads and discards the whole streamed body, then answers 200 with its size
// Run: java stubs/SpeedStub.java [port], 443 by default.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SpeedStub {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(Path.of(System.getProperty("stub.dir", "stubs"), "server.p12").toFile())) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/__down", SpeedStub::download);
        server.createContext("/__up", SpeedStub::upload);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("SpeedStub listening on https://127.0.0.1:" + port);
    }

    static void download(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        long remaining = query != null && query.startsWith("bytes=") ? Long.parseLong(query.substring(6)) : 0;
        byte[] chunk = new byte[64 * 1024];
        try (exchange) {
            exchange.sendResponseHeaders(200, remaining > 0 ? remaining : -1);
            OutputStream body = exchange.getResponseBody();
            while (remaining > 0) {
                int n = (int) Math.min(chunk.length, remaining);
                body.write(chunk, 0, n);
                remaining -= n;
            }
        } catch (IOException closedByClient) {
            // The client stops reading when its test window ends.
        }
    }

    static void upload(HttpExchange exchange) throws IOException {
        try (exchange) {
            long received = exchange.getRequestBody().transferTo(OutputStream.nullOutputStream());
            byte[] answer = Long.toString(received).getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
        }
    }
}
