package com.oblavel.codebeamer.servlet.docs;

/**
 * This exception should indicate, that an object with a specific
 * datakey already exists, so another this object could not be created.
 *
 */
public class ObjectExistsException extends InternalTechnicalException
{
	/**
	 * No initialization.
	 */
	public ObjectExistsException()
	{
        // Message and cause are left unset.
        super();
	}

	public ObjectExistsException(String message)
	{
        super(message);
	}

	public ObjectExistsException(Throwable reason)
	{
		super(reason);
	}

	public ObjectExistsException(String message, Throwable reason)
	{
		super(message, reason);
	}
}
