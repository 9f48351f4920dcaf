/*
 * Sends GET and POST requests through the Apache HTTP client held by the Spring request factory
 * and turns each response body into a Gson JsonElement. Both public methods go through execute,
 * which treats a status of 400 or above as failure, parses the body otherwise, and releases the
 * connection in a finally block either way. I/O failures from the client are rethrown as
 * CbExportDataLoaderException with the URL in the message, so callers handle one exception type.
 */
package com.oblavel.codebeamer.export.infrastructure.loader.rest;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.oblavel.codebeamer.export.api.loader.CbExportDataLoaderException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

/**
 * Used to send request to the server.
 *
 */
public class CbRestApi {

  private static final Logger logger = LoggerFactory.getLogger(CbRestApi.class);

  private final HttpComponentsClientHttpRequestFactory requestFactory;

  public CbRestApi(HttpComponentsClientHttpRequestFactory requestFactory) {
    this.requestFactory = requestFactory;
  }

  /**
   * Send a GET request to the url
   * @param fullUrl
   * @return an JsonElement object from the response
   */
  public JsonElement sendGet(String fullUrl) {
    logger.info("GET {}", fullUrl);

    HttpGet httpGet = new HttpGet(fullUrl);

    try {
      // The cast is needed because execute returns Object; parseResponse builds its result with
      // getJsonFromResponse, which returns a JsonElement.
      return (JsonElement)execute(httpGet);
    } catch (IOException e) {
      throw new CbExportDataLoaderException("Cannot load " + fullUrl, e);
    }
  }

  /**
   * Send a POST request to the url
   * @param fullUrl
   * @param requestBody this will be sent as JSON request body
   * @return an JsonElement object from the response
   */
  public JsonElement sendPost(String fullUrl, String requestBody) {
    return (JsonElement) post(fullUrl, requestBody);
  }

  private Object post(String fullUrl, String requestBody) {
    logger.info("POST {}", fullUrl);
    logger.debug("RequestBody:\n{}", requestBody);

    HttpPost httpPost = new HttpPost(fullUrl);
    // The body is declared as JSON and encoded as UTF-8, so non-ASCII characters in the request
    // text are sent intact.
    httpPost.addHeader("Content-Type", "application/json");
    httpPost.addHeader("user-agent", "Chrome/68.0.3440.106");
    httpPost.setEntity(new StringEntity(requestBody, "UTF-8"));

    try {
      return execute(httpPost);
    } catch (IOException e) {
      throw new CbExportDataLoaderException("Cannot load " + fullUrl, e);
    }
  }

  private Object execute(HttpRequestBase request) throws IOException {

    HttpResponse response = requestFactory.getHttpClient().execute(request);
    try {
      if (isError(response)) {
        // This exception is thrown inside the try, so the finally block still releases the
        // connection before it reaches the caller.
        throw new CbExportDataLoaderException("Cannot load " + request.getRequestLine().getUri());
      }

      return parseResponse(response);
    } finally {
      // Releasing here, after the body has been read, lets later calls through the same client
      // reuse the connection.
      request.releaseConnection();
    }
  }

  private boolean isError(HttpResponse response) {
    int statusCode = response.getStatusLine().getStatusCode();

    // Only 4xx and 5xx statuses count as errors; any lower status has its body parsed as JSON.
    if (statusCode >= 400) {
      logger.error("CB response: " + statusCode + " " + response.getStatusLine().getReasonPhrase());
      return true;
    }

    return false;
  }

  private Object parseResponse(HttpResponse response) throws IOException {
    return getJsonFromResponse(response);
  }

  private JsonElement getJsonFromResponse(HttpResponse response) throws IOException {
    InputStream responseStream = response.getEntity().getContent();

    // The delimiter "\\A" matches only the start of input, so next() returns the whole stream as
    // one token; an empty body has no token and becomes an empty string.
    Scanner scanner = new Scanner(responseStream, "UTF-8").useDelimiter("\\A");
    String responseStr = scanner.hasNext() ? scanner.next() : "";

    if (logger.isTraceEnabled()) {
      logger.trace("Full response:\n{}", responseStr);
    }

    return (new JsonParser()).parse(responseStr);
  }
}
