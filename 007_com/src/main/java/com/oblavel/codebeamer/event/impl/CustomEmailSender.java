/*
 * Workflow action that sends notification emails after an event, where subject and content are
 * names of Velocity template files under the email folder rather than text. Its settings live as
 * attributes. sendEmail takes each name from the argument or the configured default, checks that
 * the file is readable, and hands both names to the notification service. It passes along the base
 * class's Velocity context and a reference to the item. Nothing is sent when there are no
 * recipients.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.util.EmailNotifications;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.workflow.ActionCall;
import com.oblavel.codebeamer.manager.workflow.ActionParam;
import com.oblavel.codebeamer.manager.workflow.WorkflowAction;
import com.oblavel.codebeamer.manager.workflow.WorkflowPhase;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

import java.io.File;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@Component("customEmailSender")
@WorkflowAction(value = "customEmailSender", iconUrl = "/images/entity_subscribed.gif", helpUrl = "https://docs.example/wiki/502081")
public class CustomEmailSender extends AbstractWorkflowActionPlugin {

	public static final String ONLY_DIRECT_MEMBERS = "onlyDirectMembers";

	public static final String SUBJECT_TEMPLATE = "subjectTemplate";

	public static final String BODY_TEMPLATE = "bodyTemplate";

	@Autowired
	private EmailNotifications emailNotifications;

	@Autowired
	private MessageSource messageSource;

	/**
	 * Starts restricted; the setter keeps the restriction whenever the global setting demands it.
	 */
	public CustomEmailSender() {
		setOnlyDirectMembers(true);
	}

	/**
	 * A missing attribute reads as false.
	 */
	public boolean isOnlyDirectMembers() {
		return Boolean.TRUE.equals(getBoolean(ONLY_DIRECT_MEMBERS));
	}

	/**
	 * Stores the OR of the global flag and the argument, so passing false only takes effect when
	 * the global setting is off; with global true and argument false, true is stored.
	 */
	public void setOnlyDirectMembers(final boolean aOnlyDirectMembers) {
		// use global setting in Config only if it is more restrictive
		setBoolean(ONLY_DIRECT_MEMBERS, Config.isNotificationMailsOnlyToProjectMembers() || aOnlyDirectMembers);
	}

	public String getSubjectTemplate() {
		return getString(SUBJECT_TEMPLATE);
	}

	public void setSubjectTemplate(final String subjectTemplate) {
		setString(SUBJECT_TEMPLATE, subjectTemplate);
	}

	public String getBodyTemplate() {
		return getString(BODY_TEMPLATE);
	}

	public void setBodyTemplate(final String bodyTemplate) {
		setString(BODY_TEMPLATE, bodyTemplate);
	}

	/**
	 * Checks if an email subject or content template is valid.
	 *
	 * @param locale
	 *            the locale to use for error message
	 * @param part
	 *            "subject" or "content"
	 * @param name
	 *            the name of the email subject or content template
	 * @return the name if it is valid
	 * @throws IllegalArgumentException
	 *             thrown if the template is not valid.
	 */
	public String checkEmailTemplate(final Locale locale, final String part, final String name) throws IllegalArgumentException {
		// The name is resolved relative to the "email/" folder, so "my_subject.vm" points at
		// email/my_subject.vm.
		final File emailTemplate = templateRenderer.getTemplateFile("email/" + name);
		if (!emailTemplate.canRead()) {
			// Builds a localized label for the failing part from the "subject" or "content"
			// tooltip key, with an English default, and embeds it together with the quoted name in
			// the generic invalid message.
			final String whichTemplate = messageSource.getMessage("tracker.action.customEmailSender." + part + ".tooltip", null, "The name of the Velocity template file for the email " + part,
					locale);
			final String errorMessage = messageSource.getMessage("errors.invalid", new Object[] { whichTemplate + ": \"" + name + "\"" }, "{0} is invalid.", locale);
			throw new IllegalArgumentException(errorMessage);
		}
		return name;
	}

	@ActionCall(WorkflowPhase.After)
	public void sendEmail(final BaseEvent<ArtifactDto, TrackerItemDto, ActionData> event, final TrackerItemDto about,
			@ActionParam(value = "recipients", required = true) final Set<UserDto> recipients,
			@ActionParam(value = "subject", required = true, rtexprvalue = false, width = 80) final String subject,
			@ActionParam(value = "content", required = true, rtexprvalue = false, width = 80) final String content) {

		// Null or empty recipients skip the whole action without checking the templates.
		if (recipients != null && recipients.size() > 0) {
			// Falls back to US English when the event has no request, the same rule getParameters
			// uses.
			final Locale locale = event.getRequest() != null ? event.getRequest().getLocale() : Locale.US;
			// An empty argument falls back to the configured template name; an unreadable file
			// throws IllegalArgumentException here, so no mail is sent for either part.
			final String mailSubject = checkEmailTemplate(locale, "subject", StringUtils.defaultIfEmpty(subject, getSubjectTemplate()));
			final String mailContent = checkEmailTemplate(locale, "content", StringUtils.defaultIfEmpty(content, getBodyTemplate()));
			if (mailSubject != null && mailContent != null) {
				// Recipients' templates see the same context as other plugin rendering: user,
				// date, source, item, tracker, project and, for transitions, transition.
				emailNotifications.sendNotificationEmails(event.getUser(), recipients, "", mailSubject, mailContent, getVelocityContext(event), ReferenceDto.of(about), false);
			}
		}
	}
}
