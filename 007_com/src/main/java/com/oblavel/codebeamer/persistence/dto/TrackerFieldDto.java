package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.Map;

/**
 * Tracker Field Data object
 */
public class TrackerFieldDto extends ArtifactDto {

	/**
	 * The type ID expected by this DTO.
	 */
	public static final Integer FIELD_TYPE_ID = Integer.valueOf(25);

	/**
	 * Layout field default configuration like default value or hidden state. Also referred as
	 * 'field configuration'.
	 */
	private TrackerLayoutLabelDto configuration;

	/**
	 * Set it true if choice options were changed, like new added, deleted etc.
	 */
	private boolean choiceOptionsWereChanged;

	/**
	 * Read-Only Layout field default configuration like default value or hidden state. Also
	 * referred as 'field configuration'.
	 */
	protected class TrackerLayoutLabelView extends ReadOnlyLayoutLabelDto {

		/**
		 * The view wraps the given label read-only; admin info and attributes are answered by the
		 * enclosing field, so they always reflect that field's current state.
		 */
		protected TrackerLayoutLabelView(final TrackerLayoutLabelDto field) {
			super(field);
		}

		@Override
		public ArtifactDto getAdminInfo() {
			return TrackerFieldDto.this;
		}

		@Override
		public Map<String, Object> getAttributes() {
			return TrackerFieldDto.this.getAttributes();
	    }

		@Override
		public Object getAttribute(String key) {
			return TrackerFieldDto.this.getAttribute(key);
		}
	}

	/** Constructor */
	public TrackerFieldDto() {
		super(FIELD_TYPE_ID);
	}

	/** Constructor */
	public TrackerFieldDto(Integer fieldId) {
		super(FIELD_TYPE_ID);
		setId(fieldId);
	}

	public TrackerFieldDto(NamedDto named) {
		super(named.getId(), named.getName());

		// the (id, name) constructor does not set the type, so set it explicitly
		super.setTypeId(FIELD_TYPE_ID);
	}

	public TrackerFieldDto(final TrackerFieldDto field) {
		this(field, null, null);
	}

	/** Constructor - intended to replace the existing tracker field */
	public TrackerFieldDto(final TrackerFieldDto field, final TrackerLayoutLabelDto configuration, final Map<String, Object> attributes) {
		// Configuration passed as null here is filled in below from the explicit argument or from
		// the source field.
		super(field, null, attributes);

		// The explicit configuration wins over the source field's one. Either is wrapped
		// read-only, so this field never exposes the caller's label for changes.
		final TrackerLayoutLabelDto line = configuration != null ? configuration : (field != null ? field.getConfiguration() : null);
		if (line != null) {
			this.configuration = new TrackerLayoutLabelView(line);
		}
	}

    /**
     * @see super.clone()
     */
    @Override
    @SuppressWarnings({ "UseSpecificCatch", "PMD.CloneMethodMustImplementCloneable" })
    public TrackerFieldDto clone() {
        return (TrackerFieldDto) super.clone();
    }

    /**
     * {@inheritDoc}
     *
     * See {@link #FIELD_TYPE_ID}
     */
    @Override
    @SuppressWarnings("PMD.SignatureDeclareThrowsException")
	public void setTypeId(final Integer typeId) {
	    // Only FIELD_TYPE_ID is accepted; any other value, null included, throws
	    // IllegalArgumentException. The superclass constructors must not route through this
	    // override with a different type.
	    if(!FIELD_TYPE_ID.equals(typeId)) {
	    	throw new IllegalArgumentException("TrackerFieldDto.typeId must be " + FIELD_TYPE_ID);
	    }

		super.setTypeId(FIELD_TYPE_ID);
	}

	/** @return the label field configuration like default value or hidden state */
	public TrackerLayoutLabelDto getConfiguration() {
		return configuration;
	}

	/** @param field determines the default layout like default value for the given field */
	public void setConfiguration(final TrackerLayoutLabelDto field) {
		// A label without an id is treated as no configuration and stored as null.
		this.configuration = (field != null && field.getId() != null) ? field : null;
	}

	/**
	 * Set it true if choice options were changed, like new added, deleted etc.
	 *
	 * @param choiceOptionsWereChanged
	 */
	public void setChoiceOptionsWereChanged(boolean choiceOptionsWereChanged) {
		this.choiceOptionsWereChanged = choiceOptionsWereChanged;
	}

	/** @see {@link #setChoiceOptionsWereChanged(boolean)} */
	public boolean isChoiceOptionsWereChanged() {
		return choiceOptionsWereChanged;
	}
}
