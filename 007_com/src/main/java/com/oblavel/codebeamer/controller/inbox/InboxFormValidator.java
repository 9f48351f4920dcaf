/*
 * Validates the inbox form. It first resolves the default user reference string into the DTO's
 * defaultUserId, then runs InboxDtoValidator under the "inboxDto" nested path. Only if nothing
 * failed and a connection test was requested does it open and close a read-only mail connection.
 * The test result is reported as a global error code on both success and failure, together with
 * the success flag on the form.
 */
package com.oblavel.codebeamer.controller.inbox;

import com.oblavel.codebeamer.inbox.MailReceiver;
import com.oblavel.codebeamer.inbox.MailServerDef;
import com.oblavel.codebeamer.persistence.dto.InboxDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorController;

import java.util.List;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class InboxFormValidator implements Validator {

    private static final Logger logger = Logger.getLogger(InboxFormValidator.class);

    /**
     * The editing user, used both for the current-user choice and as the context for resolving
     * selected users.
     */
    private UserDto currentUser;

	public InboxFormValidator(UserDto currentUser) {
		this.currentUser = currentUser;
	}

	/** {@inheritDoc} */
    public boolean supports(Class clazz) {
        return InboxForm.class.isAssignableFrom(clazz);
    }

    /** {@inheritDoc} */
    public void validate(Object target, Errors errors) {
        InboxForm inboxForm = (InboxForm) target;

		// This runs before field validation, so defaultUserId is already set when
		// InboxDtoValidator checks it.
		saveDefaultUser(inboxForm.getDefaultUser(), inboxForm.getInboxDto());

        // The nested path maps InboxDtoValidator's field names, such as "server", to
        // "inboxDto.server" on the form.
        errors.pushNestedPath("inboxDto");
        InboxDtoValidator inboxDtoValidator = new InboxDtoValidator();
        inboxDtoValidator.validate(inboxForm.getInboxDto(), errors);
        errors.popNestedPath();

        if (!errors.hasErrors() && inboxForm.isTestConnectionAction()) {
            testConnection(inboxForm, errors);
        }
    }

	private void saveDefaultUser(String defaultUser, InboxDto inboxDto) {
		UserDto defaultUserDto = null;
		// CURRENT_USER selects the editing user. Any other string is resolved as assigned-to field
		// values and only the first resolved entry is used. When nothing resolves, defaultUserId
		// is set to null.
		if (UserSelectorController.CURRENT_USER.equals(defaultUser)) {
			defaultUserDto = this.currentUser;
		} else {
			List<NamedDto> selectedUsers = TrackerItemFieldHandler.getInstance(this.currentUser).resolveFieldValues(TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID, defaultUser);
			if (selectedUsers.size() > 0) {
				defaultUserDto = (UserDto) selectedUsers.get(0);
			}
		}
		inboxDto.setDefaultUserId((defaultUserDto == null) ? null : defaultUserDto.getId());
	}

    protected void testConnection(InboxForm inboxForm, Errors errors) {
        InboxDto inbox = inboxForm.getInboxDto();
        try {
            MailReceiver mr = new MailReceiver(MailServerDef.fromInbox(inbox));
            mr.setReadOnly(true);
            // The five-second timeout limits how long validation waits on the mail server.
            mr.setTimeoutSeconds(5);
            mr.connect();
            mr.close();
            logger.debug("Email connection is OK to:" + inbox.toString());
            // Success is also recorded through errors.reject, so the form is shown again with the
            // message instead of going on to onSubmit.
            errors.reject("admin.inbox.connection.ok");
            inboxForm.setTestConnectionSuccess(true);
        } catch (MessagingException ex) {
            String reason = ex.getMessage();
            logger.warn("Email connection failed to:" + inbox.toString(), ex);

            // The exception message is passed as the message argument, with a fixed default text
            // as fallback.
            errors.reject("admin.inbox.connection.error", new Object[]{reason}, "Connection failed to server.");
            inboxForm.setTestConnectionSuccess(false);
        }
    }

}
