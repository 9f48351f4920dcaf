/*
 * Holds the three filter choices for the field list: a role, a status and an editing flag. All
 * three start as null. The class is Serializable so it can be stored with Wicket components, and
 * toString lists every field through reflection.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.components.model;

import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.io.Serializable;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Class to store the filter elements for the field list
 *
 */
public class FieldFilter implements Serializable {

	private RoleDto rolesFilterValue = null;
	private NamedDto statusFilterValue = null;
	/**
	 * Boolean rather than boolean, so it has a third, unset state (null) besides true and false.
	 */
	private Boolean forEditing = null;

	public RoleDto getRolesFilterValue() {
		return rolesFilterValue;
	}

	public void setRolesFilterValue(RoleDto rolesFilterValue) {
		this.rolesFilterValue = rolesFilterValue;
	}

	public NamedDto getStatusFilterValue() {
		return statusFilterValue;
	}

	public void setStatusFilterValue(NamedDto statusFilterValue) {
		this.statusFilterValue = statusFilterValue;
	}

	public Boolean getForEditing() {
		return forEditing;
	}

	public void setForEditing(Boolean forEditing) {
		this.forEditing = forEditing;
	}

	@Override
	public String toString() {
		// Uses reflection, so any field added later appears in the output automatically.
		return ReflectionToStringBuilder.toString(this);
	}

}
