/*
 * A NamedDto with an optional colour and an optional place in a tree, through a parent link and a
 * child list. Equality and hash code use only the id, so list lookups and sets treat nodes with
 * the same id as the same team, whatever their name or colour.
 */
package com.oblavel.codebeamer.controller.support.shared;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * A {@link NamedDto} instance with color details.
 *
 */
public class NamedDtoWithColor extends NamedDto {

	/**
	 * Returned by getColor whenever no colour was given.
	 */
	private static final String DEFAULT_TEAM_COLOR = "#5F5F5F";

	private static final String NULL_MESSAGE_FORMAT = "The object %s must not be null.";

	private final String color;

	private final NamedDtoWithColor parent;

	private final List<NamedDtoWithColor> children;

	/**
	 * Leaf form used for flat lists: id and name must be non-null, and parent and children are
	 * left null.
	 */
	public NamedDtoWithColor(Integer id,String name, String color) {
		super(id, name);
		Validate.notNull(id, NULL_MESSAGE_FORMAT, "id");
		Validate.notNull(name, NULL_MESSAGE_FORMAT, "name");
		this.color = color;
		this.parent = null;
		this.children = null;
	}
	
	/**
	 * Tree form: none of the arguments is checked, and the child list is kept as given so callers
	 * can fill it after construction.
	 */
	public NamedDtoWithColor(Integer id, String name, String color, final NamedDtoWithColor parent, final List<NamedDtoWithColor> children) {
		super(id, name);
		this.color = color;
		this.parent = parent;
		this.children = children;
	}

	public String getColor() {
		return color != null ? color : DEFAULT_TEAM_COLOR;
	}

	public NamedDtoWithColor getParent() {
		return parent;
	}

	public List<NamedDtoWithColor> getChildren() {
		return children;
	}
	
	@Override
	public int hashCode() {
		// Only the id feeds the hash, matching equals; a null id hashes to the same value as every
		// other null id.
		final int prime = 2099;
		int result = 1;
		result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
		return result;
	}

	/**
	 * Two nodes with equal ids are equal even if name, colour or tree position differ. Two nodes
	 * with null ids are also equal. Subclasses never equal this class, because getClass is
	 * compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NamedDtoWithColor other = (NamedDtoWithColor) obj;
		if (getId() == null) {
			if (other.getId() != null)
				return false;
		} else if (!getId().equals(other.getId()))
			return false;
		return true;
	}
	
	

}
