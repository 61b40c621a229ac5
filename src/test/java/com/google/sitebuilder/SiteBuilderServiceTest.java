/*
 * Tests SiteBuilderService against an in-process HTTPS server on a loopback port that answers
 * /_action/link from a scripted list. startServer runs once before all tests. It makes the JVM
 * trust the server's key store and points the sitebuilder.host property at the server's port. Each
 * test builds its service through service(), which loads that test's answers and resets the
 * request count. The handler copies the last query and Authorization header into static fields,
 * and the assertions read them after each call.
 */
package com.google.sitebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SiteBuilderServiceTest {

  private static HttpsServer server;

  // What the server answers, one entry a request, the last one repeated: "500" is that status,
  // anything else a 200 with that body.
  private static String[] answers;

  // The requests seen since the last service() call, and the last one's query and Authorization
  // header.
  private static int requests;
  private static String query;
  private static String auth;

  @BeforeClass
  public static void startServer() throws Exception {
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    keys.load(new FileInputStream("stubs/localhost.p12"), password);
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/_action/link", exchange -> {
      // requests++ counts every request, including those past the end of the script, and Math.min
      // repeats the last answer; with {"500", "x"} requests 0, 1 and 2 get "500", "x" and "x".
      String answer = answers[Math.min(requests++, answers.length - 1)];
      query = exchange.getRequestURI().getRawQuery();
      auth = exchange.getRequestHeaders().getFirst("Authorization");
      byte[] body = answer.equals("500") ? new byte[0] : answer.getBytes("UTF-8");
      // A length of -1 sends no body at all, while 0 would mean a chunked body in this server API;
      // so "500" and "" both answer with no body.
      exchange.sendResponseHeaders(answer.equals("500") ? 500 : 200, body.length > 0 ? body.length : -1);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    // The trust store is the same file that holds the server's key, so the client accepts the
    // server's certificate; these properties have to be set before the service opens its first
    // connection.
    System.setProperty("javax.net.ssl.trustStore", "stubs/localhost.p12");
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    System.setProperty("sitebuilder.host", "localhost:" + server.getAddress().getPort());
  }

  @AfterClass
  public static void stopServer() {
    server.stop(0);
  }

  /**
   * Call this before each round of assertions, since the request count compared afterwards only
   * counts from here.
   */
  private static SiteBuilderService service(String... serverAnswers) {
    answers = serverAnswers;
    requests = 0;
    return new SiteBuilderService("tok", "secret", true);
  }

  @Test
  public void getVerificationTokenReturnsFirstLineOfSignedRequest() throws Exception {
    assertEquals("google-site-verification: abc",
        service("google-site-verification: abc\nmore").getVerificationToken("example.com", "g1.html"));
    // The query is compared as one raw string, so the service must send the parameters in exactly
    // this order and unencoded.
    assertEquals("op=getverificationtoken&domain=example.com&token=g1.html", query);
    assertTrue(auth, auth.startsWith("OAuth ") && auth.contains("oauth_token=\"tok\""));
  }

  @Test
  public void linkReturnsSuccess() {
    assertEquals("Success", service("Success").link("www", "example.com", "code"));
    assertEquals("domain=example.com&subdomain=www&token=code", query);
  }

  @Test
  public void triesUntilAGoodAnswer() throws Exception {
    assertEquals("google-site-verification: x",
        service("500", "google-site-verification: x").getVerificationToken("a.com", "f"));
    assertEquals(2, requests);

    SiteBuilderService once = service("500", "google-site-verification: x");
    once.setRetry(1);
    // With setRetry(1) the 500 is never retried and ends the call after one request.
    assertThrows(once, "Error: Error: response code=500", 1);

    SiteBuilderService twice = service("nope");
    twice.setRetry(2);
    // The test expects setRetry(0) to leave the earlier value of 2 in place rather than to disable
    // requests.
    twice.setRetry(0);
    assertThrows(twice, "Error: nope", 2);
  }

  @Test
  public void failuresEndInTheLastAnswer() throws Exception {
    // Without setRetry, an answer that is never good ends after three requests.
    assertThrows(service("nope"), "Error: nope", 3);
    assertEquals("nope", service("nope").link("www", "a.com", "t"));
    assertEquals(3, requests);
    // An empty 200 body makes link return null.
    assertNull(service("").link("www", "a.com", "t"));

    String host = System.getProperty("sitebuilder.host");
    // The host is changed only while the service is built and is restored before the calls; the
    // test therefore expects the service to read the property in its constructor.
    System.setProperty("sitebuilder.host", "localhost:1");
    SiteBuilderService unreachable = service("Success");
    System.setProperty("sitebuilder.host", host);
    // link reports the connection failure in its returned string, while getVerificationToken
    // throws it as the exception's cause.
    assertTrue(unreachable.link("www", "a.com", "t").startsWith("Error: IOException, "));
    try {
      unreachable.getVerificationToken("a.com", "f");
      fail();
    } catch (SiteBuilderService.GetVerificationTokenException e) {
      assertTrue(e.getCause() instanceof java.io.IOException);
    }
  }

  // getVerificationToken throws with that message after that many requests.
  private static void assertThrows(SiteBuilderService service, String message, int tries) {
    try {
      service.getVerificationToken("a.com", "f");
      fail();
    } catch (SiteBuilderService.GetVerificationTokenException e) {
      assertEquals(message, e.getMessage());
      // requests is counted by the server handler, so this checks the number of requests that
      // actually reached the server.
      assertEquals(tries, requests);
    }
  }
}
