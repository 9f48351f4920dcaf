/*
 * Serializable row model for the notification table, pairing a user with their stored read and
 * write notification values and exposing the user's fields for display.
 */
package com.oblavel.codebeamer.servlet.docs.notification;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.Serializable;

public class NotificationBean implements Serializable 
{	
	private UserDto user;	
	private Integer readNotif;
	private Integer writeNotif;
	
	/**
	 * The user field getters need setUser to be called first; without a user they throw
	 * NullPointerException.
	 */
	public Number getUserId()
	{
		return user.getId();
	}
	
	public String getFirstName()
	{
		return user.getFirstName();
	}
	
	public String getLastName()
	{
		return user.getLastName();
	}
	
	public String getCompany()
	{
		return user.getCompany();
	}
	
	public UserDto getUser() {
		return user;
	}

	public void setUser(UserDto usr) {
		this.user = usr;
	}

	/**
	 * Null read and write values mean that no stored config was found for the user.
	 */
	public Integer getReadNotif() {
		return readNotif;
	}

	public Integer getWriteNotif() {
		return writeNotif;
	}

	public void setReadNotif(Integer readNotif) {
		this.readNotif = readNotif;
	}

	public void setWriteNotif(Integer writeNotif) {
		this.writeNotif = writeNotif;
	}	
}
