package com.oblavel.codebeamer.wicket;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wicket.components.debug.AjaxBusyIndicator;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.wicket.Page;
import org.apache.wicket.RequestCycle;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.request.target.basic.RedirectRequestTarget;
import org.springframework.context.NoSuchMessageException;

/**
 * All wicket page should inherit from this.
 */
public abstract class BaseWicketPage extends WebPage
{
	private static final Logger logger = Logger.getLogger(BaseWicketPage.class);

	/**
	 * Every page gets the busy indicator; subclasses calling this constructor inherit it without
	 * adding it themselves.
	 */
	public BaseWicketPage()
	{
		super();
		
		// AjaxBusyIndicator shows a loading indicator during ajax calls
		add(new AjaxBusyIndicator());
	}

	public CBWicketApplication getCBWicketApplication()
	{
		return (CBWicketApplication) getApplication();
	}

	/**
	 * injects dependencies
	 * @param bean
	 */
	public void inject(Object bean)
	{
		getCBWicketApplication().inject(bean);
	}

	public UserDto getUser()
	{
		return getCBWicketApplication().getUser();
	}

	public ProjectDto getProject()
	{
		return ControllerUtils.getCurrentProject(getHttpServletRequest());
	}

	/**
	 * Returns the JSP output as a string, rendered with the current servlet request and response.
	 */
	public String includeJSP(String page) {
		return ControllerUtils.renderJSP(getHttpServletRequest(), getHTTPServletResponse(), page);
	}

	/**
	 * The cast holds because the application's newSession always creates a CBWicketSession.
	 */
	@Override
	public CBWicketSession getSession()
	{
		return (CBWicketSession) super.getSession();
	}

	/**
	 * Returns the HTTP request.
	 */
	protected HttpServletRequest getHttpServletRequest()
	{
		return getCBWicketApplication().getHttpServletRequest();
	}

	/**
	 * Returns the HTTP response.
	 */
	protected HttpServletResponse getHTTPServletResponse()
	{
		return getCBWicketApplication().getHttpServletResponse();
	}

	public String getContextPath()
	{
		return getHttpServletRequest().getContextPath();
	}

	public boolean isUserInRole(String roleName)
	{
		return getHttpServletRequest().isUserInRole(roleName);
	}

	public void closePopup(String targetURL)
	{
		// The popup-closing JSP is resolved under the web application's context path, so the
		// redirect works whatever path the application is deployed at.
		String url = getContextPath() + "/menu/closePopup.jsp";
		
		if (targetURL != null)
		{
			// The target is URL-encoded because it is passed as a query parameter value and may
			// itself contain '?', '&' or '='.
			url += "?targetURL=" + URLCoder.encode(targetURL);
		}
		
		getResponse().redirect(url);
	}

	protected String getReferrerUrl(Page page)
	{
		// urlFor returns a URL without a leading slash; one is prepended so the result is rooted.
		String refurl = "/" + getRequestCycle().urlFor(page.getPageReference());
		return refurl;
	}
	
	/**
	 * Static, so it works through the current thread's request cycle rather than any page
	 * instance; it replaces the request target, so the redirect takes effect only once the cycle
	 * completes.
	 */
	protected static void redirectToLegacyURL(String url)
	{
		logger.debug("Redirecting to legacy url: " + url);
		RequestCycle.get().setRequestTarget(new RedirectRequestTarget(url));
	}
	
    /**
     * Resolves the given key and arguments into a message.
     * @param code the key to lookup within the message bundle
     * @param args the array of arguments that will be filled in for params within
     *        the message
     * @return the formatted message string
     * @throws NoSuchMessageException if the message can't be resolved
     */
	public String getMessage(String code, Object... args) throws NoSuchMessageException
	{
		return getSimpleMessageResolver().getMessage(code, args);
	}
	
	/**
	 * Resolves the given key and arguments into a message.
	 * @param code the key to lookup within the message bundle
	 * @param defaultMessage default messages, showed when the bundle does not contain the key
	 * @param args the array of arguments that will be filled in for params within
	 *        the message
	 * @return the formatted message string
	 * @throws NoSuchMessageException if the message can't be resolved
	 */
	public String getMessage(String code, String defaultMessage, Object... args) throws NoSuchMessageException
	{
		return getSimpleMessageResolver().getMessage(code, args, defaultMessage);
	}

	protected void redirectToPermissionDenied()
	{
		// show the standard legacy permission denied page
		BaseWicketPage.redirectToLegacyURL("/admin/permissionDenied.jsp");
	}
	
	/**
	 * The locale comes from the servlet request, not from the Wicket session, so pages and JSPs
	 * resolve messages in the same language.
	 */
	@Override
	public Locale getLocale() {
		return ControllerUtils.getLocale(getHttpServletRequest());
	}
	
	protected GlobalMessages getGlobalMessages() {
		return GlobalMessages.getInstance(getHttpServletRequest());
	}
	
	protected SimpleMessageResolver getSimpleMessageResolver() {
		return SimpleMessageResolver.getInstance(getHttpServletRequest());
	}

}
