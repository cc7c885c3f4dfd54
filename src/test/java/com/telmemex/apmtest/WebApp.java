/*
 * Runs inside the monitored JVM. main starts an embedded Tomcat on the port given in args[0], with
 * a temporary base directory, and maps each handler to one path. It also adds a Spring
 * DispatcherServlet, a Jersey servlet and a pass-through filter, then blocks until the process is
 * destroyed. The static port lets handlers in the same JVM, such as ExternalCallsTest.Calls, build
 * URLs back to this server.
 */
package com.telmemex.apmtest;

import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

import restx.annotations.RestxResource;

/** The monitored web app: embedded Tomcat 9 with a handler for each kind of request the agent names. */
public class WebApp {
  /**
   * Written once in main, before any request can arrive.
   */
  static int port;

  public static void main(String[] args) throws Exception {
    port = Integer.parseInt(args[0]);
    Tomcat tomcat = new Tomcat();
    tomcat.setPort(port);
    tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
    Context ctx = tomcat.addContext("", null);
    add(ctx, "plain", new Plain(), "/plain");
    add(ctx, "annotated", new Annotated(), "/annotated");
    add(ctx, "forwarder", new Forwarder(), "/forward");
    // Plain is reused under several servlet names. Transactions are expected under those names,
    // e.g. "/filtered" and "/forwarder", so renaming a servlet here changes what WebRequestsTest
    // must expect.
    add(ctx, "filtered", new Plain(), "/filtered");
    add(ctx, "restx", new RestxCaller(), "/restx");
    add(ctx, "target", new Plain(), "/target");
    add(ctx, "callee", new Plain(), "/callee");
    add(ctx, "external", new ExternalCallsTest.Calls(), "/external");
    add(ctx, "db", new DatabaseTest.Calls(), "/db");
    AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
    spring.register(SpringConfig.class, HelloController.class);
    // Requests to /spring/hello go through DispatcherServlet to HelloController's "/hello"
    // mapping.
    add(ctx, "spring", new DispatcherServlet(spring), "/spring/*");
    // Jersey serves Orders and Items under /jaxrs, e.g. /jaxrs/orders/7 reaches Orders.order with
    // id "7".
    add(ctx, "jersey", new ServletContainer(new ResourceConfig(Orders.class, Items.class)), "/jaxrs/*");
    FilterDef filterDef = new FilterDef();
    filterDef.setFilterName("passing");
    filterDef.setFilter(new Passing());
    ctx.addFilterDef(filterDef);
    FilterMap filterMap = new FilterMap();
    filterMap.setFilterName("passing");
    // The filter applies only to /filtered, so exactly one mapped request passes through a filter
    // chain.
    filterMap.addURLPattern("/filtered");
    ctx.addFilterMap(filterMap);
    // getConnector creates the default HTTP connector on the port set above; embedded Tomcat 9
    // does not create it otherwise.
    tomcat.getConnector();
    tomcat.start();
    // Blocks the main thread so the JVM keeps serving until it is destroyed.
    tomcat.getServer().await();
  }

  static void add(Context ctx, String name, Servlet servlet, String pattern) {
    Wrapper wrapper = Tomcat.addServlet(ctx, name, servlet);
    // Loading on startup runs init when Tomcat starts, so DatabaseTest.Calls has its table before
    // the first /db request.
    wrapper.setLoadOnStartup(1);
    ctx.addServletMappingDecoded(pattern, name);
  }

  public static class Plain extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      try {
        // The 50 ms sleep gives every /plain transaction a minimum of at least 50,000,000 ns,
        // which WebRequestsTest checks.
        Thread.sleep(50);
      } catch (InterruptedException e) {
        throw new IOException(e);
      }
      resp.getWriter().print("plain");
    }
  }

  /**
   * The servlet is also mapped explicitly in main. Its transaction is expected under this URL
   * pattern.
   */
  @WebServlet("/annotated")
  public static class Annotated extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      resp.getWriter().print("annotated");
    }
  }

  public static class Forwarder extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
      // The forward happens inside one request. The test expects one "/forwarder" transaction and
      // none named "/target".
      req.getRequestDispatcher("/target").forward(req, resp);
    }
  }

  public static class Passing implements Filter {
    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
      chain.doFilter(req, resp);
    }
  }

  @Configuration
  @EnableWebMvc
  public static class SpringConfig {
  }

  @Controller
  public static class HelloController {
    @GetMapping("/hello")
    @ResponseBody
    public String hello() {
      return "hello";
    }
  }

  @Path("/orders")
  public static class Orders {
    @GET
    @Path("{id}")
    public String order(@PathParam("id") String id) {
      return "order " + id;
    }
  }

  /**
   * The JAX-RS paths sit only on the interface. Items inherits them, and the request is expected
   * as "/items/list".
   */
  @Path("/items")
  public interface ItemsApi {
    @GET
    @Path("list")
    String list();
  }

  public static class Items implements ItemsApi {
    @Override
    public String list() {
      return "items";
    }
  }

  /**
   * This class is not routed by any framework here. RestxCaller calls its method directly inside a
   * servlet request, and the test expects the request to take its name from this method.
   */
  @RestxResource
  public static class RestxHello {
    @restx.annotations.GET("/hello")
    public String hello() {
      return "restx";
    }
  }

  public static class RestxCaller extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      resp.getWriter().print(new RestxHello().hello());
    }
  }
}
