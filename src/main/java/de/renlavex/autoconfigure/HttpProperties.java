/*
 * Holds the settings bound under the "http" prefix, which HttpClientAutoConfiguration reads
 * through package-private fields to choose and configure the connection manager and client.
 */
package de.renlavex.autoconfigure;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("http")
public class HttpProperties
{
  boolean keepAlive = true;
  /**
   * This field and the next three are applied only when keepAlive is true, i.e. to the pooling
   * manager.
   */
  int maxConnections = 20;
  int maxConnectionsPerRoute = 2;
  /**
   * Milliseconds; -1 keeps pooled connections from expiring by age.
   */
  long ttl = -1;
  int validate = 2000;
  String agent = null;

  public void setKeepAlive(boolean keepAlive)
  {
    this.keepAlive = keepAlive;
  }

  public void setMaxConnections(int maxConnections)
  {
    this.maxConnections = maxConnections;
  }

  public void setMaxConnectionsPerRoute(int maxConnectionsPerRoute)
  {
    this.maxConnectionsPerRoute = maxConnectionsPerRoute;
  }

  public void setTtl(long ttl)
  {
    this.ttl = ttl;
  }

  public void setValidate(int validate)
  {
    this.validate = validate;
  }

  public void setAgent(String agent)
  {
    this.agent = agent;
  }
}
