/*
 * Configures the Wicket web application and serves request-scoped helpers to pages. init mounts
 * page URLs, sets resource, render and upload settings, registers shared images, and wires Spring
 * injection and Spring-backed string messages. Every incoming servlet request is bound to the
 * Spring context before Wicket wraps it. Helpers for the user, locale, messages and context path
 * then read the current servlet request through the thread's RequestCycle. The Spring context can
 * arrive through the constructor, setApplicationContext or the @SpringBean field, and the same
 * field is handed to SpringComponentInjector through getSpringContext.
 */
package com.oblavel.codebeamer.wicket;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.wicket.components.jsp.RequestResourceManagerAdapterForWicket;
import com.oblavel.codebeamer.wicket.pages.account.AccountSshKeys;
import com.oblavel.codebeamer.wicket.pages.account.UpdateUserPhotoPage;
import com.oblavel.codebeamer.wicket.pages.diffviewer.SCMDiffViewerPage;
import com.oblavel.codebeamer.wicket.pages.diffviewer.WikiPageDiffViewerPage;
import com.oblavel.codebeamer.wicket.pages.escalation.TrackerEscalationGroupPage;
import com.oblavel.codebeamer.wicket.pages.generatelicense.GenerateLicensePage;
import com.oblavel.codebeamer.wicket.pages.sysadmin.IPFilterConfigurationPage;
import com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.WikiExportToPDFPage;
import com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.WikiStructureBrowser;
import com.oblavel.codebeamer.wicket.utils.SpringStringResourceLoader;
import com.oblavel.codebeamer.wicket.utils.dates.DateOrDateTimeConverter;

