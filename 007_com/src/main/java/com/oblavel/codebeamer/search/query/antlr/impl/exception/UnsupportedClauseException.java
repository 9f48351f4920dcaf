/*
 * Query error naming clauses the query used but that are not accepted; the list can be swapped via
 * the setter before buildMessage renders it.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.exception;

import com.oblavel.codebeamer.search.query.antlr.CbQLQueryHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.MessageSource;

public class UnsupportedClauseException extends CbQLException {

    private List<CbQLQueryHandler.CbQLClause> unsupportedClause;

    public UnsupportedClauseException (List<CbQLQueryHandler.CbQLClause> unsupportedClause) {
        this.unsupportedClause = unsupportedClause;
    }

    public List<CbQLQueryHandler.CbQLClause> getUnsupportedClause() {
        return unsupportedClause;
    }

    public void setUnsupportedClause(List<CbQLQueryHandler.CbQLClause> unsupportedClause) {
        this.unsupportedClause = unsupportedClause;
    }

    @Override
    public void buildMessage(MessageSource message, Locale locale) {
        List<String> unsupported = new ArrayList<String>();
        // A null list yields an empty argument string rather than an exception.
        if (unsupportedClause != null) {
            for (CbQLQueryHandler.CbQLClause cbQLClause : unsupportedClause) {
                // The enum constant names are used, so the message shows identifiers rather than
                // translated clause names.
                unsupported.add(cbQLClause.name());
            }
        }

        // Names are joined with commas and no spaces; two clauses X and Y give "X,Y" as argument
        // {0}.
        cbQLErrorMessage = message.getMessage("query.unsupportedClause.message", new Object[] {StringUtils.join(unsupported, ",")}, locale);
    }
}
