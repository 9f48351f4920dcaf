package com.oblavel.codebeamer.servlet.docs;

/**
 * This exception should indicate, that an object with a specific
 * datakey does not exists, so another this object could not be read
 * or updated.
 *
 */
public class ObjectNotExistsException extends InternalTechnicalException
{
	/**
	 * No initialization.
	 */
	public ObjectNotExistsException()
	{
        // Message and cause are left unset.
        super();
	}

	public ObjectNotExistsException(String message)
	{
        super(message);
	}

	public ObjectNotExistsException(Throwable reason)
	{
		super(reason);
	}

	public ObjectNotExistsException(String message, Throwable reason)
	{
		super(message, reason);
	}
}
