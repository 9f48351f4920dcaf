/*
 * Query error listing projection parameters that were rejected; the collection can be replaced
 * through the setter before buildMessage turns it into one localized message.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.exception;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.MessageSource;

public class InvalidProjectionParameter extends CbQLException {

    private Collection<String> invalidProjectionParameters;

    public InvalidProjectionParameter(Collection<String> invalidProjectionParameters) {
        this.invalidProjectionParameters = invalidProjectionParameters;
    }

    public Collection<String> getInvalidProjectionParameters() {
        return invalidProjectionParameters;
    }

    public void setInvalidProjectionParameters(Collection<String> invalidProjectionParameters) {
        this.invalidProjectionParameters = invalidProjectionParameters;
    }

    @Override
    public void buildMessage(MessageSource message, Locale locale) {
        // A null collection is replaced by an empty list, so the message argument becomes an empty
        // string rather than null.
        if (invalidProjectionParameters == null) {
            invalidProjectionParameters = Collections.emptyList();
        }
        // The names are joined with commas and no spaces, so ["a", "b"] gives "a,b" as argument
        // {0}.
        cbQLErrorMessage = message.getMessage("query.invalidProjection.message", new Object[] {StringUtils.join(invalidProjectionParameters, ",")}, locale);
    }
}
