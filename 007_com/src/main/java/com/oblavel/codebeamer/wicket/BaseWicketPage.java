package com.oblavel.codebeamer.wicket;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wicket.components.debug.AjaxBusyIndicator;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.wicket.Page;
import org.apache.wicket.RequestCycle;
import org.apache.wicket.behavior.IBehavior;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.request.target.basic.RedirectRequestTarget;
import org.springframework.context.NoSuchMessageException;

/**
 * Base class for Wicket pages; every accessor below reads the current request through the
 * application, so they only work while a Wicket request cycle is active on this thread.
 */
public abstract class BaseWicketPage extends WebPage {
	private static final Logger logger = Logger.getLogger(BaseWicketPage.class);
	public BaseWicketPage() {
		super();
		// Every page gets the busy indicator behavior, so subclasses need not add it themselves.
		add(new IBehavior[] {new AjaxBusyIndicator()});
	}

	/**
	 * Direct method for the actual {@link CBWicketApplication}. Functionality
	 * provided by {@link WebPage#getApplication()} is equivalent.
	 *
	 * @return {@link CBWicketApplication}
	 */
	public CBWicketApplication getCBWicketApplication() {
		// The cast fails with a ClassCastException if the page runs under any application other
		// than CBWicketApplication.
		return (CBWicketApplication) getApplication();
	}


	/**
	 * Call to {@link CBWicketApplication#inject(Object)}.
	 * @param bean
	 */
	public void inject(Object bean) {
		getCBWicketApplication().inject(bean);
	}

	/** @see CBWicketApplication#getUser() */
	public UserDto getUser() {
		return getCBWicketApplication().getUser();
	}

    /** Gets the current project. */
    public ProjectDto getProject() {
        // The project is read from the current servlet request, so it can differ between requests
        // for the same page instance.
        return ControllerUtils.getCurrentProject(getHttpServletRequest());
    }

	/**
	 * Render a JSP and return the result as string.
	 * @param page the resource path of the page
	 * @return the rendered output
	 */
	public String includeJSP(final String page) {
	    return ControllerUtils.renderJSP(getHttpServletRequest(), getHTTPServletResponse(), page);
	}

	/** {@inheritDoc} */
	@Override
	public CBWicketSession getSession() {
		// Sessions are created by CBWicketApplication.newSession, which is what makes this cast
		// hold.
		return (CBWicketSession) super.getSession();
	}


	/** Delegation to {@link CBWicketApplication#getHttpServletRequest()} */
	protected HttpServletRequest getHttpServletRequest() {
		return getCBWicketApplication().getHttpServletRequest();
	}

	/** Delegation to {@link CBWicketApplication#getHttpServletResponse()} */
	protected HttpServletResponse getHTTPServletResponse() {
		return getCBWicketApplication().getHttpServletResponse();
	}

	/** Get the servlet context path. Delegated to the HttpServletRequest. */
	public String getContextPath() {
		return getHttpServletRequest().getContextPath();
	}

	/** @return TRUE if the logged in user has a given role */
	public boolean isUserInRole(String roleName) {
		return getHttpServletRequest().isUserInRole(roleName);
	}

	/**
	 * Closes the popup window by redirecting to the close-popup URL.
	 *
	 * @param targetURL the URL to use as the openerPage's href
	 */
	public void closePopup(final String targetURL) {
	    // The close-popup URL is relative, so the context path is prefixed to make it absolute for
	    // the redirect.
	    final String url = getContextPath() + ControllerUtils.createClosePopupUrl(targetURL);
	    getResponse().redirect(url);
	}

	/** Gets the URL of the referrer page. */
    protected String getReferrerUrl(final Page page) {
        // The leading slash makes the URL returned by urlFor start at the root.
        final String refurl = "/" + getRequestCycle().urlFor(page.getPageReference());
        return refurl;
    }

	/**
	 * Redirect to legacy URL instead of going to new Wicket page.
	 * @param url
	 */
	protected static void redirectToLegacyURL(String url) {
		logger.debug("Redirecting to legacy url: " + url);
	    // Replaces the request target of the current cycle, so whatever the page would have
	    // rendered is not sent. The URL goes relative to the Wicket handler, which web.xml's filterMappingUrlPattern /*
	    // puts at the context root (the context-absolute form takes the root's welcome file /index.jsp for a folder).
	    RequestCycle.get().setRequestTarget(new RedirectRequestTarget(url.substring(1)));
	}


	/**
	 * Get a localized message
	 * @param code the message code
	 * @param args
	 * @return the message
 	 * @throws NoSuchMessageException
	 */
	public String getMessage(String code, Object ... args) throws NoSuchMessageException {
		return getSimpleMessageResolver().getMessage(code, args);
	}

	/**
	 * Get a localized message
	 * @param code the message code
	 * @param defaultMessage if not found resolver will default to this message
 	 * @param args the arguments for the message
	 * @return the message
	 * @throws NoSuchMessageException
	 */
	public String getMessage(String code, String defaultMessage, Object ... args) throws NoSuchMessageException {
		return getSimpleMessageResolver().getMessage(code, args, defaultMessage);
	}

	/**
	 * Redirect to the legacy permission denied page.
	 */
	protected void redirectToPermissionDenied() {
		redirectToLegacyURL("/admin/permissionDenied.jsp");
	}

	/** @inheritDoc */
	@Override
	public Locale getLocale() {
		// The locale follows the servlet request, not the Wicket session locale.
		return ControllerUtils.getLocale(getHttpServletRequest());
	}


	protected GlobalMessages getGlobalMessages() {
		return GlobalMessages.getInstance(getHttpServletRequest());
	}

	protected SimpleMessageResolver getSimpleMessageResolver() {
		return SimpleMessageResolver.getInstance(getHttpServletRequest());
	}
}
