package com.oblavel.codebeamer.remoting;

import com.caucho.hessian.client.HessianConnection;
import com.caucho.hessian.client.HessianProxy;
import com.caucho.hessian.client.HessianProxyFactory;
import com.caucho.hessian.client.HessianURLConnection;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.remoting.bean.ServerInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hessian client proxy that keeps one RemoteSession per authentication token and replays that
 * session's cookies on each call. The session for the call in progress travels through a thread
 * local, because the request and response header hooks get no method arguments.
 */
public class RemoteApiProxy extends HessianProxy {
	/** The thread local for the session (and cookie) of the current request. */
	private static final ThreadLocal<RemoteSession> _session = new ThreadLocal<RemoteSession>();

	/** The map of session tokens and sessions. */
	private Map<String, RemoteSession> sessions = new HashMap<String, RemoteSession>(4);

	/** The server information. */
	private ServerInfo serverInfo;

	/**
	 * Construts a new remote api proxy.
	 *
	 * @param url the base URL of the remote API
	 * @param factory the hessian proxy factory
	 */
	public RemoteApiProxy(URL url, HessianProxyFactory factory) {
		super(url, factory);
	}

	/**
	 * Returns the server information.
	 *
	 * @return the server information
	 */
	public ServerInfo getServerInfo() {
		return serverInfo;
	}

	/**
	 * Returns the current sessions.
	 *
	 * @return the current sessions
	 */
	public Map<String, RemoteSession> getSessions() {
		return sessions;
	}

	/**
	 * Returns the remote session with the given token.
	 *
	 * @param token the hessian authentication token
	 * @return the remote session or null
	 */
	public RemoteSession getSession(Object token) {
		RemoteSession session = null;
		if (token != null) {
			synchronized (sessions) {
				session = sessions.get(token);
			}
		}
		return session;
	}

	/**
	 * Associates the given token and session with each other, then returns the remote session.
	 *
	 * @param token the hessian authentication token
	 * @param session the remote session
	 * @return the remote session
	 */
	protected RemoteSession initSession(String token, RemoteSession session) {
		if (token != null) {
			if (session == null) {
				session = new RemoteSession(token, null);
			} else {
				session.setToken(token);
			}
			synchronized (sessions) {
				// store the session in the (hard referenced) session map
				sessions.put(token, session);
			}
		}
		return session;
	}

	/**
	 * Checks the associated session with the given token and returns it.
	 *
	 * @param token the hessian authentication token
	 * @return the remote session or null
	 */
	protected RemoteSession checkSession(String token) {
		RemoteSession session = null;
		if (token != null) {
			synchronized (sessions) {
				// check that the session is in the (hard referenced) session map
				if ((session = sessions.get(token)) == null) {
					sessions.put(token, session = new RemoteSession(token, null));
				}
			}
		}
		return session;
	}

	/**
	 * Removes the associated session for the given token.
	 *
	 * @param token the hessian authentication token
	 */
	protected void closeSession(String token) {
		if (token != null) {
			synchronized (sessions) {
				// removes the session from the (hard referenced) session map
				sessions.remove(token);
			}
		}
	}

	/** {@inheritDoc} */
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String methodName = method.getName();
		Class[] params = method.getParameterTypes();
		if (methodName.equals("equals") && params.length == 1 && params[0].equals(Object.class)) {
			// equals, hashCode and toString are answered locally and never sent to the server.
			return Boolean.valueOf(equals(args[0]));
		}
		if (methodName.equals("hashCode") && params.length == 0) {
			return Integer.valueOf(hashCode());
		}
		if (methodName.equals("toString") && params.length == 0) {
			return toString();
		}

