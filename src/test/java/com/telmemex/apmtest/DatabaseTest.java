/*
 * The Calls servlet serves WebApp's /db path inside the monitored app. The first three tests read
 * the child metrics that the shared WebAppRun recorded under the /db transaction. The parser test
 * instead calls SQLParsingManager directly in the test JVM, which shows how statements map to
 * metric names and which ones get none.
 */
package com.telmemex.apmtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;

import java.com.chronon.apm.db.sql.parse.SQLParsingManager;
import java.io.IOException;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.dbcp2.BasicDataSource;
import org.json.simple.JSONArray;
import org.junit.Test;

/** Database calls made during a request are timed as SQL and Mongo metrics under its transaction. */
public class DatabaseTest {

  /** WebApp's /db: JDBC on H2, directly and through a dbcp2 pool, and a Mongo call to a closed port. */
  public static class Calls extends HttpServlet {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after its last connection closes, so
     * the table made in init survives for later requests and for the pool.
     */
    static final String URL = "jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1";
    final BasicDataSource pool = new BasicDataSource();

    @Override
    public void init() throws ServletException {
      pool.setUrl(URL);
      try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement()) {
        // Runs once, at servlet init. A second init in the same JVM would fail because the table
        // already exists.
        s.execute("create table orders (id int, item varchar(20))");
      } catch (SQLException e) {
        throw new ServletException(e);
      }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      try (Connection direct = DriverManager.getConnection(URL); Connection pooled = pool.getConnection()) {
        try (Statement s = direct.createStatement()) {
          // One plain SELECT on orders, counted under SQL/SELECT/orders. "call 1" has no parsed
          // name and is expected under SQL/Other, once.
          s.executeQuery("select count(*) from orders").close();
          s.execute("call 1");
        }
        // Each prepared statement runs on both connections. This gives INSERT 2 calls and SELECT 1
        // + 2 = 3 calls, the counts the test expects.
        for (Connection c : new Connection[] {direct, pooled}) {
          try (PreparedStatement p = c.prepareStatement("insert into orders values (?, ?)")) {
            p.setInt(1, 1);
            p.setString(2, "book");
            p.executeUpdate();
          }
          try (PreparedStatement p = c.prepareStatement("select item from orders where id = ?")) {
            p.setInt(1, 1);
            p.executeQuery().close();
          }
        }
      } catch (SQLException e) {
        throw new IOException(e);
      }
      int closedPort;
      // Binding port 0 gets a free port, and closing the socket right away leaves nothing
      // listening, so the Mongo insert cannot connect.
      try (ServerSocket socket = new ServerSocket(0)) {
        closedPort = socket.getLocalPort();
      }
      // The 300 ms timeouts bound how long the failing insert holds up the request.
      MongoClient mongo = new MongoClient(new ServerAddress("localhost", closedPort),
          MongoClientOptions.builder().serverSelectionTimeout(300).connectTimeout(300).build());
      try {
        // The insert fails and the MongoException is swallowed; the test still expects at least
        // one Mongo/all call.
        mongo.getDB("shop").getCollection("orders").insert(new BasicDBObject("item", "book"));
      } catch (MongoException expected) {
      } finally {
        mongo.close();
      }
      resp.getWriter().print("db");
    }
  }

  static long calls(String metric) throws Exception {
    // A metric absent from the /db children gives a null array, which count turns into 0.
    return WebAppRun.count((JSONArray) WebAppRun.get().children("/db").get(metric));
  }

  @Test
  public void plainStatementsAreTimedAndTheUnreadableOneAsOther() throws Exception {
    assertEquals(1, calls("SQL/Other"));
  }

  @Test
  public void preparedStatementsDirectAndPooledAreTimedOnceEach() throws Exception {
    assertEquals(2, calls("SQL/INSERT/orders"));
    assertEquals(3, calls("SQL/SELECT/orders"));
  }

  @Test
  public void aFailedMongoCallIsTimed() throws Exception {
    assertTrue(calls("Mongo/all") >= 1);
  }

  @Test
  public void theParserFindsOperationAndMainTable() {
    SQLParsingManager parser = SQLParsingManager.INSTANCE;
    // The second argument is always null here. An alias is ignored, quotes and leading spaces are
    // dropped, and a schema prefix is kept in the table name.
    assertEquals("SQL/SELECT/orders", parser.parse("select * from orders where id=?", null).metricName());
    assertEquals("SQL/SELECT/orders", parser.parse("SELECT o.id FROM orders o JOIN items i ON o.id = i.id", null).metricName());
    assertEquals("SQL/INSERT/orders", parser.parse("insert into orders (id) values (?)", null).metricName());
    assertEquals("SQL/UPDATE/orders", parser.parse("update orders set item = ? where id = ?", null).metricName());
    assertEquals("SQL/DELETE/orders", parser.parse("  delete from \"orders\" where id = 1", null).metricName());
    assertEquals("SQL/SELECT/shop.orders", parser.parse("select * from shop.orders", null).metricName());
    assertNull(parser.parse("call 1", null));
    assertNull(parser.parse("not sql at all", null));
  }
}
