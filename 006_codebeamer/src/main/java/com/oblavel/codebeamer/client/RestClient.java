/*
 * Sends GET, POST and PUT requests through one shared HTTP client and maps JSON response bodies
 * into a caller-chosen class. Each call builds a fresh context carrying the username and password
 * from the given config. Each call reads the whole body as UTF-8 text and returns it with the
 * status code in a Response. Any failure, including a JSON mapping error, is rethrown as
 * RestClientException.
 */
package com.oblavel.codebeamer.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public enum RestClient {

	/**
	 * This is the only constant, so one HTTP client and one JSON mapper are created when the enum
	 * is first used and are shared by every caller.
	 */
	CLIENT;

	private CloseableHttpClient client;

	private ObjectMapper mapper;

	private RestClient() {
		client = HttpClients.createDefault();
		mapper = new ObjectMapper();
	}

	/**
	 * A status is returned even without a body: a missing or empty entity gives null content, so a
	 * 204 reply becomes Response(204, null).
	 */
	public <T> Response<T> executeGet(String url, RestClientConfig config, Class<T> clazz) throws RestClientException {
		Response<T> result = null;
		CloseableHttpResponse response = null;
		try {
			HttpGet httpGet = new HttpGet(url);
			response = client.execute(httpGet, createContext(config));
			HttpEntity entity = response.getEntity();
			String content = entity != null ? IOUtils.toString(entity.getContent(), "UTF-8") : null;
			result = new Response<T>(response.getStatusLine().getStatusCode(),
					StringUtils.isNotEmpty(content) ? mapper.readValue(content, clazz) : null);
			// Drains the entity after its text has been read so the underlying connection can be
			// released.
			EntityUtils.consume(entity);
		} catch (Exception ex) {
			throw new RestClientException(ex);
		} finally {
			// This runs even when execution or mapping failed, so the response is always closed; a
			// failure while closing is wrapped as well.
			try {
				if (response != null) {
					response.close();
				}
			} catch (IOException ex) {
				throw new RestClientException(ex);
			}
		}
		return result;
	}

	/**
	 * Works the same way as executeGet, except that the caller's entity is sent as the request
	 * body unchanged, so the caller sets its content type.
	 */
	public <T> Response<T> executePost(String url, HttpEntity entity, RestClientConfig config, Class<T> clazz) throws RestClientException {
		Response<T> result = null;
		CloseableHttpResponse response = null;
		try {
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(entity);
			response = client.execute(httpPost, createContext(config));
			HttpEntity responseEntity = response.getEntity();
			String content = responseEntity != null ? IOUtils.toString(responseEntity.getContent(), "UTF-8") : null;
			result = new Response<T>(response.getStatusLine().getStatusCode(),
					StringUtils.isNotEmpty(content) ? mapper.readValue(content, clazz) : null);
			EntityUtils.consume(responseEntity);
		} catch (Exception ex) {
			throw new RestClientException(ex);
		} finally {
			try {
				if (response != null) {
					response.close();
				}
			} catch (IOException ex) {
				throw new RestClientException(ex);
			}
		}
		return result;
	}

	/**
	 * This is the PUT form of executePost and follows the same read, map and close steps.
	 */
	public <T> Response<T> executePut(String url, HttpEntity entity, RestClientConfig config, Class<T> clazz) throws RestClientException {
		Response<T> result = null;
		CloseableHttpResponse response = null;
		try {
			HttpPut httpPut = new HttpPut(url);
			httpPut.setEntity(entity);
			response = client.execute(httpPut, createContext(config));
			HttpEntity responseEntity = response.getEntity();
			String content = responseEntity != null ? IOUtils.toString(responseEntity.getContent(), "UTF-8") : null;
			result = new Response<T>(response.getStatusLine().getStatusCode(),
					StringUtils.isNotEmpty(content) ? mapper.readValue(content, clazz) : null);
			EntityUtils.consume(responseEntity);
		} catch (Exception ex) {
			throw new RestClientException(ex);
		} finally {
			try {
				if (response != null) {
					response.close();
				}
			} catch (IOException ex) {
				throw new RestClientException(ex);
			}
		}
		return result;
	}

	/**
	 * A new context is built for every request so the credentials of one config never stay on the
	 * shared client for a later call. AuthScope.ANY offers them to any host or realm that sends an
	 * authentication challenge.
	 */
	private HttpContext createContext(RestClientConfig config) {
		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(config.getUserName(), config.getPassword()));
		HttpClientContext localContext = HttpClientContext.create();
		localContext.setCredentialsProvider(credentialsProvider);

		return localContext;
	}

}
