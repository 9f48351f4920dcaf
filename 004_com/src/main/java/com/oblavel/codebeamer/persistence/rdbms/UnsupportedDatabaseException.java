package com.oblavel.codebeamer.persistence.rdbms;

import com.oblavel.codebeamer.persistence.util.PersistenceException;

/**
 * This exception signals that the database is not supported.
 */
public class UnsupportedDatabaseException extends PersistenceException
{
    /**
     * Creates a new instance of UnsupportedDatabaseException with the specified detail message
     * and root cause.
     * @param message the detail message
     * @param cause the root cause
     */
    public UnsupportedDatabaseException(String message, Throwable cause)
    {
        // Keeping the cause attached lets the reported failure show why the database was rejected.
        super(message, cause);
    }

    /**
     * Creates a new instance of UnsupportedDatabaseException with the specified detail message 
     * and no root cause.
     * @param message the detail message
     */
    public UnsupportedDatabaseException(String message)
    {
        super(message);
    }

    /**
     * Creates a new instance of UnsupportedDatabaseException with the specified root cause and no detail message.
     * @param cause the root cause
     */
    public UnsupportedDatabaseException(Throwable cause)
    {
        // With no message given, the detail text comes from the cause.
        super(cause);
    }
}
