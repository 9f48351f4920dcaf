/*
 * Sends REST requests to one remote server by extending Spring's RestTemplate: every execute call,
 * and the header-adding get, turns a relative URL into an absolute one through the
 * RemoteConnection before handing it to RestTemplate. The constructors that take a
 * RemoteConnection wrap requests in an InterceptingRequestFactory holding the interceptors. The
 * accessors unwrap that factory to reach the underlying SimpleClientHttpRequestFactory or a given
 * interceptor, such as the cookie handler that yields the session id. Request and response bodies
 * are converted only as JSON or form/multipart.
 */
package com.oblavel.codebeamer.security.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Provides REST access using a 'SimpleClientHttpRequestFactory' request factory.
 */
public class RestHttpClient extends RestTemplate {

	/**
	 * Null when built with the factory-only constructor; absoluteUrl then passes URLs through
	 * unchanged, and getServerUrl and getUsername need it to be set.
	 */
	private RemoteConnection server;

	public RestHttpClient(ClientHttpRequestFactory requestFactory) {
		super(requestFactory);

	 	MappingJackson2HttpMessageConverter jsonConverter = new MappingJackson2HttpMessageConverter();

		FormHttpMessageConverter multiPartConverter = new FormHttpMessageConverter();
		// Multipart parts holding objects are written as JSON by this same converter.
		multiPartConverter.addPartConverter(jsonConverter);

		List<HttpMessageConverter<?>> converters = new ArrayList<HttpMessageConverter<?>>(4);
		converters.add(multiPartConverter);
		converters.add(jsonConverter);

		// Replaces RestTemplate's default converter list, so only these two handle bodies, and the
		// form converter is tried first.
		setMessageConverters(converters);
	}

	/**
	 * Creates a new InterceptingRequestFactory with the specified remote-server connection credentials
	 */
	public RestHttpClient(RemoteConnection server, List<? extends ClientHttpRequestInterceptor> interceptors) {
		this(InterceptingRequestFactory.getRequestFactory(server, interceptors));
		// Assigned only after the delegated constructor returns; the request factory received the
		// server directly.
		this.server = server;
	}

	/**
	 * Creates a new InterceptingRequestFactory with the specified server credentials
	 */
	public RestHttpClient(RemoteConnection server) {
		this(server, null);
	}

	/**
	 * Getter of the remote credentials
	 */
	protected RemoteConnection getServer() {
		return server;
	}

	/**
	 * Getter of the remote server URL
	 */
	public String getServerUrl() {
		return server.getServer();
	}

	/**
	 * Getter of the remote server username
	 */
	public String getUsername() {
		return server.getUsername();
	}

	/**
	 * Returns the SimpleClientHttpRequestFactory
	 */
	public SimpleClientHttpRequestFactory getSimpleRequestFactory() {
		ClientHttpRequestFactory requestFactory = super.getRequestFactory();
		// Unwraps one level, so the intercepting factory's own delegate is what gets checked
		// below.
		if (requestFactory instanceof InterceptingRequestFactory) {
			requestFactory = ((InterceptingRequestFactory) requestFactory).getRequestFactory();
		}
		// Null when the base factory is of another type.
		return (requestFactory instanceof SimpleClientHttpRequestFactory ? (SimpleClientHttpRequestFactory) requestFactory : null);
	}

	/**
	 * Searches for the interceptor with the specified class
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public <T extends ClientHttpRequestInterceptor> T getInterceptor(Class<T> type) {
		ClientHttpRequestFactory requestFactory = super.getRequestFactory();
		if (requestFactory instanceof InterceptingRequestFactory) {
			return ((InterceptingRequestFactory) requestFactory).getInterceptor(type);
		}
		// Null when the client was built directly from a plain factory, since no intercepting
		// factory exists to hold interceptors.
		return null;
	}

	/**
	 * Returns the named cookie value
	 */
	public String getCookie(String name) {
		CookieHandlerInterceptor cookieHandler = getInterceptor(CookieHandlerInterceptor.class);
		// Null both when no cookie handler is installed and when it has no such cookie.
		return (cookieHandler != null ? cookieHandler.getCookie(name) : null);
	}

	/**
	 * Returns the current JSESSIONID
	 */
	public String getSessionId() {
		return getCookie("JSESSIONID");
	}

	/**
	 * Perform a 'get' operation with the given headers
	 */
	public <T> T get(String url, final HttpHeaders headers, ResponseExtractor<T> responseExtractor, Object... urlVariables) throws RestClientException {
		// Calls super.execute rather than this.execute, so the URL is made absolute only once,
		// here.
		return super.execute(absoluteUrl(url), HttpMethod.GET, new RequestCallback(){
			@Override
			public void doWithRequest(ClientHttpRequest request) throws IOException {
				// Adds the given headers after those already on the request; for a name present in
				// both, putAll replaces the existing values.
				if (headers != null && !headers.isEmpty()) {
					request.getHeaders().putAll(headers);
				}
			}
		}, responseExtractor, urlVariables);
	}

	/**
	 * An absolute URL version of the execute method
	 */
	@Override
	public <T> T execute(String url, HttpMethod method, RequestCallback requestCallback, ResponseExtractor<T> responseExtractor, Object... urlVariables) throws RestClientException {
		return super.execute(absoluteUrl(url), method, requestCallback, responseExtractor, urlVariables);
	}

	/**
	 * An absolute URL version of the execute method
	 */
	@Override
	public <T> T execute(String url, HttpMethod method, RequestCallback requestCallback, ResponseExtractor<T> responseExtractor, Map<String, ?> urlVariables) throws RestClientException {
		return super.execute(absoluteUrl(url), method, requestCallback, responseExtractor, urlVariables);
	}

	/**
	 * Prepends the server URL to the specified URL
	 */
	protected String absoluteUrl(String url) {
		// Without a server the URL is used exactly as given.
		return (server != null ? server.getAbsoluteUrl(url): url);
	}

}
