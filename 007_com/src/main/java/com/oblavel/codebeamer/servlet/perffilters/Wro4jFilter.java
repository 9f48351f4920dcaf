/*
 * Serves concatenated and minified JavaScript and CSS through wro4j as a servlet filter, with two
 * extra request handlers and a development-mode setup. The constructor registers the handlers
 * before any init. doInit then applies the web.xml settings, forces debug in development mode and
 * installs a manager factory that reads the debug flag from the live configuration, so the switch
 * handler's toggle takes effect without re-initialising. Failures are logged and passed on down
 * the filter chain. getWro4jResource drives the same filter with mock objects to fetch content
 * outside a real request.
 */
package com.oblavel.codebeamer.servlet.perffilters;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.utils.CBMockHttpServletRequest;
import com.oblavel.codebeamer.controller.utils.CBMockHttpServletResponse;
import com.oblavel.codebeamer.taglib.UrlVersioned;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import ro.isdc.wro.config.Context;
import ro.isdc.wro.http.ConfigurableWroFilter;
import ro.isdc.wro.http.handler.ReloadCacheRequestHandler;
import ro.isdc.wro.http.handler.RequestHandlerSupport;
import ro.isdc.wro.http.handler.factory.SimpleRequestHandlerFactory;
import ro.isdc.wro.util.WroUtil;

/**
 * Wro4jFilter servlet filter this will concatenate the *.js and *.css files into one and will minify etc...
 */
public class Wro4jFilter extends ConfigurableWroFilter {
	private static final Logger logger = Logger.getLogger(Wro4jFilter.class);

	public Wro4jFilter() {
		super();
		// Registered here rather than in doInit, so the handler factory is in place before the
		// filter is initialised.
		setupRequestHandlerFactory();
	}

	@Override
	protected void doInit(FilterConfig config) throws ServletException {
		// walk through web.xml and search the filter configuration fields
		super.doInit(config);

		if (Config.isDevelopmentMode()) {
			getConfiguration().setDebug(true);
		}
		// Debug may come from web.xml as well as from development mode, so this check covers both
		// sources.
		if (getConfiguration().isDebug()) {
			// we are in development mode!
			// so we set the resource scanning to happen every second.
			long oldValue = getConfiguration().getResourceWatcherUpdatePeriod();
			logger.info("Using 1 second to detect resource changes because in development mode. Old value was:" + oldValue);
			// The period is replaced by 1 and the old value is logged, so edited source files are
			// picked up almost at once while debugging.
			getConfiguration().setResourceWatcherUpdatePeriod(1);

			getConfiguration().setParallelPreprocessing(true);
		}

		// The override reads isDebug at call time instead of copying the flag, so a later setDebug
		// from the switch handler changes how later resources are built.
		setWroManagerFactory(new Wro4jManagerFactory() {
			@Override
			protected boolean isDebug() {
				return Wro4jFilter.this.getConfiguration().isDebug();
			}
		});
	}

