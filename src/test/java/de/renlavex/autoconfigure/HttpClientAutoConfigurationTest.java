/*
 * Tests a Spring auto-configuration for the Apache HTTP client: binding of properties under the
 * "http." prefix, which connection manager it picks, whether the client sends the configured
 * User-Agent, backing off for beans the application defines, and whether closing the context shuts
 * the pool down. Most tests build their context through load, which registers the
 * auto-configuration directly alongside a configuration class and inline properties. The discovery
 * and back-off tests instead rely on EnableAutoConfiguration. Each test closes its context, so no
 * client or pool outlives it.
 */
package de.renlavex.autoconfigure;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;
import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.logging.AutoConfigurationReportLoggingInitializer;
import org.springframework.boot.test.EnvironmentTestUtils;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

public class HttpClientAutoConfigurationTest
{
  private final Logger LOG = LoggerFactory.getLogger(HttpClientAutoConfigurationTest.class);


  @Test
  public void bindProperties()
  {
    LOG.info("<-- Start Of New Test-Case!");
    // With no properties set, every field holds its default; the test reads the fields directly
    // because it shares their package.
    ConfigurableApplicationContext context = this.load(EmptyConfiguration.class);

    HttpProperties properties = context.getBean(HttpProperties.class);
    Assert.assertNotNull(properties);
    Assert.assertEquals(true, properties.keepAlive);
    Assert.assertEquals(20, properties.maxConnections);
    Assert.assertEquals(2, properties.maxConnectionsPerRoute);
    Assert.assertEquals(-1l, properties.ttl);
    Assert.assertEquals(2000l, properties.validate);
    Assert.assertNull(properties.agent);

    // The first context is closed before a second one is loaded with every property overridden, so
    // each value below must come from the environment and not from a default.
    context.close();
    context = this.load(
        EmptyConfiguration.class,
        "http.keepAlive=false",
        "http.maxConnections=100",
        "http.maxConnectionsPerRoute=20",
        "http.ttl=30000",
        "http.validate=60000",
        "http.agent=IE"
    );

    properties = context.getBean(HttpProperties.class);
    Assert.assertNotNull(properties);
    Assert.assertEquals(false, properties.keepAlive);
    Assert.assertEquals(100, properties.maxConnections);
    Assert.assertEquals(20, properties.maxConnectionsPerRoute);
    Assert.assertEquals(30000l, properties.ttl);
    Assert.assertEquals(60000l, properties.validate);
    Assert.assertEquals("IE", properties.agent);

    context.close();
  }

  @Test
  public void defaultConfiguration()
  {
    LOG.info("<-- Start Of New Test-Case!");
    ConfigurableApplicationContext context = this.load(EmptyConfiguration.class);

    HttpClientConnectionManager clientConnectionManager = context.getBean(HttpClientConnectionManager.class);
    Assert.assertNotNull(clientConnectionManager);
    // With keepAlive left at its default of true, a pooling manager is expected, and its limits
    // must mirror the defaults asserted in bindProperties.
    Assert.assertTrue("Expected an instance of type PoolingHttpClientConnectionManager" , clientConnectionManager instanceof PoolingHttpClientConnectionManager);
    PoolingHttpClientConnectionManager poolingHttpClientConnectionManager = (PoolingHttpClientConnectionManager)clientConnectionManager;
    Assert.assertEquals(20, poolingHttpClientConnectionManager.getMaxTotal());
    Assert.assertEquals(2, poolingHttpClientConnectionManager.getDefaultMaxPerRoute());
    Assert.assertEquals(2000l, poolingHttpClientConnectionManager.getValidateAfterInactivity());

    CloseableHttpClient client = context.getBean(CloseableHttpClient.class);
    Assert.assertNotNull(client);

    context.close();
  }

  @Test
  public void noKeepAlive()
  {
    LOG.info("<-- Start Of New Test-Case!");
    ConfigurableApplicationContext context = this.load(
        EmptyConfiguration.class,
        "http.keepAlive=false");

    HttpClientConnectionManager clientConnectionManager = context.getBean(HttpClientConnectionManager.class);
    Assert.assertNotNull(clientConnectionManager);
    // Turning keep-alive off switches to a basic manager instead of a pool.
    Assert.assertTrue("Expected an instance of type BasicHttpClientConnectionManager" , clientConnectionManager instanceof BasicHttpClientConnectionManager);

    CloseableHttpClient client = context.getBean(CloseableHttpClient.class);
    Assert.assertNotNull(client);

    context.close();
  }

  /**
   * Nothing registers the auto-configuration by hand here: Spring Boot must find it as an
   * application does.
   */
  @Test
  public void registeredAsAutoConfiguration()
  {
    LOG.info("<-- Start Of New Test-Case!");
    ConfigurableApplicationContext context = new AnnotationConfigApplicationContext(Application.class);

    Assert.assertNotNull(context.getBean(CloseableHttpClient.class));

    context.close();
  }

