package com.oblavel.codebeamer.persistence.dao.configuration;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.Serializable;

/**
 * The user who saved a version of the application configuration.
 */
public class ApplicationConfigCreator implements Serializable {

	private Integer id;
	private String name;

	/**
	 * @param user the user, may be null (saved by the system)
	 */
	public ApplicationConfigCreator(UserDto user) {
		if (user != null) {
			this.id = user.getId();
			this.name = user.getName();
		}
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name + " (" + id + ")";
	}
}
