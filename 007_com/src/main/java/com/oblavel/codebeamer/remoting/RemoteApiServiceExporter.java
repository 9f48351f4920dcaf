package com.oblavel.codebeamer.remoting;

import com.caucho.hessian.io.SerializerFactory;
import com.caucho.hessian.server.HessianSkeleton;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.remoting.caucho.HessianServiceExporter;
import org.springframework.web.util.NestedServletException;

/**
 * Hessian service exporter of the remote API, keeping the current request available per thread.
 */
public class RemoteApiServiceExporter extends HessianServiceExporter {

	/**
	 * Holds the servlet request being served by this thread, so code further down the call can
	 * read it through getCurrentRequest.
	 */
	private static ThreadLocal<HttpServletRequest> currentRequestHolder = new ThreadLocal<HttpServletRequest>();

	static {
		// Lowers Hessian skeleton logging to SEVERE only, which keeps routine call failures out of
		// the log.
		Logger.getLogger(HessianSkeleton.class.getName()).setLevel(Level.SEVERE);
	}

	public RemoteApiServiceExporter() {
		super();
		setSerializerFactory(new RemoteServiceSerializerFactory(new SerializerFactory()));
	}

	@Override
	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		currentRequestHolder.set(request);
		try{
			super.handleRequest(request, response);
		} catch(NestedServletException ex){
			// A nested servlet failure (e.g. a reply that cannot be written) is logged at the level
			// the skeleton's logger lets through and swallowed rather than propagated to the container.
			Logger.getLogger(HessianSkeleton.class.getName()).log(Level.SEVERE, ex.toString(), ex);
			return;
		} finally{
			// Per-thread state is reset after every request, including failed ones, so it cannot
			// leak into the next request on a pooled thread.
			currentRequestHolder.remove();

			SessionCache.setInstance(null);
			LicenseCodeImpl.activate(null);
		}
	}

	public static HttpServletRequest getCurrentRequest() {
		return currentRequestHolder.get();
	}
}
