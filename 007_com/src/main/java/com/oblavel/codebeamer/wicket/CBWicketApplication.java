package com.oblavel.codebeamer.wicket;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.wicket.components.jsp.RequestResourceManagerAdapterForWicket;
import com.oblavel.codebeamer.wicket.pages.account.UpdateUserPhotoPage;
import com.oblavel.codebeamer.wicket.pages.diffviewer.SCMDiffViewerPage;
import com.oblavel.codebeamer.wicket.pages.diffviewer.WikiPageDiffViewerPage;
import com.oblavel.codebeamer.wicket.pages.sysadmin.IPFilterConfigurationPage;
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

/**
 * This is the main class to configure the Wicket {@link WebApplication}
 * and registering mounting schemes.
 * <p>
 * Note: this class is injected into itself, eases the accessing
 * of the Spring context from other components.
 */
public class CBWicketApplication extends WebApplication implements ApplicationContextAware, ISpringContextLocator {

	/**
	 * Wicket application that mounts pages, shares static resources and wires Spring injection
	 * into pages and components.
	 */
	private static final Logger logger = Logger.getLogger(CBWicketApplication.class);

	/**
	 * Eventually by SpringComponentInjector we could inject the AppContext into ourselves.
	 */
	@SpringBean
	private ApplicationContext applicationContext;

	/**
	 * Effectively unlimited unless setMaxUploadSize is called before init reads it.
	 */
	private long maxUploadSize = Long.MAX_VALUE;

	public static final boolean OVERRIDE_GLOBAL_DATETIME_CONVERTER = true;

    /**
     * constructor
     */
	public CBWicketApplication() {
		super();
        // Only the no-argument constructor registers the delayed script flush; the context-taking
        // constructor does not.
        RequestResourceManagerAdapterForWicket.addDelayedScriptFlushForAjaxRequest(this);
	}

	public CBWicketApplication(ApplicationContext ctx) {
		super();
		this.applicationContext = ctx;
	}

	/**
	 * @see WebApplication#get()
	 */
	public static CBWicketApplication get() {
		return (CBWicketApplication) WebApplication.get();
	}

	/** @inheritDoc */
	@Override
	public Class getHomePage() {
		return HomePage.class;
	}

	/**
	 * Initializes Wicket page mounts, resources, etc.
	 */
	@Override
	protected void init() {
		// Settings below depend on the defaults set by the superclass init, so it runs first.
		super.init();

        // Add page mounts for updating user photos, diff viewer pages and IP filter configuration
        mountBookmarkablePage("updateUserPhoto", UpdateUserPhotoPage.class);
		mountBookmarkablePage("proj/sources/scmFileDiff", SCMDiffViewerPage.class);
		mountBookmarkablePage("proj/wiki/compareWikiPageRevisions", WikiPageDiffViewerPage.class);
		mountBookmarkablePage("sysadmin/IPFilterConfiguration", IPFilterConfigurationPage.class);

		// Mounted by name so the page is optional: when its class is not on the classpath the
		// mount is skipped and init continues.
		mountBookmarkablePageByName("wicketPluginTest", "com.oblavel.codebeamer.wicket.pages.WicketPluginTestPage");

        getResourceSettings().setDisableGZipCompression(false);
        getResourceSettings().setAddLastModifiedTimeToResourceReferenceUrl(true);
		// One-pass render writes the page straight into the response instead of redirecting to a
		// buffered render.
		getRequestCycleSettings().setRenderStrategy(IRequestCycleSettings.ONE_PASS_RENDER);

        // Runs in development mode too, where a resource path starting with '/' makes init throw.
        registerSharedResources(resources);

		// Pages and components created from here on get their @SpringBean fields injected.
		addComponentInstantiationListener(new SpringComponentInjector(this));
		logger.info("Injecting Spring dependencies to CBWicketApplication from " + getApplicationContext());
		// The application itself is not a component, so its own @SpringBean fields are injected
		// explicitly.
		inject(this);

		// Message lookups go through Spring; missing keys fall back to the default instead of
		// throwing.
		getResourceSettings().addStringResourceLoader(new SpringStringResourceLoader(this));
		getResourceSettings().setUseDefaultOnMissingResource(true);
		getResourceSettings().setThrowExceptionOnMissingResource(false);

        // Sets max file upload size
		getApplicationSettings().setDefaultMaximumUploadSize(Bytes.bytes(maxUploadSize));
	}

    /**
     * Mounts a Wicket page by its name with the class loader.
     *
     * @param path the mount path, absolute
     * @param pageClassName the class name of the page
     */
    private void mountBookmarkablePageByName(final String path, final String pageClassName) {
        try {
            // Loaded through the class loader of this class via Class.forName.
            final Class pageClass = Class.forName(pageClassName);
            mountBookmarkablePage(path, pageClass);
        } catch (final ClassNotFoundException ignored) {
            //if the page class is not available, the page is simply not mounted
            logger.debug("The Wicket page <" + pageClassName + "> is not found, not mounting on path <" + path + ">");
        }
    }

