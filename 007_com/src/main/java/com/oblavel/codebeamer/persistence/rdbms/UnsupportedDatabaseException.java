package com.oblavel.codebeamer.persistence.rdbms;

import org.springframework.jdbc.datasource.lookup.DataSourceLookupFailureException;

/**
 * This exception is thrown when the database is not supported.
 */
public class UnsupportedDatabaseException extends DataSourceLookupFailureException {

    /**
     * Keeps the driver or lookup failure as the cause, so the original error stays visible.
     */
    public UnsupportedDatabaseException(String msg, Throwable cause) {
        super(msg, cause);
    }


    /**
     * Used when there is no underlying exception to chain.
     */
    public UnsupportedDatabaseException(String msg) {
        super(msg);
    }
    
}
