package com.oblavel.codebeamer.persistence.dto;

/**
 * Transfer object for one attribute of an entity. An attribute element is dependent
 * on the business logic with which the entity is bound. A single attribute instance
 * should be related to a single entity and will denote a definition element mapped
 * to a specific value.
 * 
 */
public class AttributeDto extends ArtifactDto {
	/** type id value. */
	public static final Integer TYPE = 14;
	
	/** appropriate meta-data definition. May be null. */
	private EntityMetadataDefinitionDto definition;
	
	/**
	 * Creates new instance without initialized field values.
	 */
	public AttributeDto() {
		super(TYPE);
	}

	/**
	 * Creates a new instance with the passed meta-data definition.
	 * 
	 * @param attribute generic attribute base object.
	 * @param definition holds information on the key.
	 */
	public AttributeDto(
			ArtifactDto attribute, 
			EntityMetadataDefinitionDto definition) {
		super(attribute);
		this.definition = definition;
	}
	
	/**
	 * Creates new instance with a copy of the given attribute.
	 * 
	 * @param attribute object to copy
	 */
	public AttributeDto(AttributeDto attribute) {
		super(attribute);
		if (attribute != null) {
			// The definition reference is shared with the source, not duplicated; the null check
			// is needed because the super copy constructor accepts a null source.
			this.definition = attribute.getDefinition();
		}
	}
	
	/**
	 * Get the meta-data definition helper reference.
	 *  
	 * @return meta-data definition. May be null.
	 */
	public EntityMetadataDefinitionDto getDefinition() {
		return definition;
	}
	
	/**
	 * Assigns the passed meta-data definition object to this element. Implicitly changes
	 * the name of this element to match the key in the definition.
	 * 
	 * @param definition meta-data definition object to assign. Can be null.
	 */
	public void setDefinition(EntityMetadataDefinitionDto definition) {
		this.definition = definition;
		if (definition != null && definition.getKey() != null) {
			// The name follows the key only when one is present; a null definition or key leaves
			// the current name unchanged.
			setName(definition.getKey());
		}
	}
	
	/**
	 * Get the associated meta-data value.
	 * 
	 * @return the value. May be null.
	 */
	public String getValue() {
		// The value is stored in the inherited description field, so changing the description
		// changes the value too.
		return getDescription();
	}

	/**
	 * Assigns a new value to this meta-data item.
	 * 
	 * @param value meta-data value to assign. 
	 */
	public void setValue(String value) {
		setDescription(value);
	}

	/**
	 * Checks if this attribute is global or segment specific to an artifact.
	 * 
	 * @return <code>true</code> if this attribute is a global value.
	 */
	public boolean isGlobal() {
		// An attribute counts as global when it has no parent or its parent has no id yet, so an
		// unsaved parent also yields true.
		return (getParent() == null) || (getParent().getId() == null);
	}
}