	/**
	 * Sets the maximum upload size.
	 * @param size bytes
	 */
	public void setMaxUploadSize(long size) {
		// Takes effect only if called before init, which copies the value into the application
		// settings.
		maxUploadSize = size;
	}

	/**
	 * Overrides {@link WebApplication#newRequestCycleProcessor()}.
	 * If the mode is 'Deployment', it will choose a compressing processor.
	 */
	@Override
	protected IRequestCycleProcessor newRequestCycleProcessor() {
		// Outside development mode, page URLs are compressed.
		if (!Config.isDevelopmentMode()) {
			return new UrlCompressingWebRequestProcessor();
		}
		return super.newRequestCycleProcessor();
	}

	/**
	 * Bind {@link ApplicationContext} to the {@link HttpServletRequest}
	 */
	@Override
	protected WebRequest newWebRequest(HttpServletRequest servletRequest) {
	    // The Spring context is bound to every incoming request before Wicket wraps it, so
	    // request-scoped helpers can find it.
	    ControllerUtils.bindContextToRequest(servletRequest, this.getApplicationContext());
		return super.newWebRequest(servletRequest);
	}

	/**
	 * Overriding default {@link IConverterLocator}.
	 */
	@Override
    protected IConverterLocator newConverterLocator() {
        ConverterLocator locator = new ConverterLocator();
        // java.sql.Date is registered separately because converter lookup uses the exact class,
        // not its supertype.
        locator.set(Date.class, new DateOrDateTimeConverter());
        locator.set(java.util.Date.class, new DateOrDateTimeConverter());
        return locator;
    }

	/**
	 *
	 * @return the mode of the configuration ("development"/"deployment")
	 */
	public String getConfigurationType() {
		if(Config.isDevelopmentMode()) {
			return "development";
		}
		return "deployment";
    }

	/**
	 * Get the request from the cycle.
	 * @return the {@link HttpServletRequest}
	 */
	public HttpServletRequest getHttpServletRequest() {
		// Throws ClassCastException, or NullPointerException when no request cycle is active, for
		// example on a background thread.
		WebRequestCycle cycle = (WebRequestCycle) RequestCycle.get();
		return cycle.getWebRequest().getHttpServletRequest();
	}

	/**
	 * Get the response from the cycle.
	 * @return the {@link HttpServletResponse}
	 */
	public HttpServletResponse getHttpServletResponse() {
		WebRequestCycle cycle = (WebRequestCycle) RequestCycle.get();
		return cycle.getWebResponse().getHttpServletResponse();
	}

	/** Shortcut method for logged in user. */
	public UserDto getUser() {
		HttpServletRequest request = getHttpServletRequest();
		return ControllerUtils.getCurrentUser(request);
	}


	/** Get the servlet context path. */
	public String getContextPath() {
		return getHttpServletRequest().getContextPath();
	}

	/**
	 * Returns the Spring application context.
	 *
	 * @return a <code>ApplicationContext</code>
	 */
	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}


	/** Get locale from request. */
	public Locale getLocale() {
		return ControllerUtils.getLocale(getHttpServletRequest());
	}

	/**
	 * Shortcut for global messages which uses the {@link HttpServletRequest}.
	 * @return global messages
	 */
	public GlobalMessages getGlobalMessages() {
		return getGlobalMessages(getHttpServletRequest());
	}

	/** The resources to share with the client. */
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
            "images/double_arrows_up.gif"
    );

    /**
     * Mounts the shared resources for the client side. In development mode it verifies
     * that the paths don't start with '/'.
     *
     * @param res list of resource paths, RELATIVE to the <em>context path</em>!
     */
    public void registerSharedResources(final List<String> res) {
        for (String resourcePath : res) {
			// The leading-slash check runs only in development mode; in deployment such paths are
			// registered unchecked.
			if(Config.isDevelopmentMode() && resourcePath.startsWith("/")) {
				throw new CodebeamerRuntimeException("Please don't use image paths starting with '/'-es!");
			}
			getSharedResources().add(resourcePath, new ContextRelativeResource(resourcePath));
        }
    }


    /** {@inheritDoc} */
    @Override
    public Session newSession(Request request, Response response) {
        return new CBWicketSession(request);
    }

	/**
	 * Retrieve the global messages from the HTTP request
	 * @param request
	 * @return the global messages
	 */
	public GlobalMessages getGlobalMessages(HttpServletRequest request) {
		return GlobalMessages.getInstance(request);
	}

	/**
	 * Inject the Spring dependencies to the given bean.
	 * @param bean the target bean
	 */
	public void inject(Object bean) {
		if(logger.isDebugEnabled()) {
			logger.debug("Injecting Spring dependencies to:" + bean);
		}
		// Uses the injector installed by the SpringComponentInjector in init; calling before init
		// has no injector to use.
		InjectorHolder.getInjector().inject(bean);
	}


	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}


	/** Returns the Spring context. */
	@Override
	public ApplicationContext getSpringContext() {
		return applicationContext;
	}


	public SimpleMessageResolver getSimpleMessageResolver() {
		return SimpleMessageResolver.getInstance(getHttpServletRequest());
	}
}
