/*
 * Builds Hessian client proxies for the remote API from one shared factory. Calls for RemoteApi
 * types get a RemoteApiProxy handler. The connect overloads differ only in how the session is
 * supplied: none, an explicit RemoteSession, or one built from the HTTP session and cookies of a
 * servlet request.
 */
package com.oblavel.codebeamer.remoting;

import com.caucho.hessian.client.HessianProxyFactory;
import com.caucho.hessian.io.HessianRemoteObject;
import com.oblavel.codebeamer.controller.ControllerUtils;

import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class RemoteApiFactory extends HessianProxyFactory {
    /**
     * Created lazily in getInstance, which is synchronized so that only one instance is ever
     * built.
     */
    protected static RemoteApiFactory Instance;
    
	/**
	 * Boolean.getBoolean is true only when the system property holds "true" (case ignored); it is
	 * read once, when the class is loaded.
	 */
	private static final boolean isChunkedPost = Boolean.getBoolean("remote-api-isChunkedPost");

	protected RemoteApiFactory() {
		// Wraps the inherited serializer factory, so default serialization stays underneath the
		// custom one.
		setSerializerFactory(new RemoteServiceSerializerFactory(getSerializerFactory()));
		setOverloadEnabled(true);
		setChunkedPost(isChunkedPost);
	}
	
    public synchronized static RemoteApiFactory getInstance() {
        if (null == Instance) {
            Instance = new RemoteApiFactory();
        }
        
        return Instance;
    }
    
    @Override
    public Object create(Class api, String url, ClassLoader loader) throws MalformedURLException {
    	Object proxy = null;
    	
    	if (RemoteApi.class.isAssignableFrom(api)) {
    		// The proxy also implements HessianRemoteObject, and its handler gets this factory.
    		proxy = Proxy.newProxyInstance(loader, new Class[] { api, HessianRemoteObject.class }, new RemoteApiProxy(new URL(url), this));
    	}
    	else {
    		proxy = super.create(api, url, loader);
    	}

        return proxy;
    }
    
    public RemoteApi connect(String url) throws MalformedURLException {
    	return (RemoteApi) create(RemoteApi.class, url);
    }
    
    public RemoteApi connect(RemoteSession session, String url) throws MalformedURLException {
    	if (session == null || session.getToken() == null) {
    		throw new IllegalArgumentException("Illegal RemoteSession");
    	}
    	
    	RemoteApi api = connect(url);
    	// The cast holds because create attached a RemoteApiProxy handler to every RemoteApi proxy
    	// it made.
    	RemoteApiProxy proxy = (RemoteApiProxy) Proxy.getInvocationHandler(api);
    	session.setShared(true);
		proxy.getSessions().put(session.getToken(), session);
		
		return api;
    }
    
	public RemoteApi connect(HttpServletRequest request, String url) throws MalformedURLException {
		if (request != null) {
			HttpSession session = request.getSession(false);
			if (session != null) {
				// The HTTP session id is used as the token; each cookie is passed as
				// "name=value;".
				RemoteSession login = new RemoteSession(session.getId(), null);
				Cookie[] cookies = request.getCookies();		
				if (cookies != null && cookies.length > 0) {
					for (Cookie cookie : cookies) {
						login.setCookie(cookie.getName() + "=" + cookie.getValue() + ";");
					}
				}
				
				return connect(login, url);
			}
		}
		
		// Reached when the request is null or has no session; getSession(false) never creates one.
		throw new IllegalArgumentException("Illegal HttpServletRequest or HttpSession");
	}
    
    public RemoteApi connect(HttpServletRequest request) throws MalformedURLException {
    	// The URL is derived before the check; without a session the connection is made with no
    	// RemoteSession.
    	String url = ControllerUtils.getRemoteApiUrl(request);
    	if (request != null && request.getSession(false) != null) {
    		return connect(request, url);
    	}
    	return connect(url);
    }
}
