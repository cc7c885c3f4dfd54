/*
 * Builds and sends the agent's JSON POST requests to the data server. setDataServer has to run
 * first, because the init, data, module and environment URLs are all derived from its argument.
 * fetchInitialAuthToken sends the license key and app name to the init URL and gets back an auth
 * token. sendDataWithUrl then sends payloads with that token and turns the HTTP status into a
 * Response. Both requests share the same standard headers, and when audit mode is on they log
 * their headers and JSON body before writing.
 */
package java.com.chronon.apm.connection;

import java.com.chronon.apm.EnvironmentInfo;
import java.com.chronon.apm.Log;
import java.com.chronon.apm.libs.com.github.kevinsawicki.http.HttpRequest;
import java.com.chronon.apm.libs.org.json.simple.JSONObject;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.com.chronon.apm.libs.org.json.simple.JSONValue;
import java.com.chronon.apm.utils.AgentJarFile;
import java.com.chronon.apm.utils.JSONUtils;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;

/**
 * Performs all POST requests to send data to server
 */
class NetworkConnector {

  static final String API_PATH                 = "/agent/v1";

  private static volatile String BASE_URI;
  private static volatile String URL_INIT;
  public static volatile String URL_DATA;
  public static volatile String URL_MODULES;
  public static volatile String URL_ENVUPDATE;

  private static final String  APPLICATION_JSON = "application/json";
  private static final String  X_LICENSE_KEY    = "X-License-Key";
  private static final String  X_AUTH_TOKEN     = "X-Auth-Token";
  private static final String  X_APP_NAME       = "X-App-Name";

  private static final String  KEY_AUTHTOKEN    = "authtoken";
  private static final String  AGENT_VERSION    = AgentJarFile.getVersion();
  private static final String  USER_AGENT       = "DripStat " + AGENT_VERSION;

  public static volatile boolean auditMode = false;

  public static volatile boolean useSSL = true;

  /**
   * Whether a data server has been set before we start sending data.
   */
  private static volatile boolean dataServerSet = false;

  static void setDataServer(String dataServerUri) {
    // Every endpoint hangs off this base, so a dataServerUri of "X" gives "X/agent/v1/init" and
    // "X/agent/v1/v3/data".
    BASE_URI        = dataServerUri + API_PATH;
    URL_INIT        = BASE_URI + "/init";
    URL_DATA        = BASE_URI + "/v3/data";
    URL_MODULES     = BASE_URI + "/moduleUpdate";
    URL_ENVUPDATE   = BASE_URI + "/envUpdate";
    // The flag is written after all the URLs, so a thread that reads true from hasDataServer also
    // sees the URLs assigned above (volatile write ordering).
    dataServerSet   = true;
  }

  public static boolean hasDataServer() {
    return dataServerSet;
  }

  private static HttpRequest createInitialConnectRequest(AppID appID, EnvironmentInfo environmentInfo) {

    HttpRequest httpRequest = setStandardHeaders(HttpRequest.post(URL_INIT));

    httpRequest.header(X_LICENSE_KEY,  appID.licenseKey);
    httpRequest.header(X_APP_NAME,     appID.appName);

    if (auditMode) {
      // Only the named headers are logged, and their values are read back from the underlying
      // connection rather than from the arguments.
      String headerStr = createHeaderString(httpRequest, X_LICENSE_KEY, X_APP_NAME);
      Log.logger.info(httpRequest + "\n" + headerStr + "\n" + JSONUtils.toJSONString(environmentInfo));
    }

    RawNetworkReaderWriter.writeData(httpRequest, true, environmentInfo);

    return httpRequest;
  }

  private static HttpRequest createDataSendRequest(String authToken, JSONStreamAware data, String url) {

    HttpRequest httpRequest = setStandardHeaders(HttpRequest.post(url));
    httpRequest.header(X_AUTH_TOKEN, authToken);

    if (auditMode) {
      String headerStr = createHeaderString(httpRequest, X_AUTH_TOKEN);
      Log.logger.info(httpRequest + "\n" + headerStr + "\n" + JSONUtils.toJSONString(data));
    }

    RawNetworkReaderWriter.writeData(httpRequest, true, data);

    return httpRequest;
  }