  /**
   * The client sends its GET through a local server, which records the User-Agent it receives.
   */
  @Test
  public void executeRequest() throws Exception
  {
    LOG.info("<-- Start Of New Test-Case!");
    // A one-element array lets the handler lambda store the header, since captured locals must be
    // effectively final.
    final String[] agent = new String[1];
    // Port 0 lets the system pick a free port, which is read back later through getAddress; a
    // backlog of 0 takes the system default.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange ->
    {
      agent[0] = exchange.getRequestHeaders().getFirst("User-Agent");
      // A length of -1 sends the 204 with no body.
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    server.start();
    ConfigurableApplicationContext context = this.load(EmptyConfiguration.class, "http.agent=IE");

    CloseableHttpClient client = context.getBean(CloseableHttpClient.class);
    // Try-with-resources closes the response, which releases its connection back to the manager.
    try (CloseableHttpResponse response = client.execute(
        new HttpGet("http://127.0.0.1:" + server.getAddress().getPort() + "/")))
    {
      Assert.assertEquals(204, response.getStatusLine().getStatusCode());
    }
    // The handler records the header before it responds, so the value is set by the time execute
    // has returned.
    Assert.assertEquals("IE", agent[0]);

    context.close();
    server.stop(0);
  }

  /**
   * The application's own client means no beans from the auto-configuration; the application's own
   * manager is the one the auto-configured client gets.
   */
  @Test
  public void backOff()
  {
    LOG.info("<-- Start Of New Test-Case!");
    ConfigurableApplicationContext context = new AnnotationConfigApplicationContext(OwnClientApplication.class);

    // Only the application's client exists and there is no manager bean at all, which shows the
    // auto-configuration adds neither bean when an HttpClient is already defined.
    Assert.assertEquals(1, context.getBeansOfType(HttpClient.class).size());
    Assert.assertTrue(context.getBeansOfType(HttpClientConnectionManager.class).isEmpty());

    context.close();
    context = new AnnotationConfigApplicationContext(OwnManagerApplication.class);

    Assert.assertNotNull(context.getBean(CloseableHttpClient.class));
    // The manager found is the application's basic one, not an auto-configured pooling manager.
    Assert.assertTrue(context.getBean(HttpClientConnectionManager.class) instanceof BasicHttpClientConnectionManager);

    context.close();
  }

  /**
   * Closing the context shuts the pooling manager down, so it leases no connection afterwards.
   */
  @Test
  public void shutdown() throws Exception
  {
    LOG.info("<-- Start Of New Test-Case!");
    ConfigurableApplicationContext context = this.load(EmptyConfiguration.class);
    HttpClientConnectionManager manager = context.getBean(HttpClientConnectionManager.class);

    // Closing destroys the beans, and that must shut the pooling manager down.
    context.close();
    try
    {
      // A lease from a shut-down pool fails with IllegalStateException; the one-second timeout
      // bounds the wait otherwise, and the AssertionError from Assert.fail is not caught by the
      // handler below.
      manager.requestConnection(new HttpRoute(new HttpHost("127.0.0.1")), null).get(1, TimeUnit.SECONDS);
      Assert.fail("Expected the connection manager to be shut down");
    }
    catch (IllegalStateException e)
    {
      // expected: the pool is shut down
    }
  }

  /**
   * Adds no beans, so everything the load-based tests see comes from the directly registered
   * auto-configuration.
   */
  @Configuration
  static class EmptyConfiguration {}

  /**
   * Relies on EnableAutoConfiguration alone, so the auto-configuration is present only if Spring
   * Boot discovers it.
   */
  @Configuration
  @EnableAutoConfiguration
  static class Application {}

  @Configuration
  @EnableAutoConfiguration
  static class OwnClientApplication
  {
    /**
     * Declared with the HttpClient interface type, which backOff counts by type.
     */
    @Bean
    public HttpClient ownClient()
    {
      return HttpClients.createMinimal();
    }
  }

  @Configuration
  @EnableAutoConfiguration
  static class OwnManagerApplication
  {
    /**
     * A basic manager, so backOff can tell it apart from the pooling one the defaults would
     * produce.
     */
    @Bean
    public HttpClientConnectionManager ownManager()
    {
      return new BasicHttpClientConnectionManager();
    }
  }


  /**
   * Builds and refreshes a context from the auto-configuration, one configuration class and
   * optional key=value properties; the caller owns the returned context and must close it.
   */
  private ConfigurableApplicationContext load(
      Class<?> config,
      String... environment
  )
  {
    AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
    // Properties go into the environment before refresh, because binding to HttpProperties happens
    // during refresh.
    EnvironmentTestUtils.addEnvironment(ctx, environment);
    ctx.register(HttpClientAutoConfiguration.class);
    ctx.register(config);

    AutoConfigurationReportLoggingInitializer report = new AutoConfigurationReportLoggingInitializer();
    // Attaches the initializer so the auto-configuration condition report can be logged for this
    // context, which helps when a bean is unexpectedly absent.
    report.initialize(ctx);

    // Registration and environment setup must all come before refresh, which creates the beans.
    ctx.refresh();
    return ctx;
  }
}
