/*
 * Builds the action map for the current user and subject from a Spring builder bean named by
 * builder, narrows it by allowedKeys and then deniedKeys, and stores it as a page attribute under
 * actionListName so tags in the body can render it. The builder bean is looked up first in the web
 * application context, then in the dispatcher servlet context. The map is visible only while the
 * body runs, because doEndTag removes the attribute. If no builder is found and
 * throwExceptionOnMissingBuilder is false, an empty map is published.
 */
package com.oblavel.codebeamer.taglib.actionmenu;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionMenuBuilder;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.tags.RequestContextAwareTag;

/**
 * A tag that generates a set of action and puts them into the pageScope using the given variable name.
 * Than the body of the tag can render the action, using other tags (i.e. ActionMenuTag)
 */
public class ActionGeneratorTag extends RequestContextAwareTag {

	private static final Logger logger = Logger.getLogger(ActionGeneratorTag.class);

	private String actionListName;
	private Object subject;
	private String builder;
	private String allowedKeys;
	private String deniedKeys;
	/**
	 * When false, the body is skipped if the filtered map is empty.
	 */
	private boolean renderBodyWithoutActions = true;
	/**
	 * When false, a builder name that no context knows yields an empty action map instead of an
	 * exception.
	 */
	private boolean throwExceptionOnMissingBuilder = true;

	public void setBuilder(final String builder) {
		this.builder = builder;
	}

	public void setSubject(final Object subject) {
		this.subject = subject;
	}

	public void setActionListName(final String actionListName) {
		this.actionListName = actionListName;
	}

	public void setAllowedKeys(final String allowedKeys) {
		this.allowedKeys = allowedKeys;
	}

	public void setDeniedKeys(final String deniedKeys) {
		this.deniedKeys = deniedKeys;
	}

	public void setRenderBodyWithoutActions(final boolean renderBodyWithoutActions) {
		this.renderBodyWithoutActions = renderBodyWithoutActions;
	}

	public void setThrowExceptionOnMissingBuilder(final boolean throwExceptionOnMissingBuilder) {
		this.throwExceptionOnMissingBuilder = throwExceptionOnMissingBuilder;
	}

	@Override
	protected int doStartTagInternal() throws Exception {
		final HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		final UserDto user = ControllerUtils.getCurrentUser(request);

		// This stays the empty map when no builder bean was found. Both filters return an empty
		// map unchanged.
		Map<String, ActionItem> actions = Collections.emptyMap();

		final ActionMenuBuilder builderBean = findActionMenuBuilder(request);
		if (builderBean != null) {
			actions = builderBean.build(request, user, subject);
		}
		// Allowed keys are applied first, and denied keys then remove entries from that result.
		// For example, allowed "edit*" with denied "editName" keeps every key starting with "edit"
		// except editName. A null or blank key list leaves the map as it is.
		actions = ActionSelector.filterAllowedKeys(actions, allowedKeys);
		actions = ActionSelector.filterDeniedKeys(actions, deniedKeys);

		pageContext.setAttribute(actionListName, actions);

		if (!renderBodyWithoutActions && actions.isEmpty()) {
			logger.debug("Skipping body render, because no actions found!");
			return SKIP_BODY;
		}
		return EVAL_BODY_INCLUDE;
	}

	private ActionMenuBuilder findActionMenuBuilder(final HttpServletRequest request) {
		final WebApplicationContext appCtx = getRequestContext().getWebApplicationContext();
		// The web application context is searched first, so a bean there hides one with the same
		// name in the dispatcher servlet context.
		if (appCtx.containsBean(builder)) {
			return (ActionMenuBuilder) appCtx.getBean(builder);
		}
		final ApplicationContext springCtx = ControllerUtils.getSpringDispatcherServletContext(request);
		if (springCtx.containsBean(builder)) {
			return (ActionMenuBuilder) springCtx.getBean(builder);
		}
		if (throwExceptionOnMissingBuilder) {
			throw new NoSuchBeanDefinitionException("No bean named '" + builder + "' is found.");
		} else {
			return null;
		}
	}

	@Override
	public int doEndTag() throws JspException {
		// This is the same name used in doStartTagInternal. PageContext.removeAttribute(String)
		// clears that name from every scope, so the map does not outlive the tag.
		pageContext.removeAttribute(actionListName);
		return super.doEndTag();
	}
}
