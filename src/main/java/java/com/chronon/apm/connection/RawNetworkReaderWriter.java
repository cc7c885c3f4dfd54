/*
 * Handles HTTP bodies as bytes. The JSON is encoded as UTF-8 and gzipped when compress is set, and
 * the response is read as UTF-8 after being un-gzipped when its Content-Encoding says gzip.
 * writeData must be the last step of building a request, since it sets its own header and then
 * sends. readResponseBody works on the connection after the request has been sent.
 */
package java.com.chronon.apm.connection;

import java.com.chronon.apm.libs.com.github.kevinsawicki.http.HttpRequest;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.com.chronon.apm.utils.JSONUtils;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Request and response bodies at the byte level: UTF-8 JSON, gzip on the way out when asked and
 * on the way in when the response says so.
 */
class RawNetworkReaderWriter {

  private static final Charset UTF8 = Charset.forName("UTF-8");

  /**
   * Returns the body of a GET, whatever the status. Timeouts as in NetworkConnector.
   */
  static String httpGet(String url) {
    // Connect timeout is 15 s and read timeout is 20 s, both converted to milliseconds because
    // HttpRequest takes an int of millis.
    return HttpRequest.get(url)
        .connectTimeout((int) TimeUnit.SECONDS.toMillis(15))
        .readTimeout((int) TimeUnit.SECONDS.toMillis(20))
        .body();
  }

  /**
   * Writes the JSON as the request body, which sends the request. The Content-Encoding header is
   * set here before the body; all other headers must be set before this call.
   */
  static void writeData(HttpRequest httpRequest, boolean compress, JSONStreamAware data) {
    // The whole JSON text is built in memory before anything is sent.
    final byte[] json = JSONUtils.toJSONString(data).getBytes(UTF8);
    if (compress) {
      // The header must be set before send, because sending opens the request body and no headers
      // can be added after that.
      httpRequest.header(HttpRequest.HEADER_CONTENT_ENCODING, HttpRequest.ENCODING_GZIP);
      httpRequest.send(gzip(json));
    } else {
      httpRequest.send(json);
    }
  }

  private static byte[] gzip(byte[] bytes) {
    // The initial capacity guesses a 4:1 ratio, for example 4000 bytes gives 1064; the stream
    // grows when the guess is too small.
    final ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length / 4 + 64);
    try {
      final GZIPOutputStream gzipOut = new GZIPOutputStream(out);
      gzipOut.write(bytes);
      // close writes the gzip trailer, so it must come before toByteArray or the data would be
      // truncated.
      gzipOut.close();
    } catch (IOException e) {
      // Streams in memory do not throw.
      throw new RuntimeException(e);
    }
    return out.toByteArray();
  }

  /**
   * Reads the response body of a connection whose request has been sent (e.g. after
   * HttpRequest.code()). The connection does not decode gzip itself, so it is decoded here.
   */
  static String readResponseBody(HttpURLConnection connection) throws IOException {
    InputStream in = connection.getInputStream();
    try {
      // The header is compared ignoring case; a missing header gives null, and equalsIgnoreCase
      // returns false for it, so the raw stream is read.
      if (HttpRequest.ENCODING_GZIP.equalsIgnoreCase(connection.getContentEncoding()))
        in = new GZIPInputStream(in);
      final Reader reader = new InputStreamReader(in, UTF8);
      final StringWriter body = new StringWriter();
      final char[] buffer = new char[4096];
      int read;
      // Reads in 4096-char chunks until the end of the stream.
      while ((read = reader.read(buffer)) != -1)
        body.write(buffer, 0, read);
      return body.toString();
    } finally {
      // Closing the outermost stream also closes the connection stream it wraps.
      in.close();
    }
  }
}