	private void setupRequestHandlerFactory() {
		// add codeBeamer specific Request Handler Factory
		SimpleRequestHandlerFactory requestHandler = new SimpleRequestHandlerFactory();
		requestHandler.addHandler(new RequestHandlerSupport() {
			@Override
			public boolean accept(HttpServletRequest request) {
				String requestURI = request.getRequestURI();
				// Source-map URIs such as /wro/app.js.map are claimed here and answered with an
				// empty 204 instead of being processed by wro4j.
				if (requestURI.endsWith(".js.map")) {
					logger.warn("WRO4J is rejecting request-uri for js source-maps:" + requestURI);
					return Boolean.TRUE;
				} else {
					return Boolean.FALSE;
				}
			}

			@Override
			public void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
				response.setStatus(HttpServletResponse.SC_NO_CONTENT);
			}
		});
		requestHandler.addHandler(new ReloadCacheRequestHandler() {
			private static final String SWITCH_URI = "/debug/switch";
			// Commands are tried in list order and getCommand returns the first one
			// WroUtil.matchesUrl accepts, or null when none match.
			private List<String> commands = Arrays.asList("/", SWITCH_URI);
			private static final String CLEAR_WRO_CACHE_PARAM = "cbClearWroCacheParam";
			
			private String getCommand(final HttpServletRequest request) {
				for (String command : commands) {
					if (WroUtil.matchesUrl(request, command)) {
						return command;
					}
				}
				return null;
			}

			@Override
			public boolean accept(final HttpServletRequest request) {
				return getCommand(request) != null;
			}
			@Override
			public boolean isEnabled() {
				return true;
			}

			private String printStatus() {
				return "Minification is <b>" + (Wro4jFilter.this.getConfiguration().isDebug() ? "OFF" : "ON") + "</b>";
			}

			@Override
			public void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
				// Nothing is written unless the parameter is present and equals "true" in any
				// letter case; otherwise the response is left untouched.
				if (request.getParameter(CLEAR_WRO_CACHE_PARAM) != null && request.getParameter(CLEAR_WRO_CACHE_PARAM).equalsIgnoreCase("true")) {
					final PrintWriter pw = new PrintWriter(response.getOutputStream());
					logger.info("Wro cache cleared!");
					// The inherited reload handler runs first, and the status lines are written
					// after it to the same output stream.
					super.handle(request, response);
					pw.println("<p>Wro cache cleared!</p>");
					
					response.setContentType("text/html");
					final String command = getCommand(request);
					boolean debug = Wro4jFilter.this.getConfiguration().isDebug();
					if (command.equals(SWITCH_URI)) {
						//switch debug mode.
						debug = !debug;
						Wro4jFilter.this.getConfiguration().setDebug(debug);
						logger.info("Wro switching debug mode:" + debug);
						pw.println("<p>Switching Wro to " + printStatus() + "</p>");
						//we must force all Javascript/CSS resources to reload.
						UrlVersioned.newVersionedURLs();
					} else {
						pw.println("<p>Wro status:" + printStatus() + "</p>");
					}
					pw.println("<p><a href='" + request.getContextPath() + "/wro" + SWITCH_URI + "'>Change this by clicking here</a></p>");
					// The writer wraps the response stream and buffers its output, so without this
					// flush the HTML lines could be lost.
					pw.flush();
				}
			}
		});
		setRequestHandlerFactory(requestHandler);
	}

	@Override
	protected void onException(Exception e, HttpServletResponse response, FilterChain chain) {
		try {
			// onException receives no request, so the request is taken from the wro4j Context of
			// the current call.
			HttpServletRequest request = Context.get().getRequest();
			logger.warn("Wro can not process request", e);
			// send it to the normal forward request processing flow
			chain.doFilter(request, response);
		} catch (Throwable th) {
			// Errors from the fallback chain are only logged, so this method never throws.
			logger.error("Failed to process", th);
		}
	}

	/**
	 * Helper to read a WRO resource directly.
	 * 
	 * @param path
	 *            the path to read as WRO resource
	 * @param ctx
	 *            the application context
	 * @return content of the wro file
	 */
	public static String getWro4jResource(String path, ApplicationContext ctx) {
		try {
			MockHttpServletRequest request = new CBMockHttpServletRequest("GET", path);
			ControllerUtils.setupMockHttpServletRequest(request);

			MockHttpServletResponse response = new CBMockHttpServletResponse();

			// The filter is looked up as a Spring bean, so this works only where Wro4jFilter is
			// registered in the given context.
			Wro4jFilter wro4jFilter = ctx.getBean(Wro4jFilter.class);

			wro4jFilter.doFilter(request, response, new MockFilterChain());

			return response.getContentAsString();
		} catch (Throwable th) {
			logger.warn("Can not get resource <" + path + ">", th);
			// Any failure, including a missing bean, is logged and yields null rather than an
			// exception.
			return null;
		}
	}
}
