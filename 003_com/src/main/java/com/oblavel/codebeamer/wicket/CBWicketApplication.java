/*
 * Configures the Wicket web application and connects it to Spring. At startup, init mounts
 * bookmarkable page URLs, sets resource and render options, registers a fixed list of docroot
 * images as shared resources, installs the Spring component injector and then injects this
 * application's own @SpringBean fields. Later it applies the upload limit. The other helpers
 * (getHTTPServletRequest, getUser, getContextPath) read the HTTP request bound to the current
 * Wicket request cycle, so they only work while a request is being handled. The Spring context
 * arrives by one of three routes: the test constructor, the ApplicationContextAware callback, or
 * field injection.
 */
package com.oblavel.codebeamer.wicket;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wicket.components.jsp.RequestResourceManagerAdapterForWicket;
import com.oblavel.codebeamer.wicket.pages.account.AccountSshKeys;
import com.oblavel.codebeamer.wicket.pages.account.UpdateUserPhotoPage;
import com.oblavel.codebeamer.wicket.pages.escalation.TrackerEscalationGroupPage;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.CustomizeTrackerPage;
import com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.WikiExportToPDFPage;
import com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.WikiStructureBrowser;
import com.oblavel.codebeamer.wicket.utils.dates.DateOrDateTimeConverter;

