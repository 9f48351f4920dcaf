/*
 * Renders login/logout audit trail rows: the event as localized text, the creation time in the
 * current user's date format and time zone, and the user cell through AuditDecoratorUtils. Each
 * getter reads the current row as an AuditTrailEntryDto and gets what it needs from the page's
 * request.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * To decorate the displaytag element.
 *
 */
public class LogInOutDecorator extends AbstractTableDecorator {

	/**
	 * Render the event field.
	 *
	 * @return the rendered HTML
	 */
	public String getEvent() {
		AuditTrailEntryDto dto = (AuditTrailEntryDto)this.getCurrentRowObject();

		// The message resolver is fetched as a Spring bean each time a row is rendered.
		SimpleMessageResolver messageSource = ControllerUtils.getSpringBean((HttpServletRequest)this.getPageContext().getRequest(),
				SimpleMessageResolver.class);
		// Key is the fixed prefix plus the event type name; "N/A" is shown when no text is
		// defined.
		return messageSource.getMessage("sysadmin.audit.logins." + dto.getEventTypeName(), null, "N/A");
	}

	/**
	 * The created at date.
	 */
	public Object getCreatedAt() {
		HttpServletRequest request = (HttpServletRequest)this.getPageContext().getRequest();

		// Requires a logged-in user: a null user makes the next line throw.
		UserDto user = ControllerUtils.getCurrentUser(request);
		TimeZone timeZone = user.getTimeZone();
		String pattern = user.getDateTimeFormatPattern();

		// Pattern and time zone come from the user, the locale from the request.
		return FastDateFormat.getInstance(pattern, timeZone, request.getLocale()).format(((AuditTrailEntryDto)this.getCurrentRowObject()).getCreatedAt());
	}

	/**
	 * Render the user field.
	 *
	 * @return the rendered HTML
	 */
	public String getUser() {
		return AuditDecoratorUtils.renderUser((HttpServletRequest)this.getPageContext().getRequest(), (AuditTrailEntryDto)this.getCurrentRowObject());
	}

}
