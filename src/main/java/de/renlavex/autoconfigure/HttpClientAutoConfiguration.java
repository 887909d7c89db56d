package de.renlavex.autoconfigure;

import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * Erzeugt einen {@link CloseableHttpClient}, wenn noch kein {@link HttpClient}
 * vorhanden ist.
 * Hierzu wird zunächst ein {@link HttpClientConnectionManager} benötigt. Wenn
 * dieser nicht vorhanden ist, wird eine der folgenden Implementierungen genutzt:
 * <h5>{@link PoolingHttpClientConnectionManager}</h5>
 * Wenn die Eigenschaft {@code http.keep-alive} auf {@code true} gesetzt ist oder
 * nicht vorhanden ist (Standard: keep-alive ist normalerweise {@code true}).
 * <h5>{@link BasicHttpClientConnectionManager}</h5>
 * Wenn die Eigenschaft {@code http.keep-alive} auf {@code false} gesetzt ist.
 */
@ConditionalOnMissingBean(HttpClient.class)
@EnableConfigurationProperties({HttpProperties.class})
public class HttpClientAutoConfiguration
{
  private final Logger LOG = LoggerFactory.getLogger(HttpClientAutoConfiguration.class);

  // The manager is its own bean with its own shutdown, because the client below only borrows it
  // and does not close it.
  @Bean(destroyMethod="shutdown")
  @ConditionalOnMissingBean(HttpClientConnectionManager.class)
  public HttpClientConnectionManager connectionManager(HttpProperties properties)
  {
    if (properties.keepAlive)
    {
      LOG.info("connections are managed by a PoolingHttpClientConnectionManager");
      // A ttl of zero or less, such as the default -1, puts no lifetime limit on pooled
      // connections. The value is in milliseconds.
      PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
          properties.ttl,
          TimeUnit.MILLISECONDS
      );
      // The total cap spans all routes, so the defaults allow 20 connections with at most 2 per
      // host.
      manager.setMaxTotal(properties.maxConnections);
      manager.setDefaultMaxPerRoute(properties.maxConnectionsPerRoute);
      // Connections idle longer than this many milliseconds are checked before reuse.
      manager.setValidateAfterInactivity(properties.validate);
      return manager;
    }
    else
    {
      LOG.info("connections are managed by a BasicClientConnectionManager");
      return new BasicHttpClientConnectionManager();
    }
  }

  @Bean(destroyMethod="close")
  public CloseableHttpClient httpClient(
      HttpClientConnectionManager manager,
      HttpProperties properties)
  {
    // Shared mode stops close() on the client from shutting down the manager. The manager bean's
    // own destroy method does that instead.
    return HttpClients
        .custom()
        .setConnectionManager(manager)
        .setConnectionManagerShared(true)
        .setUserAgent(properties.agent)
        .build();
  }
}
