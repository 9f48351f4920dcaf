package com.oblavel.codebeamer.security.util;

import com.oblavel.codebeamer.config.utils.ConfigUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.StringTokenizer;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.InterceptingClientHttpRequestFactory;

/**
 * A customized factory class for {@link ClientHttpRequestFactory} objects in
 * order to pass {@link ClientHttpRequestInterceptor} objects with request/response
 * parameters to an HTTP request session.
 */
public class InterceptingRequestFactory extends InterceptingClientHttpRequestFactory {
	/**
	 * Wraps the plain factory with interceptors and keeps both so callers can fetch a given
	 * interceptor again after construction.
	 */
	public static final Logger logger = Logger.getLogger(InterceptingRequestFactory.class);

	private ClientHttpRequestFactory requestFactory;
	private List<? extends ClientHttpRequestInterceptor> interceptors;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public InterceptingRequestFactory(ClientHttpRequestFactory requestFactory, List<? extends ClientHttpRequestInterceptor> interceptors) {
		super(requestFactory, (List) interceptors);
		this.requestFactory = requestFactory;
		this.interceptors = interceptors;
	}

	public InterceptingRequestFactory(RemoteConnection server, List<? extends ClientHttpRequestInterceptor> interceptors) {
		this(new RequestFactory(server), interceptors);
	}

	/**
	 * @return the factory set using the constructor
	 */
	public ClientHttpRequestFactory getRequestFactory() {
		return requestFactory;
	}

	/**
	 * Looks up a ClientHttpRequestInterceptor object in the list given to the
	 * constructor of this object.
	 * @return null, if an object of the given class isn't found in the
	 * list given during the class instantiation
	 */
	public <T extends ClientHttpRequestInterceptor> T getInterceptor(Class<T> type) {
		return findInterceptor(interceptors, type);
	}

	/**
	 * Looks up a ClientHttpRequestInterceptor object of the given class in the given collection.
	 * @return null, if an object of the given class isn't found in the given collection
	 */
	public static <T extends ClientHttpRequestInterceptor> T findInterceptor(Collection<? extends ClientHttpRequestInterceptor> interceptors, Class<T> type) {
		if (type != null && interceptors != null && interceptors.size() > 0)
			for (final ClientHttpRequestInterceptor interceptor : interceptors)
				if (type.isInstance(interceptor))
					return type.cast(interceptor);
		return null;
	}

	/**
	 * Creates a new interceptor of the given interceptor class using the given collection of
	 * previously existing interceptors.
	 * @param interceptorChain a collection for previously existing interceptors to be passed
	 * to a newly created interceptor instance through its constructor
	 */
	@SuppressWarnings("unchecked")
	public static <T extends ClientHttpRequestInterceptor> T createInterceptor(RemoteConnection server, Class<T> interceptorClass, List<ClientHttpRequestInterceptor> interceptorChain) {
		T interceptor = null;
		try {
			// Tries public constructors in declaration order and uses the first one whose
			// parameters can all be supplied. A parameter is filled from the server, an
			// interceptor already in the chain, or one created recursively, which also enters the
			// chain. A dependency cycle between constructors recurses without bound; the resulting
			// error is caught below and the method returns null.
			for (final Constructor<?> constructor : interceptorClass.getConstructors()) {
				final Class<?> paramTypes[] = constructor.getParameterTypes();
				if (paramTypes == null || paramTypes.length == 0) {
					interceptor = (T) constructor.newInstance();
				} else {
					Object paramValues[] = new Object[paramTypes.length];
					for (int i = 0; i < paramTypes.length; ++i) {
						final Class<?> paramType = paramTypes[i];
						if (paramType.isInstance(server))
							paramValues[i] = server;
						else if (ClientHttpRequestInterceptor.class.isAssignableFrom(paramType)) {
							final Class<? extends ClientHttpRequestInterceptor> interceptorType = paramType.asSubclass(ClientHttpRequestInterceptor.class);
							if ((paramValues[i] = findInterceptor(interceptorChain, interceptorType)) == null)
								paramValues[i] = createInterceptor(server, interceptorType, interceptorChain);
						}
						// A parameter that cannot be filled rules out this constructor, and the
						// search moves on to the next.
						if (paramValues[i] == null) {
							paramValues = null;
							break;
						}
					}
					if (paramValues != null)
						interceptor = (T) constructor.newInstance(paramValues);
				}
				if (interceptor != null) {
					// The new instance is added to the chain, so later lookups reuse it instead of
					// building a second one.
					interceptorChain.add(interceptor);
					break;
				}
			}
		} catch (Throwable ex) {
			logger.warn("Creating a " + interceptorClass + " instance for HTTP requests to \"" + server.getServer() + "\" failed", ex);
		}
		return interceptor;
	}

	public static void readInterceptorChains(Configuration config) {
		// Rebuilds the whole map under the lock, so readers see either the old chains or the new
		// ones.
		synchronized(interceptorChains) {
			interceptorChains.clear();
			// Save the "interceptors" attributes of the "remoteServers" tag using the server URL as a key
			final List<String> serverURLs = ConfigUtils.getList(config, "remoteServers.server[@url]");
			if (serverURLs != null && serverURLs.size() > 0) {
				final List<String> interceptors = ConfigUtils.getList(config, "remoteServers.server[@interceptors]");
				for (int i = 0; i < serverURLs.size(); ++i) {
					final String serverURL = StringUtils.trimToNull(serverURLs.get(i));
					if (serverURL != null) {
						// The interceptors attribute is read from the same server entry as the
						// URL. A server without the attribute gets no chain and shifts no others.
						final String interceptorCsv = interceptors != null ? config.getString("remoteServers.server(" + i + ")[@interceptors]") : null;
						if (interceptorCsv != null) {
							final List<Class<? extends ClientHttpRequestInterceptor>> interceptorClasses = new ArrayList<Class<? extends ClientHttpRequestInterceptor>>(4);
							for (StringTokenizer parser = new StringTokenizer(interceptorCsv, ","); parser.hasMoreTokens(); ) {
								final String classname = StringUtils.trimToNull(parser.nextToken());
								if (classname != null)
									try {
										interceptorClasses.add(Class.forName(classname).asSubclass(ClientHttpRequestInterceptor.class));
									} catch (Throwable ex) {
										// Class names that are unknown or not interceptors are
										// logged and left out; the rest of the list is kept.
										logger.warn("<server url=\"" + serverURL + "\" interceptor=\"" + classname + "\"/> is invalid", ex);
									}
							}
							setInterceptorChain(serverURL, interceptorClasses);
						}
					}
				}
			}
		}
	}

