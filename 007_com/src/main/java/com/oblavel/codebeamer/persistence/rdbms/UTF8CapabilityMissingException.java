package com.oblavel.codebeamer.persistence.rdbms;

import org.springframework.jdbc.datasource.lookup.DataSourceLookupFailureException;

/**
 * This exception is thrown when a database UTF-8 encoding is needed but missing.
 */
public class UTF8CapabilityMissingException extends DataSourceLookupFailureException {
    
    /**
     * The message should tell which encoding capability is missing.
     */
    public UTF8CapabilityMissingException(String msg) {
        super(msg);
    }

}
