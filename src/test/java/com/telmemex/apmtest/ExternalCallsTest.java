/*
 * The Calls servlet serves WebApp's /external path and sends one request to /callee in the same
 * app with each HTTP client library. Two of those are S3 clients, aimed at the app's port so that
 * they fail locally. The tests read the "Rest/localhost/<library>" child metrics of /external from
 * the shared WebAppRun and expect exactly 1 each. That means a library calling through another
 * instrumented client must not be counted twice.
 */
package com.telmemex.apmtest;

import static org.junit.Assert.assertEquals;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.security.AWSCredentials;
import org.junit.Test;
import org.springframework.web.client.RestTemplate;

import us.monoid.web.Resty;

/** Outgoing HTTP calls made during a request are timed as Rest metrics under its transaction. */
public class ExternalCallsTest {

  /** WebApp's /external: one call with each client to this app; the S3 calls fail and are still timed. */
  public static class Calls extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      // WebApp.port is set in WebApp.main in this same JVM before Tomcat starts, so it already
      // holds the listening port.
      String url = "http://localhost:" + WebApp.port + "/callee";
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      // connect, getResponseCode and reading the body are three uses of one connection, yet the
      // test expects a single HttpURLConnection metric.
      connection.connect();
      connection.getResponseCode();
      connection.getInputStream().readAllBytes();
      try (CloseableHttpClient client = HttpClients.createDefault()) {
        // Consuming the entity reads the body fully, so the response is finished before the client
        // is closed.
        EntityUtils.consume(client.execute(new HttpGet(url)).getEntity());
      }
      new RestTemplate().getForObject(url, String.class);
      new Resty().text(url);
      Jets3tProperties props = new Jets3tProperties();
      // Points JetS3t at this app over plain HTTP. The request reaches WebApp instead of S3, and
      // the exception it throws is caught and ignored.
      props.setProperty("s3service.s3-endpoint", "localhost");
      props.setProperty("s3service.s3-endpoint-http-port", String.valueOf(WebApp.port));
      props.setProperty("s3service.https-only", "false");
      try {
        new RestS3Service(new AWSCredentials("key", "secret"), "test", null, props).listAllBuckets();
      } catch (Exception expected) {
      }
      try {
        // The AWS SDK call is also aimed at this app. With zero error retries it makes a single
        // attempt, which matches the count of 1 expected under S3.
        AmazonS3ClientBuilder.standard()
            .withEndpointConfiguration(new EndpointConfiguration("http://localhost:" + WebApp.port, "us-east-1"))
            .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("key", "secret")))
            .withClientConfiguration(new ClientConfiguration().withMaxErrorRetry(0))
            .build().listBuckets();
      } catch (Exception expected) {
      }
      resp.getWriter().print("external");
    }
  }

  static long calls(String library) throws Exception {
    WebAppRun run = WebAppRun.get();
    // The metric name joins the host, "localhost" here, with the library name, e.g.
    // "Rest/localhost/JetS3t".
    return WebAppRun.count((org.json.simple.JSONArray) run.children("/external").get("Rest/localhost/" + library));
  }

  @Test
  public void jdkHttpUrlConnectionOnceThoughOtherClientsUseIt() throws Exception {
    assertEquals(1, calls("HttpURLConnection"));
  }

  @Test
  public void apacheHttpClientOnceThoughTheS3ClientsUseIt() throws Exception {
    assertEquals(1, calls("HttpClient"));
  }

  @Test
  public void springRestTemplate() throws Exception {
    assertEquals(1, calls("RestTemplate"));
  }

  @Test
  public void resty() throws Exception {
    assertEquals(1, calls("Resty"));
  }

  @Test
  public void jetS3t() throws Exception {
    assertEquals(1, calls("JetS3t"));
  }

  @Test
  public void awsS3() throws Exception {
    assertEquals(1, calls("S3"));
  }
}
