/*
 * Declares two Apache HttpClient-backed request factories for Spring's REST support and builds the
 * CbRestApi bean on one of them. The two factories are told apart by the qualifiers HTTP and
 * HTTPS. The HTTPS one differs only in having its own SSL context and a Basic Authorization header
 * that its client sends by default with every request.
 */
package com.oblavel.codebeamer.export.msword.application.context;

import com.oblavel.codebeamer.export.infrastructure.loader.rest.CbRestApi;

import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import org.apache.http.Header;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.ssl.SSLContextBuilder;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

@Configuration
public class CbRestApiDi {

  @Qualifier("HTTP")
  @Bean
  public HttpComponentsClientHttpRequestFactory requestFactoryHttp() throws KeyStoreException, NoSuchAlgorithmException, UnsupportedEncodingException, KeyManagementException {
    final CloseableHttpClient httpClient = HttpClients.custom().build();

    final HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
    requestFactory.setHttpClient(httpClient);
    return requestFactory;
  }

  @Qualifier("HTTPS")
  @Bean
  public HttpComponentsClientHttpRequestFactory requestFactoryHttps() throws KeyStoreException, NoSuchAlgorithmException, UnsupportedEncodingException, KeyManagementException {
    final SSLContextBuilder sslContextBuilder = new SSLContextBuilder();
    final String username = "example.user";
    final String password = "<PASSWORD>";
    // The header value is "Basic " followed by the Base64 of user:password encoded as UTF-8.
    // Calling getBytes with a charset name is why UnsupportedEncodingException is declared.
    String authHeaderString = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes("UTF-8"));
    final Header authHeader = new BasicHeader("Authorization", authHeaderString);
    final CloseableHttpClient httpClient = HttpClients.custom()
      .setSSLContext(sslContextBuilder.build())
      .setDefaultHeaders(Arrays.asList(authHeader))
      .build();

    final HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
    requestFactory.setHttpClient(httpClient);
    return requestFactory;
  }

  @Bean
  public CbRestApi cbRestApi(@Qualifier("HTTP") HttpComponentsClientHttpRequestFactory requestFactory) {
    return new CbRestApi(requestFactory);
  }

}
