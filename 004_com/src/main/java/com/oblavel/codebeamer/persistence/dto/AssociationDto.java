package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.AbstractReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Association between two versionable artifacts.
 * @param <F> The association source.
 * @param <T> The association target.
 */
public class AssociationDto<F extends ReferableDto, T extends ReferableDto> extends AbstractReferenceDto<VersionReferenceDto<? extends F>, VersionReferenceDto<? extends T>> {

	/**
	 * Flags for management of suspects
	 */
	public enum Flag {
		/**
		 * Is this reference a valid path for spreading suspects between versions.
		 */
		PropagateSuspect,

		/**
		 * Is this association suspected?
		 */
		Suspected;

		/**
		 * @return The single bit representing this flag.
		 */
		public int bit() {
			// The bit is derived from the ordinal: PropagateSuspect is 1 and Suspected is 2.
			// Reordering or inserting constants changes the meaning of stored masks.
			return (1 << this.ordinal());
		}
	
		/**
		 * @param bitmask The previous bitmask.
		 * @return Returns the given bitmask with this flag set.
		 */
		public int set(int bitmask) {
			return bitmask | bit();
		}
	
		/**
		 * @param bitmask The previous bitmask.
		 * @return Returns the given bitmask with this flag cleared.
		 */
		public int clear(int bitmask) {
			// Clears only this flag's bit and leaves all other bits untouched. Example: mask 3
			// cleared of Suspected gives 1.
			return bitmask & ~bit();
		}
	
		/**
		 * @param bitmask The previous bitmask.
		 * @param is_set Should this flag be set?
		 * @return Returns the given bitmask with this flag set or cleared depending on #is_set()
		 */
		public int set(int bitmask, boolean is_set) {
			return (is_set ? set(bitmask) : clear(bitmask));
		}
		
		/**
		 * @param bitmask The bitmask.
		 * @return Does this flag set in the given bitmask?
		 */
		public boolean check(int bitmask) {
			return ((bitmask & bit()) != 0);
		}
	}

	/**
	 * Null unless set; equals compares it with compareInteger.
	 */
	private Integer typeId;

	/** The description text. */
	private String description;

	/** The optional format of the description, by default empty. */
	private String descriptionFormat = "";

	private UserDto submitter;
	private Date submittedAt;

	/**
	 * Bitmask of Flag bits. Unknown higher bits are kept by the set and clear helpers.
	 */
	private int flags;

	public AssociationDto() {
	}

	/**
	 * @param id 
	 */
	public AssociationDto(Integer id) {
		super(id, null, null, null);
	}

	/**
	 * @param from 
	 * @param to 
	 */
	public AssociationDto(F from, T to) {
		// Each endpoint is wrapped as a version reference; the id and url start out null.
		super(null, VersionReferenceDto.of(from), VersionReferenceDto.of(to), null);
	}

	/**
	 * @param from The association's source.
	 * @param to The association's target.
	 */
	@SuppressWarnings("unchecked")
	public AssociationDto(ReferenceDto<? extends F> from, ReferenceDto<? extends T> to) {
		// Unchecked cast of plain references to version references, so the cast is not checked
		// here.
		super(null, VersionReferenceDto.cast(from), VersionReferenceDto.cast(to), null);
	}

	/**
	 * Initilize from the given base reference
	 * 
	 * @param association
	 */
	public AssociationDto(AssociationDto<? extends F, ? extends T> association) {
		super(association);
		if (association != null) {
			this.typeId = association.getTypeId();
			this.description = association.getDescription();
			// Copied through the getter, so a null source format becomes "".
			this.descriptionFormat = association.getDescriptionFormat();
			this.submitter = association.getSubmitter();
			this.submittedAt = association.getSubmittedAt();
			this.flags = association.getFlags();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public VersionReferenceDto<? extends F> getFrom() {
		return (VersionReferenceDto<? extends F>)super.getFrom();
	}

	@Override
	public void setFrom(VersionReferenceDto<? extends F> from) {
		super.setFrom(from);
	}

	@SuppressWarnings("unchecked")
	@Override
	public VersionReferenceDto<? extends T> getTo() {
		return (VersionReferenceDto<? extends T>)super.getTo();
	}

	@Override
	public void setTo(VersionReferenceDto<? extends T> to) {
		super.setTo(to);
	}

	/**
	 * @return The description text.
	 */
	public String getDescription() {
		return this.description;
	}

	public void setDescription(String comment) {
		this.description = comment;
	}

	/**
	 * @return Returns the format of the description property.
	 */
	public String getDescriptionFormat() {
		// Never returns null: a null format reads as "".
		return StringUtils.defaultString(this.descriptionFormat, "");
	}

	/**
	 * @param descriptionFormat The format of the description property.
	 */
	public void setDescriptionFormat(String descriptionFormat) {
		// only one character
		this.descriptionFormat = StringUtils.defaultIfEmpty(StringUtils.left(StringUtils.trim(descriptionFormat), 1), "").toUpperCase();
	}

	public Date getSubmittedAt() {
		return this.submittedAt;
	}

	public void setSubmittedAt(Date submittedAt) {
		this.submittedAt = submittedAt;
	}

	public UserDto getSubmitter() {
		return this.submitter;
	}

	public void setSubmitter(UserDto submitter) {
		this.submitter = submitter;
	}

	public Integer getTypeId() {
		return this.typeId;
	}

	public void setTypeId(Integer typeId) {
		this.typeId = typeId;
	}

	/**
	 * @return The mask of {@link Flag} flags applying for this item
	 */
	public int getFlags() {
		return this.flags;
	}

	/**
	 * @param flags The mask of {@link com.oblavel.codebeamer.persistence.dto.AssociationDto.Flag} flags applying for this item
	 */
	public void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * @return Is this reference a valid path for spreading suspects between versions.
	 */
	public boolean isPropagatingSuspects() {
		return Flag.PropagateSuspect.check(this.flags);
	}

	/**
	 * @param propagate Is this reference a valid path for spreading suspects between versions?
	 */
	public void setPropagatingSuspects(final boolean propagate) {
		this.flags = Flag.PropagateSuspect.set(this.flags, propagate);
	}

	/**
	 * @return the suspected
	 */
	public boolean isSuspected() {
		return Flag.Suspected.check(this.flags);
	}

	/**
	 * @param suspected The suspected to set
	 */
	public void setSuspected(boolean suspected) {
		this.flags = Flag.Suspected.set(this.flags, suspected);
	}

	@Override
	public int hashCode() {
		HashCodeBuilder builder = new HashCodeBuilder(81, 33);
		// Hashes the from and to endpoints, the type id and the url on top of a constant, so it
		// changes whenever those fields change.
		return builder.appendSuper(55).append(getFrom()).append(this.typeId).append(getTo()).append(getUrl()).toHashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof AssociationDto) {
			AssociationDto<?,?> other = (AssociationDto<?,?>) obj;
			// Adds the type id to the superclass equality, with nulls ordered by compareInteger,
			// so links that differ only by type are not equal.
			return super.equals(obj) && IdentifiableDto.compareInteger(this.typeId, other.getTypeId()) == 0;
		}
		
		return false;
	}

	@Override
	public String toString() {
		return "[" + getId() + "] " + getDescription();
	}
}
