package com.google.sitebuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.signature.SignatureMethod;

/**
 * The Google Sitebuilder Service. This class handles all communication with Google
 * Sitebuilder: requesting a google site verification token and linking a site.
 */
public class SiteBuilderService {

  // The OAuth token for the anonymous user.
  private String token;

  // The secret key for anonymous user.
  private String tokenSecret;

  // Whether to use the beta server or the prod server.
  private boolean isBeta;

  // The number of retries allowed when a request fails.
  private int retry = 3;

  // The sitebuilder server to issue requests to.
  private String baseUrl;

  // The APP_ID for Sitebuilder beta server.
  private static final String BETA_APP_ID = "store-dev";

  // The APP_ID for Sitebuilder production server.
  private static final String PROD_APP_ID = "google-business-sitebuilder";

  /**
   * Sent as the op parameter of the verification-token request; link requests send no op.
   */
  private static final String GET_V_TOKEN = "getverificationtoken";

  // Don't allow users to use this function.
  private SiteBuilderService() {}

  /**
   * An exception indicates fail to obtain the google site verification token
   */
public static class  GetVerificationTokenException extends Exception {
    public GetVerificationTokenException(String msg) {
        super(msg);
    }

    public GetVerificationTokenException(Throwable throwable) {
        super(throwable);
    }
}


  /**
   * This constructor initializes a SitebuilderService using an OAuth token
   * and secret for an anonymous user.
   *
   * @param token OAUTH token for an anonymous user
   * @param tokenSecret the secret key paired with the above token key.
   */
  public SiteBuilderService(String token, String tokenSecret, boolean isBeta) {
    this.token = token;
    this.tokenSecret = tokenSecret;
    this.isBeta = isBeta;

    String appId = isBeta ? BETA_APP_ID : PROD_APP_ID;
    // The sitebuilder.host setting (host[:port]), when set, takes the place of the server's host.
    String host = System.getProperty("sitebuilder.host", appId + ".appspot.com");
    this.baseUrl = "https://" + host + "/_action/link";
  }

  /**
   * Update the number of tries allowed when a request fails.
   *
   * @param retry the number of tries allowed
   */
  public void setRetry(int retry) {
    // Zero and negative values are ignored, so retry stays at least 1 and each request is
    // attempted at least once.
    if (retry > 0) {
      this.retry = retry;
    }
  }

  /**
   * Requests the google site verification token for a site. Returns the first
   * response line when it starts with "google-site-verification", otherwise
   * throws once all tries are used up.
   */
  public String getVerificationToken(String siteUrl, String verificationFilename) throws GetVerificationTokenException {
    // Initialize an OAuth consumer to sign the http request.
    OAuthConsumer consumer = new DefaultOAuthConsumer("anonymous",
        "anonymous", SignatureMethod.HMAC_SHA1);

    // Set anonymous token to be used
    consumer.setTokenWithSecret(this.token, this.tokenSecret);

    // Construct the url
    String url = baseUrl + "?op=" + GET_V_TOKEN
        + "&domain=" + URLEncoder.encode(siteUrl, StandardCharsets.UTF_8)
        + "&token=" + URLEncoder.encode(verificationFilename, StandardCharsets.UTF_8);

    // A client that will issue the request to sitebuilder server
    URL server = null;
    String result = "";
    try {
        server = new URL(url);
    } catch (MalformedURLException e1) {
            throw new GetVerificationTokenException("Error: MalformedURLException, url = " + url);
    }

    // Only a non-200 status or an unexpected first line leads to another try. Any signing or I/O
    // exception ends the loop at once by throwing, so network failures are not retried here.
    for (int i = 0; i < retry; ++i) {
      try {
        // This cast holds because baseUrl always uses the https scheme.
        HttpsURLConnection conn = (HttpsURLConnection) server.openConnection();

        // Sign the request
        consumer.sign(conn);

        // Signing adds request headers, so it has to happen before connect; headers cannot be set
        // once the connection is open.
        conn.connect();
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
          InputStream is = conn.getInputStream();
          InputStreamReader isr = new InputStreamReader(is);
          BufferedReader br = new BufferedReader(isr);

          // The reader is closed once the first line is read, also when reading it fails.
          String str;
          try {
            str = br.readLine();
          } finally {
            br.close();
          }
          // This is a prefix match, so the whole first line is returned as the token, not just the
          // prefix.
          if (str != null && str.startsWith("google-site-verification")) {
            result = str;
            return result;
          } else {
            result = str;
          }
        } else {
          result = "Error: response code=" + conn.getResponseCode();
        }
      } catch (OAuthMessageSignerException e) {
          throw new GetVerificationTokenException(e);
      } catch (OAuthExpectationFailedException e) {
           throw new GetVerificationTokenException(e);
      } catch (IOException e) {
         throw new GetVerificationTokenException(e);
      }
    }
    // Reached only when every try failed. The message carries the last result, which reads "Error:
    // null" if the last 200 response had an empty body.
    throw new GetVerificationTokenException("Error: " + result);
  }


  /**
   * Sends a link request to the sitebuilder server for a certain site.
   *
   * @param subdomain the subdomain string, i.e. the first label of the site's host name.
   * @param domain the domain string the subdomain belongs to.
   * @return The response from the Sitebuilder server. If the request succeeds,
   *     the response is "Success". Otherwise the last error message or
   *     response line received.
   */
  public String link(String subdomain, String domain, String linkToken) {
    // Initialize an OAuth consumer to sign the http request.
    OAuthConsumer consumer = new DefaultOAuthConsumer("anonymous",
        "anonymous", SignatureMethod.HMAC_SHA1);

    // Set anonymous token to be used
    consumer.setTokenWithSecret(this.token, this.tokenSecret);

    // Construct the url
    String url = baseUrl + "?domain=" + URLEncoder.encode(domain, StandardCharsets.UTF_8)
        + "&subdomain=" + URLEncoder.encode(subdomain, StandardCharsets.UTF_8)
        + "&token=" + URLEncoder.encode(linkToken, StandardCharsets.UTF_8);

    // A client that will issue the request to sitebuilder server
    URL server = null;
    String result = "";
    try {
        server = new URL(url);
    } catch (MalformedURLException e1) {
            // link reports problems through its return value and never throws.
            return "Error: MalformedURLException, url = " + url;
    }

    for (int i = 0; i < retry; ++i) {
      try {
        HttpsURLConnection conn = (HttpsURLConnection) server.openConnection();

        // Sign the request
        consumer.sign(conn);

        conn.connect();
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
          InputStream is = conn.getInputStream();
          InputStreamReader isr = new InputStreamReader(is);
          BufferedReader br = new BufferedReader(isr);

          // The reader is closed once the first line is read, also when reading it fails.
          String str;
          try {
            str = br.readLine();
          } finally {
            br.close();
          }
          // An exact match is needed; any other first line counts as a failed try.
          if (str != null && "Success".equals(str)) {
            result = str;
            return result;
          } else {
            result = str;
          }
        } else {
          result = "Error: response code=" + conn.getResponseCode();
        }
      } catch (OAuthMessageSignerException e) {
        // Unlike getVerificationToken, OAuth and I/O failures here are recorded and the loop goes
        // on to the next try.
        result = "Error: Oauth error";
      } catch (OAuthExpectationFailedException e) {
        result = "Error: Oauth error";
      } catch (IOException e) {
        result = "Error: IOException, " + e.getMessage();
      }
    }
    // The last try's outcome. This is null if that try got a 200 response with an empty body.
    return result;
  }


}
