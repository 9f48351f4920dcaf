/*
 * Validates an InboxDto into Spring Errors. Name, description, account and server must not be
 * blank, and email is required for the default inbox. A default user ID is required when all
 * senders are allowed or extra allowed emails are listed. Only when no error has been recorded so
 * far is the server value parsed into host and port and the host resolved through DNS.
 */
package com.oblavel.codebeamer.controller.inbox;

import com.oblavel.codebeamer.persistence.dto.InboxDto;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

public class InboxDtoValidator implements Validator {

    private static final Logger logger = Logger.getLogger(InboxDtoValidator.class);

    /** {@inheritDoc} */
    public boolean supports(Class clazz) {
        return InboxDto.class.isAssignableFrom(clazz);
    }

    /** {@inheritDoc} */
    public void validate(Object target, Errors errors) {
        InboxDto inbox = (InboxDto) target;

        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "name", "admin.inbox.name.required");
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "description", "admin.inbox.description.required");
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "account", "admin.inbox.account.required");
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "server", "admin.inbox.server.required");
        if (inbox.isDefaultInbox()) {
        	ValidationUtils.rejectIfEmptyOrWhitespace(errors, "email", "admin.inbox.email.required");
        }
        // Example: allowedEmails "all" with an empty defaultUserId rejects defaultUserId. A
        // non-empty extraAllowedEmails has the same effect whatever allowedEmails holds.
        if ("all".equals(inbox.getAllowedEmails()) || !StringUtils.isEmpty(inbox.getExtraAllowedEmails())) {
        	ValidationUtils.rejectIfEmpty(errors, "defaultUserId", "admin.inbox.defaultUser.required");
        }

        // hasErrors also counts errors recorded before validate was called, so any earlier failure
        // on the same Errors skips the network lookup.
        if (!errors.hasErrors()) {
            validateServerAddress(errors);
        }
        
    }

    private void validateServerAddress(Errors errors) {
        // The server is read through errors, so it is resolved against the current nested path
        // rather than taken from the DTO argument.
        String server = (String) errors.getFieldValue("server");
        if (server != null) {
            try {
                InboxDto.HostAndPort hostAndPort = InboxDto.parseMailServerPort(server);
                try {
                    // Every validation that gets this far makes a DNS lookup. A name that cannot
                    // be resolved becomes a field error on server, with the host as its argument.
                    InetAddress.getByName(hostAndPort.host);
                } catch (UnknownHostException e) {
                    logger.warn("UnknownHostException: " + hostAndPort.host + "," + e.getMessage());
                    errors.rejectValue("server", "error.net.unknown.host", new Object[]{hostAndPort.host}, "Unknown host {0}");
                }
            } catch (NumberFormatException ex) {
                logger.warn(ex);
                errors.rejectValue("server", "admin.inbox.invalid.port", new Object[]{server}, "Invalid port {0}");
            }
        }
    }
}
