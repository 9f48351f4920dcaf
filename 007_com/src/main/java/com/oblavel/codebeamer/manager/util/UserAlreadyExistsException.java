/*
 * A ChangeVetoedException subtype that only passes its message on.
 */
package com.oblavel.codebeamer.manager.util;

public class UserAlreadyExistsException extends ChangeVetoedException {
	public UserAlreadyExistsException(String message){
		super(message);
	}
}
