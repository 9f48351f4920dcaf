package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.AbstractReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceHolderDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

import java.util.Date;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A relationship between a source and a target entity.
 * It also contains a reference to an {@link ArtifactDto} that holds the association's attributes.
 */
public class AssociationDto<F extends ReferableDto, T extends ReferableDto>
extends AbstractReferenceDto<VersionReferenceDto<? extends F>, VersionReferenceDto<? extends T>>
implements ReferenceHolderDto<VersionReferenceDto<ArtifactDto>> {

	/**
	 * Bit positions follow declaration order: PropagateSuspect is 1, Suspected is 2, so appending
	 * new constants keeps stored masks valid but reordering or inserting would not.
	 */
	public static enum Flag {
		PropagateSuspect,
		Suspected;

		public int bit() { return 1 << ordinal(); }
		public int set( int bitmask ) { return bitmask | bit(); }
		public int clear( int bitmask ) { return bitmask & ~bit(); }
		public int set( int bitmask, boolean is_set ) { return is_set ? set( bitmask ) : clear( bitmask ); }
		public boolean check( int bitmask ) { return (bitmask & bit()) != 0; }
	}

	/**
	 * The attribute artifact shares its id with the owning association, so id, type id and name
	 * writes are ignored and getId always reads through to the association.
	 */
	private class ReferenceToAttributes extends VersionReferenceDto<ArtifactDto> {
		@Override
		public void setId( Integer id ) {
			// do nothing, object ID is semantically tied to the association
		}

		@Override
		public void setTypeId( Integer typeId ) {
			// do nothing, type ID is constant
		}

		@Override
		public void setName( String name ) {
			// do nothing, name is semantically tied to the association
		}

		@Override
		public void setDto( ArtifactDto dto ) {
			if ( dto != null ) {
				// Only an artifact whose id matches the association id is accepted; a null dto is
				// ignored, so this setter can never clear an already set dto.
				if ( equals( AssociationDto.this, dto ) ) {
					super.setDto( dto );
				} else {
					throw new IllegalArgumentException(
						"Illegal " + dto + ": id=" + dto.getId() + ", expected id=" + getId() );
				}
			}
		}
		
		@Override
		public Integer getTypeId() {
			// return a constant type ID
			return 5;
		}
		
		@Override
		public Integer getId() {
			return AssociationDto.this.getId();
		}

	}

	/**
	 * Each association owns its own reference instance; clone replaces it so copies never share
	 * one.
	 */
	private ReferenceToAttributes reference = new ReferenceToAttributes();
	
	public AssociationDto() {
		super();
	}

	public AssociationDto( Integer id ) {
		super( id, null, null, null );
	}

	/**
	 * Plain entities passed here get their version cleared so the reference points at the entity
	 * itself rather than a specific version.
	 */
	public AssociationDto( F from, T to ) {
		super( null, VersionReferenceDto.of(from), VersionReferenceDto.of(to), null);
		if (from != null && !(from instanceof VersionReferenceDto)) {
			getFrom().setVersion(null);
		}
		if (to != null && !(to instanceof VersionReferenceDto)) {
			getTo().setVersion(null);
		}
	}

	public AssociationDto( ReferenceDto<? extends F> from, ReferenceDto<? extends T> to ) {
		super( null,
			VersionReferenceDto.<F>cast(from),
			VersionReferenceDto.<T>cast(to),
			null
		);
	}

	/**
	 * The dto is set before the version; setDto rejects an artifact whose id differs from this
	 * association's id.
	 */
	public AssociationDto( AssociationDto<? extends F, ? extends T> assoc ) {
		super( assoc );
		if ( assoc != null ) {
			reference.setDto( assoc.reference.getDto() );
			reference.setVersion( assoc.reference.getVersion() );
		}
	}

	public AssociationDto( Integer id, ArtifactDto revision ) {
		super( id, null, null, null );
		if (revision != null) {
			reference.setDto( revision );
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public AssociationDto<F,T> clone() {
		AssociationDto<F,T> clone = (AssociationDto<F,T>) super.clone();
		// Without a fresh inner instance the clone's reference would still be bound to the
		// original association and report the original's id.
		clone.reference = clone.new ReferenceToAttributes();
		clone.reference.setVersion( reference.getVersion() );
		if ( reference.getDto() != null ) {
			// The artifact is deep-copied so attribute edits on the clone do not leak into the
			// original.
			clone.reference.setDto( reference.getDto().clone() );
		}
		return clone;
	}

	/** {@inheritDoc} */
	@Override
	public VersionReferenceDto<? extends F> getFrom() {
		return super.getFrom();
	}

	/** {@inheritDoc} */
	@Override
	public void setFrom( VersionReferenceDto<? extends F> from ) {
		super.setFrom( from );
	}

	/** {@inheritDoc} */
	@Override
	public VersionReferenceDto<? extends T> getTo() {
		return super.getTo();
	}

	/** {@inheritDoc} */
	@Override
	public void setTo( VersionReferenceDto<? extends T> to ) {
		super.setTo( to );
	}

	/** {@inheritDoc} */
	@Override
	public VersionReferenceDto<ArtifactDto> getReference() {
		return reference;
	}

	/**
	 * Make sure a valid {@link ArtifactDto} instance exists for the specified association.
	 *
	 * @return an attributes instance, never null
	 */
	public ArtifactDto getAttributes() {
		// Creates the attribute artifact on first access with the association's id, so every
		// getter below may add one as a side effect and the null checks after it never fire.
		ArtifactDto attributes = reference.getDto();
		if ( attributes == null ) {
			attributes = new ArtifactDto( Integer.valueOf( 17 ) );
			attributes.setId( getId() );
			reference.setDto(attributes);
		}
		return reference.getDto();
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dto.base.DescribeableDto#getDescription()
	 */
	public String getDescription() {
		final ArtifactDto attributes = getAttributes();
		return attributes != null ? attributes.getDescription() : null;
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dto.base.DescribeableDto#setDescription(java.lang.String)
	 */
	public void setDescription( String comment ) {
		getAttributes().setDescription( comment );
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dto.base.DescribeableDto#getDescriptionFormat()
	 */
	public String getDescriptionFormat() {
		final ArtifactDto attributes = getAttributes();
		return attributes != null ? attributes.getDescriptionFormat() : null;
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dto.base.DescribeableDto#setDescriptionFormat(java.lang.String)
	 */
	public void setDescriptionFormat( String descriptionFormat ) {
		getAttributes().setDescriptionFormat( descriptionFormat );
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dto.base.CommentedDto#getSubmittedAt()
	 */
	public Date getSubmittedAt() {
		final ArtifactDto attributes = getAttributes();
		return attributes != null ? attributes.getCreatedAt() : null;
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dto.base.CommentedDto#setSubmittedAt(java.util.Date)
	 */
	public void setSubmittedAt( Date submittedAt ) {
		getAttributes().setCreatedAt( submittedAt );
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dto.base.CommentedDto#getSubmitter()
	 */
	public UserDto getSubmitter() {
		final ArtifactDto attributes = getAttributes();
		return attributes != null ? attributes.getOwner() : null;
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dto.base.CommentedDto#setSubmitter(com.oblavel.codebeamer.persistence.dto.UserDto)
	 */
	public void setSubmitter( UserDto submitter ) {
		getAttributes().setOwner( submitter );
	}

	/**
	 * @return the generic reference type ID assignment to this association
	 */
	public Integer getTypeId() {
		final ArtifactDto attributes = getAttributes();
		return attributes != null ? attributes.getGenericReferenceId() : null;
	}

	/**
	 * Set a new type ID assignment to this association
	 *
	 * @param typeId the new generic reference type
	 */
	public void setTypeId( Integer typeId ) {
		getAttributes().setGenericReferenceId( typeId );
	}

	/**
	 * @return the generic reference type assigned to this association
	 */
	public AssociationTypeDto getType() {
		final ArtifactDto attributes = getAttributes();
		return attributes != null ?
			new AssociationTypeDto( attributes.getGenericReferenceId(), attributes.getName() ) : null;
	}

	/**
	 * Set a new type ID assignment to this association
	 *
	 * @param type the new generic reference type
	 */
	public void setType( AssociationTypeDto type ) {
		final ArtifactDto attributes = getAttributes();
		// A type missing either its id or its name is ignored entirely, leaving the current type
		// unchanged.
		if (attributes == null || type == null || type.getId() == null || type.getName() == null) {
			return;
		}

		attributes.setGenericReferenceId( type.getId() );
		attributes.setName( type.getName() );
	}

	/**
	 * @return feature-specific flags, if any, or 0
	 */
	public int getFlags() {
		// Flags are stored as the status id of the attribute artifact; no status or a status
		// without an id reads as 0.
		final ArtifactStatusDto status = getAttributes().getStatus();
		return status != null && status.getId() != null ? status.getId().intValue() : 0;
	}

	/**
	 * Set feature-specific flags
	 *
	 * @param flags the new flags
	 */
	public void setFlags( int flags ) {
		// A mask of 0 or below removes the status instead of storing it, so getFlags then returns
		// 0.
		getAttributes().setStatus( flags > 0 ? new ArtifactStatusDto( flags, null ) : null );
	}

	/**
	 * @return {@code true} if suspicion stemming from this association is propagated further
	 */
	public boolean isPropagatingSuspects() {
		return Flag.PropagateSuspect.check( getFlags() );
	}

	/**
	 * Enable or disable suspicion propagation
	 *
	 * @param propagate should tag the association as "suspect propagating"
	 */
	public void setPropagatingSuspects( boolean propagate ) {
		// Read-modify-write keeps the other flag bits, e.g. mask 2 with propagation enabled
		// becomes 3.
		setFlags( Flag.PropagateSuspect.set( getFlags(), propagate ) );
	}

	/**
	 * @return {@code true} if the association should be marked as "suspect"
	 */
	public boolean isSuspected() {
		return Flag.Suspected.check( getFlags() );
	}

	/**
	 * Suspect this association
	 *
	 * @param suspected should tag the association as "suspect"
	 */
	public void setSuspected( boolean suspected ) {
		setFlags( Flag.Suspected.set( getFlags(), suspected ) );
	}
	
	@Override
	public int hashCode() {
		// Hash uses the type id, which equals also compares, so associations that differ only in
		// type fall into different buckets.
		return new HashCodeBuilder(81, 33)
				.appendSuper(55)
				.append(getFrom())
				.append(getTypeId())
				.append(getTo())
				.append(getUrl())
				.toHashCode();
	}

	@Override
	public boolean equals( Object obj ) {
		if ( obj == this ) {
			return true;
		} else if ( obj instanceof AssociationDto ) {
			final AssociationDto<?,?> other = (AssociationDto<?,?>) obj;
			// Besides the base comparison, two associations are equal only if their generic
			// reference type ids match.
			return super.equals( obj ) &&
				IdentifiableDto.compareInteger( getTypeId(), other.getTypeId() ) == 0;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return "[" + getId() + "] " + getDescription();
	}

}