import java.sql.Date;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.wicket.Application;
import org.apache.wicket.IConverterLocator;
import org.apache.wicket.Request;
import org.apache.wicket.RequestCycle;
import org.apache.wicket.Response;
import org.apache.wicket.Session;
import org.apache.wicket.injection.web.InjectorHolder;
import org.apache.wicket.protocol.http.WebApplication;
import org.apache.wicket.protocol.http.WebRequestCycle;
import org.apache.wicket.protocol.http.request.urlcompressing.UrlCompressingWebRequestProcessor;
import org.apache.wicket.request.IRequestCycleProcessor;
import org.apache.wicket.resource.ContextRelativeResource;
import org.apache.wicket.settings.IRequestCycleSettings;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.apache.wicket.spring.injection.annot.SpringComponentInjector;
import org.apache.wicket.util.convert.ConverterLocator;
import org.apache.wicket.util.lang.Bytes;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class CBWicketApplication extends WebApplication implements ApplicationContextAware	{
	/**
	 * Used by init and inject to trace which context and beans are being injected.
	 */
	private static final Logger logger = Logger.getLogger(CBWicketApplication.class);

	/**
	 * Filled by inject(this) during init, so addGlobalMessage and getGlobalMessages return null
	 * before init runs.
	 */
	@SpringBean(name="globalMessages")
	private GlobalMessages globalMessages;

	@SpringBean
	private ApplicationContext applicationContext;
	
	/**
	 * Defaults to no practical limit. init copies it into the Wicket settings once, so
	 * setMaxUploadSize must be called before init to take effect.
	 */
	private long maxUploadSize = Long.MAX_VALUE;

	/**
	 * Being true, the extra resource-URL and render-strategy settings in init are always applied.
	 */
	public static final boolean OVERRIDE_GLOBAL_DATETIME_CONVERTER = true;

	public CBWicketApplication() {
		// Only the no-argument constructor registers this; the test constructor below skips it.
		RequestResourceManagerAdapterForWicket.addDelayedScriptFlushForAjaxRequest(this);
	}

	/** Constructor used in testing */
	public CBWicketApplication(ApplicationContext ctx) {
		// Lets tests supply the Spring context directly, without relying on the
		// ApplicationContextAware callback.
		this.applicationContext = ctx;
	}

	public static CBWicketApplication get() {
		// The cast succeeds only on threads where this application is the current Wicket
		// application.
		return (CBWicketApplication) WebApplication.get();
	}

	public Class getHomePage() {
		return HomePage.class;
	}
	
	@Override protected void init() {
		super.init();

		mountBookmarkablePage("wikis/browser", WikiStructureBrowser.class);
		mountBookmarkablePage("customizeTracker", CustomizeTrackerPage.class);
		mountBookmarkablePage("wikis/exportToPDF", WikiExportToPDFPage.class);
		mountBookmarkablePage("accountSshKeys", AccountSshKeys.class);
		mountBookmarkablePage("updateUserPhoto", UpdateUserPhotoPage.class);
		mountBookmarkablePage("proj/tracker/editTrackerEscalationGroup", TrackerEscalationGroupPage.class);
		
		// Keeps Wicket's gzip compression of resources enabled.
		getResourceSettings().setDisableGZipCompression(false);
		
		if (OVERRIDE_GLOBAL_DATETIME_CONVERTER) {
			getResourceSettings().setAddLastModifiedTimeToResourceReferenceUrl(true);
			// One-pass rendering writes the page straight into the response instead of redirecting
			// to a buffered copy.
			getRequestCycleSettings().setRenderStrategy(IRequestCycleSettings.ONE_PASS_RENDER);
		}
		
		// Reads the resources field, which its initializer has already set when init runs.
		registerSharedResources(resources);

		// Manually inject
		addComponentInstantiationListener(new SpringComponentInjector(this));
		// Logged before inject(this), so it shows the context set by a constructor or the Spring
		// callback.
		logger.info("Injecting Spring dependencies to CBWicketApplication from " + getApplicationContext());
		// The SpringComponentInjector created just above installs the injector that inject uses,
		// so this call must come after it.
		inject(this);
		
		// Example: after setMaxUploadSize(10485760), uploads default to a 10 MB limit; without
		// that call the limit stays at Long.MAX_VALUE bytes.
		getApplicationSettings().setDefaultMaximumUploadSize(Bytes.bytes(maxUploadSize));
	}
	
	/** Sets the maximum upload-size for uploading new files */
	public void setMaxUploadSize(long maxUploadSize) {
		this.maxUploadSize = maxUploadSize;
	}

	@Override protected IRequestCycleProcessor newRequestCycleProcessor() {
		// Outside development mode, the URL-compressing processor is used to shorten generated
		// component URLs.
		if (!Config.isDevelopmentMode()) {
			return new UrlCompressingWebRequestProcessor();
		}
		return super.newRequestCycleProcessor();
	}

	protected IConverterLocator newConverterLocator() {
		// The plain Date import is java.sql.Date, so the two set calls cover the SQL and java.util
		// date types with the same converter.
		ConverterLocator locator = new ConverterLocator();
		locator.set(Date.class, new DateOrDateTimeConverter());
		locator.set(java.util.Date.class, new DateOrDateTimeConverter());

		return locator;
	}

	public String getConfigurationType() {
		// Wicket's development or deployment mode follows the application's own Config flag.
		if ( Config.isDevelopmentMode() ) {
			return Application.DEVELOPMENT;
		} else {
			return Application.DEPLOYMENT;
		}
	}

	/** Returns the current HTTP request
	 * 
	 * @return The current HTTP request
	 */
	public HttpServletRequest getHTTPServletRequest() {
		// RequestCycle.get() is thread-bound, so calling this outside a request yields no cycle to
		// cast.
		WebRequestCycle cycle = (WebRequestCycle) RequestCycle.get();
		HttpServletRequest request = (HttpServletRequest) cycle.getWebRequest().getHttpServletRequest();

		return request;
	}

	/** Returns the current user from the session
	 * 
	 * @return The current user
	 */
	public UserDto getUser() {
		HttpServletRequest request = getHTTPServletRequest();
		// The current user is looked up from the servlet request by the controller utilities, not
		// from the Wicket session.
		return ControllerUtils.getCurrentUser(request);
	}

	/** Returns the context-path of the JavaServer application */
	public String getContextPath() {
		return this.getHTTPServletRequest().getContextPath();
	}

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	/**
	 * Adds a new global message
	 * @param level severity
	 * @param msg  message
	 * @param args arguments
	 */
	public void addGlobalMessage(int level, String msg, Object... args) {
		// Delegates to the injected GlobalMessages bean, passing level, text and format arguments
		// through unchanged.
		getGlobalMessages().addMessage(level, msg, args);
	}

	/**
	 * Docroot-relative image paths that init registers as shared resources.
	 */
	private java.util.List<String> resources = Arrays.asList("/images/entity/wikipage.gif",
																									 	"/images/Attachment.gif",
																									 	"/images/wikipage-child.png",
																									 	"/images/wikipage-linked-child.png",
																									 	"/images/wikipage-linked.png",
																									 	"/images/delete.png",
																									 	"/images/edittrash.gif",
																									 	"/images/ajax-loading_16.gif",
																									 	"/images/double_arrows_down.gif",
																									 	"/images/double_arrows_right.gif",
																									 	"/images/double_arrows_left.gif",
																									 	"/images/double_arrows_up.gif");

	/** Registers a list of static resources as shared so they can be used in any component from the docroot
	 * @param resources A list of paths starting from the docroot
	 */
	public void registerSharedResources(java.util.List<String> resources) {
		for(String resourcePath : resources) {
			// The same path serves both as the shared-resource key and as the context-relative
			// file location.
			getSharedResources().add(resourcePath, new ContextRelativeResource(resourcePath));
		}
	}

	@Override public Session newSession(Request request, Response response) {
		// Every new Wicket session is a CBWicketSession built from the request only.
		return new CBWicketSession(request);
	}

	public GlobalMessages getGlobalMessages() {
		return globalMessages;
	}

	public void inject(Object bean) {
		if (logger.isDebugEnabled()) {
			logger.debug("Injecting Spring dependencies to:" + bean);
		}
		// Uses the global injector that init installs, so injection is only possible after init.
		InjectorHolder.getInjector().inject(bean);
	}

	/**
	 * Spring's ApplicationContextAware callback stores the context that is later logged in init.
	 */
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}
}