  private static String createHeaderString(HttpRequest request, String... headerNames) {

    StringBuilder b = new StringBuilder("Headers - ");

    for (String headerName : headerNames) {
      // Each header is prefixed with a tab and no newline is added, so all the headers end up on
      // one log line.
      String headerLine = '\t' + headerName + ": " + request.getConnection().getRequestProperty(headerName);
      b.append(headerLine);
    }

    return b.toString();
  }

  private static HttpRequest setStandardHeaders(HttpRequest httpRequest) {
    // Gives every request a 15 second connect timeout and a 20 second read timeout, and accepts
    // gzip responses, which are decompressed when read.
    return httpRequest.accept(APPLICATION_JSON)
        .contentType(APPLICATION_JSON)
        .userAgent(USER_AGENT)
        .connectTimeout((int) TimeUnit.SECONDS.toMillis(15))
        .readTimeout((int) TimeUnit.SECONDS.toMillis(20))
        .acceptGzipEncoding()
        .uncompress(true);
  }

  public static String fetchInitialAuthToken(AppID appID, EnvironmentInfo environmentInfo) {
    try {
      HttpRequest httpRequest = createInitialConnectRequest(appID, environmentInfo);
  
      // Reading the status code completes the request and waits for the server's response.
      int code = httpRequest.code();
      if (code == HttpURLConnection.HTTP_OK) {
        // On 200 the body is parsed as a JSON object and its "authtoken" value is returned as is,
        // which is null if the key is absent.
        JSONObject value = (JSONObject) JSONValue.parse(httpRequest.body());
        return (String) value.get(KEY_AUTHTOKEN);
      } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
        warn401(httpRequest);
      } else {
        requestWarning(httpRequest, code);
      }
    } catch(HttpRequest.HttpRequestException e) {
      Log.logger.warn("fetchInitialAuthToken() - " + e.getCause());
    }

    // Null means no token was obtained: a 401, any other non-200 status, or an
    // HttpRequestException.
    return null;
  }

  /**
   * AUTH_TOKEN_EXPIRED is returned only for a 401, and ERROR covers every other failure.
   */
  public enum DataSendResult {
    OK,
    AUTH_TOKEN_EXPIRED,
    ERROR
  }

  /**
   * msg is non-null only for an OK response to URL_DATA, where it holds the response body.
   */
  public static class Response {
    public final DataSendResult result;
    @CheckForNull
    public final String msg;

    public Response(DataSendResult result) {
      this(result, null);
    }

    public Response(DataSendResult result, String msg) {
      this.result = result;
      this.msg = msg;
    }
  }

  static Response sendDataWithUrl(String authKey, JSONStreamAware data, String url) {
    try {
      HttpRequest httpRequest = createDataSendRequest(authKey, data, url);
  
      int code = httpRequest.code();
      if (code == HttpURLConnection.HTTP_OK) {
        String responseBody = null;
        // Only the data endpoint's body is read, by comparing url with the current URL_DATA; any
        // other URL returns OK with a null msg.
        if(url.equals(URL_DATA)) {
          responseBody = RawNetworkReaderWriter.readResponseBody(httpRequest.getConnection());
          if (auditMode) {
            Log.logger.info("Response: " + responseBody);
          }
        }
        return new Response(DataSendResult.OK, responseBody);
      } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
        warn401(httpRequest);
        return new Response(DataSendResult.AUTH_TOKEN_EXPIRED);
      } else {
        // Falls through to the ERROR result at the end.
        requestWarning(httpRequest, code);
      }
    } catch(HttpRequest.HttpRequestException e) {
      Log.logger.warn("sendData() " + url + " - " + e.getCause());
    } catch(IOException e) {
      Log.logger.warn("sendData() " + url + " - " + e.getCause());
    }

    return new Response(DataSendResult.ERROR);
  }

  private static void requestWarning(HttpRequest httpRequest, int code) {
    // Produces lines such as "500 Internal Server Error <url>".
    String msg = code + " " + httpRequest.message() + " " + httpRequest.url();
    Log.logger.warn(msg);
  }

  private static void warn401(HttpRequest httpRequest) {
    // Logs the body of the 401 response together with the URL.
    Log.logger.warn("401 " + httpRequest.url() + " " + httpRequest.body());
  }
}
