// A stand-in for the remote Sitebuilder server, which can't be reached from here. It serves
// GET /_action/link over HTTPS on 127.0.0.1 with the key in stubs/localhost.p12, issues site
// verification codes and links sites. Run from the project root:
//   java stubs/SiteBuilderServer.java PORT TOKEN

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteBuilderServer {

  // The verification code issued to each domain.
  private static final Map<String, String> codes = new ConcurrentHashMap<>();

  // The sites linked so far, as subdomain.domain.
  private static final Set<String> linked = ConcurrentHashMap.newKeySet();

  // The OAuth token that requests have to carry.
  private static String token;

  public static void main(String[] args) throws Exception {
    token = args[1];
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
      keys.load(in, password);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);

    HttpsServer server = HttpsServer.create(
        new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/_action/link", SiteBuilderServer::handle);
    server.start();
    System.out.println("Sitebuilder stand-in on https://localhost:" + args[0] + "/_action/link");
  }

  private static void handle(HttpExchange exchange) throws IOException {
    Map<String, String> query = parse(exchange.getRequestURI().getRawQuery(), "&");
    String auth = exchange.getRequestHeaders().getFirst("Authorization");
    Map<String, String> oauth = parse(auth != null && auth.startsWith("OAuth ")
        ? auth.substring(6).replace("\"", "").replace(" ", "") : null, ",");
    String op = query.get("op");
    String domain = query.get("domain");
    int status = 200;
    String answer;
    if (!"anonymous".equals(oauth.get("oauth_consumer_key"))
        || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))
        || empty(oauth.get("oauth_signature")) || !token.equals(oauth.get("oauth_token"))) {
      status = 401;
      answer = "Error: not signed with the anonymous OAuth token";
    } else if ("getverificationtoken".equals(op) && !empty(domain) && !empty(query.get("token"))) {
      String code = code(domain + "/" + query.get("token"));
      codes.put(domain, code);
      answer = "google-site-verification: " + code;
    } else if (op == null && !empty(domain) && !empty(query.get("subdomain"))
        && !empty(query.get("token"))) {
      if (query.get("token").equals(codes.get(domain))) {
        linked.add(query.get("subdomain") + "." + domain);
        answer = "Success";
      } else {
        answer = "Error: domain not verified: " + domain;
      }
    } else {
      status = 400;
      answer = "Error: bad request";
    }
    System.out.println(exchange.getRequestURI() + " -> " + status + " " + answer
        + ("Success".equals(answer) ? " (linked: " + linked + ")" : ""));
    byte[] body = (answer + "\n").getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  // Splits name=value pairs, decoding each.
  private static Map<String, String> parse(String text, String separator) {
    Map<String, String> pairs = new HashMap<>();
    if (text != null) {
      for (String pair : text.split(separator)) {
        String[] parts = pair.split("=", 2);
        pairs.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
            parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
      }
    }
    return pairs;
  }

  private static boolean empty(String value) {
    return value == null || value.isEmpty();
  }

  // A short hex digest of the domain and the verification file name.
  private static String code(String text) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(text.getBytes(StandardCharsets.UTF_8));
      return HexFormat.of().formatHex(digest, 0, 8);
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
