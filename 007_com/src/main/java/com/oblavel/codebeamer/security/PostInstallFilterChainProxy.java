/*
 * Servlet filter that passes requests straight down the chain while Config reports that an
 * installation is running. Otherwise it hands them to the delegate filter set through setDelegate.
 */
package com.oblavel.codebeamer.security;

import com.oblavel.codebeamer.Config;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.springframework.web.filter.GenericFilterBean;

public class PostInstallFilterChainProxy extends GenericFilterBean {

	private GenericFilterBean delegate;

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc) throws IOException, ServletException {
		if (Config.isInstallationRunning()) {
			logger.info("Filter is post install state!");
			fc.doFilter(req, res);
		}
		else {
			// Without a delegate the request still goes on, with a warning, so an unconfigured
			// proxy does not block requests.
			if (this.delegate == null) {
				logger.warn("Filter delegate is null!");
				fc.doFilter(req, res);
			}
			else {
				this.delegate.doFilter(req, res, fc);
			}
		}
	}

	public void setDelegate(GenericFilterBean delegate) {
		this.delegate = delegate;
	}

}
