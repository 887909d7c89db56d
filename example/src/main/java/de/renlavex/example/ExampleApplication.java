package de.renlavex.example;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * An example application that uses the library: it fetches each URL given on the command line
 * with the auto-configured client and prints the status line and body.
 */
@SpringBootApplication
public class ExampleApplication
{
  public static void main(String[] args) throws Exception
  {
    ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args);
    try
    {
      CloseableHttpClient client = context.getBean(CloseableHttpClient.class);
      // Options such as --http.agent=... are Spring Boot's properties, not URLs.
      for (String url : context.getBean(ApplicationArguments.class).getNonOptionArgs())
      {
        try (CloseableHttpResponse response = client.execute(new HttpGet(url)))
        {
          System.out.println(response.getStatusLine());
          System.out.println(EntityUtils.toString(response.getEntity()));
        }
      }
    }
    finally
    {
      context.close();
    }
  }
}
