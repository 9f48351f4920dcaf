/*
 * Renders notification boxes, action menus and tagging widgets as HTML strings for Velocity
 * templates by running existing JSP tags and tag wrappers outside a real JSP page. The first two
 * catch every Throwable, log it, and return an empty string, or the tag's message when an action
 * menu tag fails, so a broken element does not stop the template from rendering.
 */
package com.oblavel.codebeamer.utils.velocitytool;

import com.oblavel.codebeamer.persistence.dto.SubscriptionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.taglib.NotificationBoxTag;
import com.oblavel.codebeamer.taglib.actionmenu.ActionMenuTag;
import com.oblavel.codebeamer.taglib.tagwrappers.ui.AjaxTaggingWrapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.web.servlet.support.RequestContext;

/**
 * Velocity tool that allows rendering of various UI elements in wiki pages.
 */
public class UiGenerator {
    private static final Logger logger = Logger.getLogger(UiGenerator.class);

    public String renderNotificationBox(HttpServletRequest request, Integer entityTypeId, SubscriptionDto entitySubscription) {
        try {
            logger.debug("Rendering notification box in VM: entityTypeId=" + entityTypeId + " entitySubscription=" + entitySubscription);

            // Nothing is rendered unless the subscription has a subject with an id; a null
            // entityTypeId fails in toString below and also ends in an empty string through the
            // catch.
            if ((entitySubscription == null) || (entitySubscription.getSubject() == null) || (entitySubscription.getSubject().getId() == null)) {
                return "";
            }

            return NotificationBoxTag.renderNotificationBoxHTML(request, entityTypeId.toString(), entitySubscription.getSubject().getId().toString(), entitySubscription);
        } catch (Throwable t) {
            logger.error("Failed to render notification box", t);
            return "";
        }
    }

    /**
     * Render an action menu.
     *
     * @param request the HTTP request
     * @param builder the name of the action menu builder to use
     * @param subject the subject (target entity) of the action menu
     * @param keys the keys identifying the tasks that go into the menu
     * @return the rendered HTML for the option menu
     */
    public String renderActionMenu(HttpServletRequest request, String builder, Object subject, String keys) {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Rendering action menu in VM: builder=" + builder + " subject=" + subject + " keys=" + keys);
            }

            // Wraps the real request in a mock page context whose in-memory mock response collects
            // what the tag writes.
            MockPageContext pageContext = new MockPageContext(null, request);
            RequestContext requestContext = new RequestContext(request);
            // Spring's JSP tags look up their RequestContext under this page attribute, so the
            // menu tag can resolve messages without a real JSP page.
            pageContext.setAttribute("org.springframework.web.servlet.tags.REQUEST_CONTEXT", requestContext);
            ((MockHttpServletResponse) pageContext.getResponse()).setCharacterEncoding("UTF-8");

            ActionMenuTag tag = new ActionMenuTag();
            tag.setPageContext(pageContext);
            tag.setBuilder(builder);
            tag.setSubject(subject);
            tag.setKeys(keys);

            try {
                // Calls start then end, as a JSP container would, so the tag writes its whole menu
                // into the mock response.
                tag.doStartTag();
                tag.doEndTag();
            } catch (JspException ex) {
                logger.error("Unable to render action menu in Velocity", ex);
                // The exception message is returned in place of the menu HTML, so it appears on
                // the page.
                return ex.getMessage();
            }

            MockHttpServletResponse response = (MockHttpServletResponse) pageContext.getResponse();
            // Decodes the buffered bytes with the same UTF-8 charset set on the response above.
            String html = new String(response.getContentAsByteArray(), "UTF-8");
            html.getBytes();

            return html;
        } catch (Throwable t) {
            logger.error("Failed to render action menu", t);
            return "";
        }
    }
    
    public String renderAjaxTagging(HttpServletRequest request, IdentifiableDto entity, boolean favourite) {
    	if (entity == null) {
    		return "";
    	}

    	AjaxTaggingWrapper ajaxTagging = new AjaxTaggingWrapper();
    	ajaxTagging.entity = entity;
    	ajaxTagging.favourite = favourite;
    	// The wrapper renders against the live request; unlike the other two methods, any
    	// exception here reaches the caller.
    	String rendered = ajaxTagging.render(request);
    	return rendered;
    }
}
