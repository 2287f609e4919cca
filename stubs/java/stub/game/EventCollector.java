// Stand-in for the analytics server (not part of this project): an HTTP server on localhost that
// takes each POST, undoes the queue's XOR and gzip, prints the JSON payload on one line and answers.
// Run it alone with: java stubs/java/stub/game/EventCollector.java 8080
package stub.game;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public final class EventCollector {
  private static final byte[] KEY = "PLACEHOLDER_KEY".getBytes(StandardCharsets.UTF_8);

  /** The JSON payloads received, in order. */
  public final List<String> received = new CopyOnWriteArrayList<>();
  /** The status it answers with. */
  public volatile int status = 200;
  private final HttpServer server;

  public EventCollector(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String url() {
    return "http://localhost:" + server.getAddress().getPort() + "/events";
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (InputStream in = exchange.getRequestBody()) {
      byte[] body = in.readAllBytes();
      for (int i = 0; i < body.length; i++) {
        body[i] ^= KEY[i % KEY.length];
      }
      try (InputStream gzip = new GZIPInputStream(new ByteArrayInputStream(body))) {
        String json = new String(gzip.readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(json);
        received.add(json);
      }
    }
    exchange.sendResponseHeaders(status, -1);
    exchange.close();
  }

  public static void main(String[] args) throws IOException {
    EventCollector collector = new EventCollector(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("collecting at " + collector.url());
  }
}