	/**
	 * Links the given classes with the given URL identifying a remote HTTP/HTTPS server
	 * so that HTTP requests to that particular URL can pick those in the future.
	 * @param url the URL to set interceptors to be tagged with
	 * @param interceptorClasses a list of classes to construct {@link ClientHttpRequestInterceptor}
	 *   objects for every HTTP request to the aforementioned URL
	 * @return previous chain of classes or null
	 */
	public static List<Class<? extends ClientHttpRequestInterceptor>> setInterceptorChain(String url, List<Class<? extends ClientHttpRequestInterceptor>> interceptorClasses) {
		List<Class<? extends ClientHttpRequestInterceptor>> oldClasses = null;
		if (url != null) {
			if (interceptorClasses != null && interceptorClasses.size() > 0) {
				List<Class<? extends ClientHttpRequestInterceptor>> list = new ArrayList<Class<? extends ClientHttpRequestInterceptor>>(interceptorClasses.size());
				for (final Class<? extends ClientHttpRequestInterceptor> interceptorClass : interceptorClasses)
					if (interceptorClass != null)
						list.add(interceptorClass);
				// Scan the list for classes marked with the '@DependsOn' annotation ...
				if (list.size() > 0) {
					// Breadth-first closure over @DependsOn. contains() stops repeats, so cycles
					// end. For example, A depending on B, and B on C, turns [A] into [A, B, C].
					Queue<Class<? extends ClientHttpRequestInterceptor>> queue = new LinkedList<Class<? extends ClientHttpRequestInterceptor>>(list);
					while (queue.size() > 0) {
						DependsOn annotation = queue.poll().getAnnotation(DependsOn.class);
						if (annotation != null)
							for (final Class<? extends ClientHttpRequestInterceptor> interceptorClass : annotation.value())
								if (interceptorClass != null && !list.contains(interceptorClass)) {
									list.add(interceptorClass);
									queue.add(interceptorClass);
								}
					}
				}
				interceptorClasses = list;
			}
			synchronized(interceptorChains) {
				// An empty or null list removes the URL's chain. Stored lists are unmodifiable, so
				// callers cannot change a shared chain.
				if (interceptorClasses != null && interceptorClasses.size() > 0)
					oldClasses = interceptorChains.put(url, Collections.unmodifiableList(interceptorClasses));
				else
					oldClasses = interceptorChains.remove(url);
			}
		}
		return oldClasses;
	}

	/**
	 * Looks up interceptor classes for the given remote HTTP/HTTPS server URL.
	 * @return a list of classes to construct {@link ClientHttpRequestInterceptor}
	 *   objects for every HTTP request to the aforementioned URL
	 */
	public static List<Class<? extends ClientHttpRequestInterceptor>> getInterceptorChain(String url) {
		// Lookup is by exact URL string, so differently written forms of the same server do not
		// match.
		List<Class<? extends ClientHttpRequestInterceptor>> interceptorClasses = null;
		if (url != null) {
			synchronized(interceptorChains) {
				interceptorClasses = interceptorChains.get(url);
			}
		}
		// Never returns null; a missing chain comes back as an empty list.
		return interceptorClasses != null ? interceptorClasses : Collections.<Class<? extends ClientHttpRequestInterceptor>>emptyList();
	}

	/**
	 * Returns the request factory for the given HTTP/HTTPS server.
	 * @param interceptors a list of interceptors previously created
	 */
	public static ClientHttpRequestFactory getRequestFactory(RemoteConnection server, List<? extends ClientHttpRequestInterceptor> interceptors) {
		final List<Class<? extends ClientHttpRequestInterceptor>> interceptorClasses = getInterceptorChain(server != null ? server.getServer() : null);
		if (interceptorClasses != null && interceptorClasses.size() > 0) {
			final List<ClientHttpRequestInterceptor> interceptorChain = new ArrayList<ClientHttpRequestInterceptor>(interceptorClasses.size() + (interceptors != null ? interceptors.size() : 0));
			if (interceptors != null && interceptors.size() > 0)
				interceptorChain.addAll(interceptors);

			for (final Class<? extends ClientHttpRequestInterceptor> interceptorClass : interceptorClasses)
				if (findInterceptor(interceptorChain, interceptorClass) == null)
					createInterceptor(server, interceptorClass, interceptorChain);
			interceptors = interceptorChain;
		}
		// Without any interceptor a plain RequestFactory is returned, avoiding the wrapping.
		return interceptors != null && interceptors.size() > 0 ? new InterceptingRequestFactory(server, interceptors) : new RequestFactory(server);
	}

	/**
	 * Shared across all threads; every access synchronizes on this map.
	 */
	private static final Map<String, List<Class<? extends ClientHttpRequestInterceptor>>> interceptorChains = new HashMap<String, List<Class<? extends ClientHttpRequestInterceptor>>>();
}