		// After the first successful call, getServerInfo is served from the cached result with no
		// network round trip.
		if (methodName.equals("getServerInfo") && serverInfo != null) {
			return serverInfo;
		}
		if (methodName.equals("getSessionUser") && params.length == 1 && params[0].equals(String.class)) {
			RemoteSession session = getSession(args[0]);
			// A cached user short-circuits the remote call. On a cache miss the session, which may
			// be null, is bound so that the response cookies get recorded.
			if (session != null && session.getUser() != null) {
				return session.getUser();
			}
			// no user set here, but initialize the session for the response
			_session.set(session);

		} else if (methodName.equals("login")) {
			// At login the token is still unknown, so a fresh session collects the response
			// cookies. It is registered under the returned token after the call.
			_session.set(new RemoteSession(null, null));

		} else if (methodName.equals("logout")) {
			RemoteSession session = getSession(args[0]);
			// Shared sessions are only dropped from the local map, so the server-side session
			// stays valid for its other users.
			if (session != null && session.isShared()) {
				// just close the shared session without logging out
				closeSession(session.getToken());
				return null;
			}
			// initialize the session for the response
			_session.set(session);

		} else if (params.length > 0 && params[0].equals(String.class)) {
			// set up the session for the remote call
			_session.set(getSession(args[0]));

		} else if (methodName.equals("batch")) {
			if (args[0] instanceof RemoteApi.BatchMethodCall[]) {
				// An empty batch runs with no session bound, so no cookies are sent or stored. The
				// token is taken from the first call's first argument, which assumes every call in
				// the batch uses the same token.
				if (((RemoteApi.BatchMethodCall[]) args[0]).length > 0) {
					// set up the session for the batch remote call based on the first method call
					RemoteApi.BatchMethodCall firstCall = ((RemoteApi.BatchMethodCall[]) args[0])[0];
					Object token = (firstCall.getArgs())[0];
					_session.set(getSession(token));
				}
			} else {
				assert false : "incorrect call to RemoteApi.batch() method";
			}
		}

		try {
			// process the method call
			Object result = super.invoke(proxy, method, args);

			// These post-call steps run only when the remote call succeeds; if it throws, nothing
			// is cached or stored.
			if (methodName.equals("getServerInfo")) {
				// cache the server information
				serverInfo = (ServerInfo) result;
			} else if (methodName.equals("login")) {
				// store the login result
				initSession((String) result, _session.get());
			} else if (params.length > 0 && params[0].equals(String.class)) {
				if (methodName.equals("logout")) {
					// remove the session
					closeSession((String) args[0]);
				} else {
					// check session usage
					RemoteSession session = checkSession((String) args[0]);
					if (session != null && methodName.equals("getSessionUser")) {
						// store the user
						session.setUser((UserDto) result);
					}
				}
			}
			return result;

		} finally {
			// reset the current session for the request
			_session.set(null);
		}
	}

	/** {@inheritDoc} */
	protected void addRequestHeaders(HessianConnection conn) {
		// The Cookie header is added only while a call is bound to a session that has cookies.
		super.addRequestHeaders(conn);
		// obtain the served session
		RemoteSession session = _session.get();
		if (session != null) {
			// set request cookies
			String cookie = session.getCookie();
			if (cookie != null) {
				conn.addHeader("Cookie", cookie);
			}
		}
	}

	/**
	 * {@inheritDoc} Hessian 4's proxy no longer calls parseResponseHeaders, so it is called here
	 * with the sent connection's URLConnection, which HessianURLConnection keeps private.
	 */
	protected HessianConnection sendRequest(String methodName, Object[] args) throws IOException {
		HessianConnection conn = super.sendRequest(methodName, args);
		if (conn instanceof HessianURLConnection) {
			try {
				Field urlConnection = HessianURLConnection.class.getDeclaredField("_conn");
				urlConnection.setAccessible(true);
				parseResponseHeaders((URLConnection) urlConnection.get(conn));
			} catch (ReflectiveOperationException ex) {
				throw new IOException(ex);
			}
		}
		return conn;
	}

	/** {@inheritDoc} */
	protected void parseResponseHeaders(URLConnection conn) {
		// Cookies are captured before the superclass processes the response. Every Set-Cookie
		// value is merged, and later cookies with the same name overwrite earlier ones.
		RemoteSession session = _session.get();
		if (session != null) {
			// set response cookies
			for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
				if ("Set-Cookie".equals(header.getKey())) {
					for (String value : header.getValue()) {
						session.setCookie(value);
					}
				}
			}
		}
		super.parseResponseHeaders(conn);
	}

	/** {@inheritDoc} */
	public String toString() {
		return getURL().toString();
	}

	/** {@inheritDoc} */
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj != null) {
			// Equality goes by the URL string, so any object whose toString is the same URL
			// compares equal.
			return toString().equals(obj.toString());
		} else {
			return false;
		}
	}

	/** {@inheritDoc} */
	public int hashCode() {
		return getURL().hashCode();
	}

	/** {@inheritDoc} */
	protected void finalize() throws Throwable {
		// logout the remaining sessions
		if (!sessions.isEmpty()) {
			try {
				// obtain the logout method
				Method logout = RemoteApi.class.getMethod("logout", String.class);
				if (logout != null) {
					for (RemoteSession session : sessions.values()) {
						if (!session.isShared()) {
							try {
								// logout from the api
								invoke(null, logout, new Object[] { session.getToken() });
							} catch (Throwable ex) { /* ignore */ }
						}
					}
				}
			} catch (Throwable ex) { /* ignore */ }
			sessions.clear();
		}
		super.finalize();
	}
}
