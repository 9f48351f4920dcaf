package com.oblavel.codebeamer.utils.velocitytool;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.ReferenceSettingManager;
import com.oblavel.codebeamer.persistence.dto.SubscriptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.taglib.NotificationBoxTag;
import com.oblavel.codebeamer.taglib.UrlVersioned;
import com.oblavel.codebeamer.taglib.actionmenu.ActionMenuTag;
import com.oblavel.codebeamer.taglib.tagwrappers.ui.AjaxTaggingWrapper;
import com.oblavel.codebeamer.ui.view.SubscriptionAndLockRenderer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.web.servlet.support.RequestContext;

/**
 * An implementation of velocity UI generator to produce UI components.
 */
public class UiGenerator
{
	private static final Logger logger = Logger.getLogger(UiGenerator.class);

	@Autowired
	private ReferenceSettingManager referenceSettingManager;
	
	/**
	 * @deprecated use UiGenerator(ApplicationContext ctx) constructor!
	 */
	@Deprecated
	public UiGenerator()
	{
		this(null);
	}
	
	/**
	 * Autowires the generator from the given application context, if any.
	 * @param ctx
	 */
	public UiGenerator(ApplicationContext ctx)
	{
		if (ctx != null) ControllerUtils.autoWire(this, ctx);
	}
	
    /**
     * draws the static box that explains the subscription icon.
     */
    public String renderNotificationBox (HttpServletRequest request, Integer entityTypeId, SubscriptionDto entitySubscription)
    {
    	try
    	{
    		logger.debug("Rendering notification box in VM: entityTypeId=" + entityTypeId + " entitySubscription=" + entitySubscription);
			// An entity type id is not checked, so a null one with a valid subscription throws and
			// yields "".
			if (entitySubscription == null || entitySubscription.getSubject() == null ||
					entitySubscription.getSubject().getId() == null) {
				return "";
			}
	    	final String html = NotificationBoxTag.renderNotificationBoxHTML(
	    			request, entityTypeId.toString(), entitySubscription.getSubject().getId().toString(), entitySubscription);
	    	return html;
    	}
    	catch (Throwable t)
    	{
    		logger.error("Failed to render notification box", t);
    		return "";
    	}
    }
    
    /**
     * Renders the SubscriptionTag for an entity in Velocity
     * 
     * @param request
     * @param entitySubscription
     */
    public String renderSubscription(HttpServletRequest request, SubscriptionDto entitySubscription)
    {
    	final String html = SubscriptionAndLockRenderer.render(entitySubscription, null /*entity*/, request);
    	return html;
    }
    
    /**
     * Renders the action menu related to the given object and key
     * 
     * @param request the HttpServletRequest
     * @param builder the name of the builder e.g 'BaseTracker'   
     * @param subject e.g a dto
     * @param keys e.g 'view,tracker,[settings]'
     * @return the rendered html code
     */
    public String renderActionMenu(HttpServletRequest request, String builder, Object subject, String keys)
    {
    	try
    	{
    		if (logger.isDebugEnabled()) {
                logger.debug("Rendering action menu in VM: builder=" + builder + " subject=" + subject + " keys=" + keys);
            }
	    	// The tag writes into the mock response; it is read back below as UTF-8.
	    	MockPageContext pageContext = new MockPageContext(null, request);
	    	((MockHttpServletResponse) pageContext.getResponse()).setCharacterEncoding("UTF-8");
	    	RequestContext requestContext = new RequestContext(request);
			// The tag looks up the Spring request context under this attribute key, so it must be
			// set before rendering.
			pageContext.setAttribute ("org.springframework.web.servlet.tags.REQUEST_CONTEXT", requestContext);
	
			ActionMenuTag tag = new ActionMenuTag();
			tag.setPageContext(pageContext);
			tag.setBuilder(builder);
			tag.setSubject(subject);
			tag.setKeys(keys);
			try
			{
				tag.doStartTag ();
				tag.doEndTag ();
			}
			catch (JspException ex)
			{
				logger.error("Unable to render action menu in Velocity", ex);
				// On a tag failure the exception message is returned as the rendered output.
				return ex.getMessage();
			}
			
			MockHttpServletResponse response = (MockHttpServletResponse) pageContext.getResponse();
			final String html = new String(response.getContentAsByteArray(), "UTF-8");
			html.getBytes();
			return html;
    	}
    	catch (Throwable t)
    	{
    		logger.error("Failed to render action menu", t);
    		return "";
    	}
	}
        
	public String renderAjaxTagging (HttpServletRequest request, IdentifiableDto entity, boolean favourite)
	{
		if (entity == null)
			return ("");
		
		final AjaxTaggingWrapper ajaxTagging = new AjaxTaggingWrapper();
		ajaxTagging.entity = entity;
		ajaxTagging.favourite = favourite;
		
		final String rendered = ajaxTagging.render(request);
		return rendered;
	}
	
	/**
	 * render the url with versioning sign
	 * 
	 * @param path
	 */
	public String getVersionedURL(String path) {
		return UrlVersioned.buildUrl(path);
	}
	
	/**
	 * Renders the reference setting badges of a reference wrapper, or the version badge of any other item.
	 * 
	 * @param item
	 * @param request
	 */
	public String renderReferenceSettingBadges(TrackerItemDto item, HttpServletRequest request) {
		String result = "";
		// Without autowiring, the manager is null and the result is "".
		if (referenceSettingManager != null) {
			if (item instanceof TrackerItemReferenceWrapperDto){
				TrackerItemReferenceWrapperDto wrapper = (TrackerItemReferenceWrapperDto) item;
				result = referenceSettingManager.renderReferenceSettingBadges(wrapper, request);
			} else {
				// A null item throws here.
				result = referenceSettingManager.renderVersionBadge(item.getId(), item.getVersion());
			}
		}
		return result;
	}
	
}