import java.sql.Date;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.wicket.IConverterLocator;
import org.apache.wicket.Request;
import org.apache.wicket.RequestCycle;
import org.apache.wicket.Response;
import org.apache.wicket.Session;
import org.apache.wicket.injection.web.InjectorHolder;
import org.apache.wicket.protocol.http.WebApplication;
import org.apache.wicket.protocol.http.WebRequest;
import org.apache.wicket.protocol.http.WebRequestCycle;
import org.apache.wicket.protocol.http.request.urlcompressing.UrlCompressingWebRequestProcessor;
import org.apache.wicket.request.IRequestCycleProcessor;
import org.apache.wicket.resource.ContextRelativeResource;
import org.apache.wicket.settings.IRequestCycleSettings;
import org.apache.wicket.spring.ISpringContextLocator;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.apache.wicket.spring.injection.annot.SpringComponentInjector;
import org.apache.wicket.util.convert.ConverterLocator;
import org.apache.wicket.util.lang.Bytes;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class CBWicketApplication extends WebApplication implements ApplicationContextAware, ISpringContextLocator
{
	private static final Logger logger = Logger.getLogger(CBWicketApplication.class);
	   
	@SpringBean
	private ApplicationContext applicationContext;
	
	@Override
	public String getConfigurationType() {
		if (Config.isDevelopmentMode()) {
			return "development";
		} else {
			return "deployment";
		}	
	}

	/**
	 * Long.MAX_VALUE leaves uploads effectively unlimited. init copies this value into the
	 * application settings once, so setMaxUploadSize only has an effect if it is called before
	 * init runs.
	 */
	private long maxUploadSize = Long.MAX_VALUE;
	
	public static final boolean OVERRIDE_GLOBAL_DATETIME_CONVERTER = true;
	
	
	/**
	 * Only this constructor registers the delayed script flush for Ajax requests; the constructor
	 * taking a context just stores it.
	 */
	public CBWicketApplication()
	{
		RequestResourceManagerAdapterForWicket.addDelayedScriptFlushForAjaxRequest(this);
	}
	
	public CBWicketApplication(ApplicationContext ctx)
	{
		this.applicationContext = ctx;
	}
	
	/**
	 * Casts the application bound to the current thread, so it throws ClassCastException if a
	 * different application type is active.
	 */
	public static CBWicketApplication get()
	{
		return (CBWicketApplication) WebApplication.get();
	}
	
	public Class getHomePage()
	{
		return HomePage.class;
	}

	@Override
	protected void init()
	{
		super.init();

		// add page mountpoints here
		mountBookmarkablePage("wikis/browser", WikiStructureBrowser.class);
		mountBookmarkablePage("wikis/exportToPDF", WikiExportToPDFPage.class);
		mountBookmarkablePage("accountSshKeys", AccountSshKeys.class);
		mountBookmarkablePage("updateUserPhoto", UpdateUserPhotoPage.class);
		
		mountBookmarkablePage("proj/tracker/editTrackerEscalationGroup", TrackerEscalationGroupPage.class);
		
		mountBookmarkablePage("proj/sources/scmFileDiff", SCMDiffViewerPage.class);
		mountBookmarkablePage("proj/wiki/compareWikiPageRevisions", WikiPageDiffViewerPage.class);
		
		mountBookmarkablePage("sysadmin/IPFilterConfiguration", IPFilterConfigurationPage.class);

		mountBookmarkablePageByName("wicketPluginTest", "com.oblavel.codebeamer.wicket.pages.WicketPluginTestPage");
		
		// Any Throwable from this mount is swallowed, including linkage errors when the page class
		// can't be loaded, so the rest of init still runs.
		try {
			mountBookmarkablePage("sysadmin/generateLicense", GenerateLicensePage.class);
		} catch (Throwable t) {
			// ignore, if the page can't be mounted
		}

		// enable GZIP compression
		getResourceSettings().setDisableGZipCompression(false);
		
		// adding a last modification date to resources
		getResourceSettings().setAddLastModifiedTimeToResourceReferenceUrl(true);

		// tell wicket to render the page in one pass
		getRequestCycleSettings().setRenderStrategy(IRequestCycleSettings.ONE_PASS_RENDER); 

		// The resources field is filled by its initializer during construction, so the list is
		// ready by the time init runs.
		registerSharedResources(resources);
		
		// The listener injects @SpringBean fields into every component Wicket creates from now on.
		// The log line reads the context before inject(this), so it shows whatever the constructor
		// or setter supplied, which may be null.
		addComponentInstantiationListener(new SpringComponentInjector(this));
		logger.info("Injecting Spring dependencies to CBWicketApplication from " + getApplicationContext());
		inject(this);
		
		// add the Spring loader for String messages to wicket
		getResourceSettings().addStringResourceLoader(new SpringStringResourceLoader(this));
		
		// use default text when missing
		getResourceSettings().setUseDefaultOnMissingResource(true);
		// With fallback on and throwing off, a missing string key yields the default text instead
		// of an exception.
		getResourceSettings().setThrowExceptionOnMissingResource(false);

		// set maximum upload size
		getApplicationSettings().setDefaultMaximumUploadSize(Bytes.bytes(maxUploadSize));
	}
	
	/**
	 * Mounts the bookmarkable page from class name, if the page class exits.
	 * In case of a plugin project the page class may not exits but the application must work anyway.
	 * @param path the path of the bookmarkable page.
	 * @param pageClassName the name of the bookmarkable page class
	 */
	private void mountBookmarkablePageByName(String path, String pageClassName) {
		// Only ClassNotFoundException is caught, and it is only logged; any other failure from
		// loading or mounting the class propagates out of init.
		try {
			Class pageClass = Class.forName(pageClassName);
			mountBookmarkablePage(path, pageClass);
		} catch (ClassNotFoundException e) {
			logger.debug("The Wicket page <" +pageClassName + "> is not found, not mounting on path <" + path + ">");
		}
	}

	public void setMaxUploadSize(long size)
	{
		this.maxUploadSize = size;
	}

	@Override
	protected IRequestCycleProcessor newRequestCycleProcessor() {
		// Outside development mode, URLs are compressed by the compressing processor; development
		// keeps Wicket's default processor.
		if (!Config.isDevelopmentMode()) {
			return new UrlCompressingWebRequestProcessor();
		} else {
			return super.newRequestCycleProcessor();
		}
	}

	@Override
	protected WebRequest newWebRequest(HttpServletRequest servletRequest) {
		// The binding happens before Wicket wraps the request, so the request already carries the
		// Spring context when page code receives it.
		ControllerUtils.bindContextToRequest(servletRequest, getApplicationContext());
		
		return super.newWebRequest(servletRequest);
	}

	@Override
	protected IConverterLocator newConverterLocator() {
		ConverterLocator converterLocator = new ConverterLocator();
		// The imported Date here is java.sql.Date, so this line and the next map both the SQL and
		// the util date types to the same converter.
		converterLocator.set(Date.class, new DateOrDateTimeConverter());
		converterLocator.set(java.util.Date.class, new DateOrDateTimeConverter());
		
		return converterLocator;
	}

	/**
	 * Returns the HTTP request.
	 */
	public HttpServletRequest getHttpServletRequest() {
		// Must run on a thread that is handling a web request; the cast assumes the cycle is a
		// WebRequestCycle.
		WebRequestCycle rc = (WebRequestCycle) RequestCycle.get();
		HttpServletRequest request = rc.getWebRequest().getHttpServletRequest();
		return request;
	}
	
	/**
	 * Returns the HTTP response.
	 */
	public HttpServletResponse getHttpServletResponse() {
		WebRequestCycle rc = (WebRequestCycle) RequestCycle.get();
		HttpServletResponse response = rc.getWebResponse().getHttpServletResponse();
		return response;
	}

	public UserDto getUser() {
		HttpServletRequest request = getHttpServletRequest();
		return ControllerUtils.getCurrentUser(request);
	}

	public String getContextPath() {
		return getHttpServletRequest().getContextPath();
	}
	
	public ApplicationContext getApplicationContext() {
		return this.applicationContext;
	}

	public Locale getLocale() {
		return ControllerUtils.getLocale(getHttpServletRequest());
	}
	
	public GlobalMessages getGlobalMessages() {
		return getGlobalMessages(getHttpServletRequest());
	}

	/**
	 * A fixed-size list of context-relative image paths, none starting with '/', registered as
	 * shared resources under the same names by init.
	 */
	private List<String> resources = Arrays.asList(
			"images/entity/wikipage.gif",
			"images/Attachment.gif",
			"images/wikipage-child.png",
			"images/wikipage-linked-child.png",
			"images/wikipage-linked.png",

			"images/delete.png",
			"images/edittrash.gif",
			"images/ajax-loading_16.gif",
			"images/double_arrows_down.gif",
			"images/double_arrows_right.gif",
			"images/double_arrows_left.gif",
			"images/double_arrows_up.gif");

	public void registerSharedResources(List<String> res) {
		for (String resourcePath : res) {
			// A leading '/' is rejected only in development mode. For example,
			// "/images/delete.png" throws there but is registered as is in deployment, while
			// "images/delete.png" is accepted in both modes.
			if (Config.isDevelopmentMode() && resourcePath.startsWith("/")) {
				throw new CodebeamerRuntimeException("Please don't use image paths starting with '/'-es!");
			}

			getSharedResources().add(resourcePath, new ContextRelativeResource(resourcePath));
		}
	}

	public Session newSession(Request request, Response response)
	{
		// Every session is a CBWicketSession, which the pages' getSession cast relies on.
		return new CBWicketSession(request);
	}

	public GlobalMessages getGlobalMessages(HttpServletRequest request)
	{
		return GlobalMessages.getInstance(request);
	}

	/**
	 * injects spring beans
	 * @param bean
	 */
	public void inject(Object bean)
	{
		if (logger.isDebugEnabled()) {
			logger.debug("Injecting Spring dependencies to:" + bean);
		}
		// The global injector is the one installed by the SpringComponentInjector that init
		// creates, so this call depends on init having run.
		InjectorHolder.getInjector().inject(bean);
	}

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	public ApplicationContext getSpringContext() {
		// This is needed by SpringComponentInjector
		// to make @SpringBean(name="someTestService")
		return this.applicationContext;
	}
	
	public SimpleMessageResolver getSimpleMessageResolver() {
		return SimpleMessageResolver.getInstance(getHttpServletRequest());
	}
}
