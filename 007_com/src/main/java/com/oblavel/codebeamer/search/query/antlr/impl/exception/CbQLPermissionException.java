package com.oblavel.codebeamer.search.query.antlr.impl.exception;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Locale;

import org.springframework.context.MessageSource;

/**
 * Reports that the user may not use an object of the query (e.g. a tracker field), given by the message key
 * of its kind and its id.
 */
public class CbQLPermissionException extends CbQLException {

    private UserDto user;
    private String objectTypeKey;
    private String objectId;

    public CbQLPermissionException(UserDto user, String objectTypeKey, String objectId) {
        this.user = user;
        this.objectTypeKey = objectTypeKey;
        this.objectId = objectId;
    }

    /**
     * A null user gives a null name argument. An object type key with no message falls back to the
     * key text itself instead of failing.
     */
    @Override
    public void buildMessage(MessageSource message, Locale locale) {
        // Arguments are the user's name, the localized kind of the object and its id.
        cbQLErrorMessage = message.getMessage("query.permission.message", new Object[] {user != null ? user.getName() : null,
                message.getMessage(objectTypeKey, null, objectTypeKey, locale), objectId}, locale);
    }
}
