/*
 * Query error naming the clauses a query lacks; the list may be given at construction or later
 * through the setter, and buildMessage turns it into one localized message.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.exception;

import com.oblavel.codebeamer.search.query.antlr.CbQLQueryHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.MessageSource;

public class MissingClauseException extends CbQLException {

    private List<CbQLQueryHandler.CbQLClause> missingClause;

    /**
     * Leaves the list null; buildMessage then reports an empty clause list.
     */
    public MissingClauseException () {

    }

    public MissingClauseException(List<CbQLQueryHandler.CbQLClause> missingClause) {
        this.missingClause = missingClause;
    }

    public List<CbQLQueryHandler.CbQLClause> getMissingClause() {
        return missingClause;
    }

    public void setMissingClause(List<CbQLQueryHandler.CbQLClause> missingClause) {
        this.missingClause = missingClause;
    }

    @Override
    public void buildMessage(MessageSource message, Locale locale) {

        List<String> missing = new ArrayList<String>();
        if (missingClause != null) {
            for (CbQLQueryHandler.CbQLClause cbQLClause : missingClause) {
                // Enum constant names are used as written, not localized.
                missing.add(cbQLClause.name());
            }
        }

        // For two clauses X and Y the argument is "X,Y": commas, no spaces.
        cbQLErrorMessage = message.getMessage("query.missingClause.message", new Object[] {StringUtils.join(missing, ",")}, locale);
    }
}
