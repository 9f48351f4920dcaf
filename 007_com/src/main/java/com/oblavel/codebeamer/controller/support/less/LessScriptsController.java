/*
 * Serves requests for .less paths as compiled CSS. The request handler looks up the CSS through a
 * WithCache keyed by the path within the application and writes it to the response. The protected
 * renderLessScript(path) does the compiling: it reads the file from the ApplicationContext and
 * runs it through wro4j's Less4jProcessor, configured from the injected filter. Any failure while
 * producing or writing the CSS ends as a 404.
 */
package com.oblavel.codebeamer.controller.support.less;

import com.google.common.base.Supplier;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.servlet.perffilters.Wro4jFilter;
import com.oblavel.codebeamer.servlet.perffilters.Wro4jManagerFactory;
import com.oblavel.codebeamer.utils.SafeStopWatch;
import com.oblavel.codebeamer.utils.ehcache.WithCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.ehcache.Cache;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.util.UrlPathHelper;

import ro.isdc.wro.config.Context;
import ro.isdc.wro.config.jmx.WroConfiguration;
import ro.isdc.wro.extensions.processor.css.Less4jProcessor;
import ro.isdc.wro.model.group.processor.Injector;
import ro.isdc.wro.model.group.processor.InjectorBuilder;
import ro.isdc.wro.model.resource.Resource;
import ro.isdc.wro.model.resource.ResourceType;

/**
 * Controller that compiles <a href="http://lesscss.org/">Less</a> stylesheets to CSS.
 * 
 * @see #renderLessScript(HttpServletRequest, HttpServletResponse)
 */
@Controller
public class LessScriptsController {

	private static final Logger logger = Logger.getLogger(LessScriptsController.class);
	
	/**
	 * Optional: the bean named lessScriptCache is injected when it exists, and setCache can
	 * replace it.
	 */
	@Autowired(required = false)
	@Qualifier("lessScriptCache")
	private Cache cache;
	
	@Autowired
	private Wro4jFilter wroFilter;
	
	@Autowired
	private ApplicationContext applicationContext;
	
	private UrlPathHelper urlPathHelper = new UrlPathHelper();
	
	/**
	 * Renders the requested less file as CSS. The result is cached, keyed by the path
	 * within the application.
	 * 
	 * @throws IOException
	 */
	@RequestMapping("**/*.less")
	public void renderLessScript(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/css");
		
		final SafeStopWatch sw = new SafeStopWatch();
		sw.start();
		
		// A null wroFilter is taken as the sign that the container did not wire this object, so
		// its fields are filled in from the request before use.
		if (wroFilter == null) {
			ControllerUtils.autoWire(this, request);
		}

		final String path = urlPathHelper.getPathWithinApplication(request);
		if (logger.isDebugEnabled()) {
			logger.debug("Less-view is processing path <"+path+">");
		}
		// The cache key is the path within the application, for example /css/main.less, so every
		// request for that file shares one entry.
		final WithCache<String, String> withCache = new WithCache<String, String>(cache, path);
		// In development mode the entry gets a time-to-live of 1, so edited .less files are not
		// served stale.
		if (Config.isDevelopmentMode()) {
			// In development time it live only a very limited amount of time,
			// so in dev-deployment there will be no caching effects
			withCache.setTimeToLive(1);
		}
		
		try {
			// The supplier only defers the compile; WithCache decides whether it runs or a stored
			// string is returned.
			String css = withCache.call(new Supplier<String>() {
				@Override
				public String get() {
					return renderLessScript(path);
				}
			});
			response.getWriter().print(css);
		} catch (Throwable th) {
			// Throwable is caught so that a missing file, a Less syntax error or the runtime
			// wrapper thrown by the compile all answer 404 instead of propagating.
			logger.warn("Can not render less file " + path, th);
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
		
		sw.stop();
		if (logger.isDebugEnabled()) {
			logger.debug("Time to render <"+path+"> was: "+sw.getLastTaskTimeMillis()+"ms");
		}
	}

	/**
	 * Performance critical operation. Do not use this without {@link #cache}.
	 */
	protected String renderLessScript(String path) {
		logger.info("Resolving less-css script: <"+path+">");
		StringWriter writer = new StringWriter();

		WroConfiguration config = wroFilter.getConfiguration();
		// A wro4j Context is created only when none is set, and the finally block unsets only the
		// one created here, so a caller's context is left in place.
		boolean wasContextSet = Context.isContextSet();
		if (!wasContextSet) {
			Context.set(Context.standaloneContext(), config);
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("WRO context is already set for "+path+", so not creating one");
			}
		}
		try {
			// The injector comes from a factory that reports debug as off, and it injects the
			// processor's dependencies before the processor is used.
			Injector injector = InjectorBuilder.create(new Wro4jManagerFactory() {
                @Override
                protected boolean isDebug() {
                    //wro4j debug mode is too verbose, so disable that
                    return false;
                }
            }).build();
			Less4jProcessor lessCssProcessor = new Less4jProcessor();
			injector.inject(lessCssProcessor);
			
			Resource resource = Resource.create(path, ResourceType.CSS);
			InputStream lessScript = applicationContext.getResource(path).getInputStream();
			Reader reader = new InputStreamReader(lessScript);
			try {
				// The reader is closed in finally whether processing succeeds or throws. The
				// writer is in memory and needs no closing.
				lessCssProcessor.process(resource, reader, writer);			
			} finally {
				//If something goes wrong let's close the stream to prevent a leak
				IOUtils.closeQuietly(reader);
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug("CSS script processed: <"+writer.toString()+">");
			}
		} catch (IOException ex) {
			// IOException is wrapped unchecked because this code runs inside Supplier.get, which
			// cannot throw checked exceptions.
			throw new CodebeamerRuntimeException(ex);
		} finally {
			if (!wasContextSet) {
				Context.unset();
			}
		}
		
		return writer.toString();
	}
	
	public void setCache(Cache cache) {
		this.cache = cache;
	}

}
