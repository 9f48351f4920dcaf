/*
 * Represents a link from one referable entity to another, with each end held as a
 * VersionReferenceDto, plus an attributes ArtifactDto that stores description, submitter,
 * submission time, type and a flag bitmask. The inner ReferenceToAttributes binds that attributes
 * reference to the association's own id, and getAttributes creates the artifact lazily, so every
 * attribute accessor goes through it. Flags are bits indexed by Flag ordinals and are kept as the
 * attributes' status id; each flag setter reads the mask, changes one bit and writes the whole
 * mask back. AltKey gives a cached lookup key that also matches on type id.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.base.AbstractReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceHolderDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

import java.util.Date;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * DTO for item associations.
 */
public class AssociationDto<F extends ReferableDto, T extends ReferableDto> extends AbstractReferenceDto<VersionReferenceDto<? extends F>, VersionReferenceDto<? extends T>> implements ReferenceHolderDto<VersionReferenceDto<ArtifactDto>> {

	public static final String TYPE_ID = "typeId";

	/**
	 * Bit-wise mask honored for associations.
	 */
	public enum Flag {
		PropagateSuspect, Suspected, Reverse, BiDirect, BiDirectOutgoingSuspected, BiDirectIncomingSuspected,
		PropagateDependencies, UnresolvedDependencies; // TODO add more when required

		public int bit() {
			// The bit is 1 shifted by the ordinal: Suspected (ordinal 1) is 2, BiDirect is 8 and
			// UnresolvedDependencies is 128. Reordering or inserting constants changes the meaning
			// of masks that are already stored.
			return 1 << ordinal();
		}

		public int set(int bitmask) {
			// For example, Suspected.set(5) gives 5|2 = 7, and Suspected.clear(7) gives 7 & ~2 =
			// 5.
			return bitmask | bit();
		}

		public int clear(int bitmask) {
			return bitmask & ~bit();
		}

		public int set(int bitmask, boolean is_set) {
			return is_set ? set(bitmask) : clear(bitmask);
		}

		public boolean check(int bitmask) {
			return (bitmask & bit()) != 0;
		}
	}

	/**
	 * An inner class, so each instance is tied to its enclosing association; id, type id and name
	 * can't be set, and getId follows the association's id even when that id changes later.
	 */
	private class ReferenceToAttributes extends VersionReferenceDto<ArtifactDto> {

		/*
		 * Immutable properties: the setters ignore the given value
		 */
		@Override
		public void setId(Integer id) {
		}

		@Override
		public void setTypeId(Integer typeId) {
		}

		@Override
		public void setName(String name) {
		}

		@Override
		public void setDto(ArtifactDto dto) {
			if (dto != null) {
				// An artifact that the inherited equals check doesn't match to this association is
				// rejected with an exception naming both ids, and a null artifact is ignored, so
				// the attributes can't be cleared this way.
				if (!equals(AssociationDto.this, dto)) {
					throw new IllegalArgumentException("Illegal " + dto + ": id=" + dto.getId() + ", expected id=" + (AssociationDto.this.getId()));
				}

				super.setDto(dto);
			}
		}

		@Override
		public Integer getTypeId() {
			// Fixed type id of the attributes artifact
			return 5;
		}

		@Override
		public Integer getId() {
			return AssociationDto.this.getId();
		}

	}

	/**
	 * Each association owns its own inner reference; clone() replaces it so that the copy is not
	 * bound to the original.
	 */
	private ReferenceToAttributes reference = new ReferenceToAttributes();

	/**
	 * 0 denotes the built-in association field.
	 */
	private Integer fieldId = 0; // trackerItemAssociationField

	private Integer ordinal;

	// transient, only used for fast lookup/compare
	private transient AltKey<F, T> _altKey;

	public AssociationDto() {
		// no action
	}

	public AssociationDto(Integer id) {
		super(id, null, null, null);
	}

	public AssociationDto(F from, T to) {
		super(null, VersionReferenceDto.of(from), VersionReferenceDto.of(to), null);

		// remove version from cloned reference
		if (from != null && !(from instanceof VersionReferenceDto)) {
			// Only a from that was already a VersionReferenceDto keeps a version; a plain entity
			// end is referenced without one.
			getFrom().setVersion(null);
		}
		if (to != null && !(to instanceof VersionReferenceDto)) {
			getTo().setVersion(null);
		}
	}

	public AssociationDto(ReferenceDto<? extends F> from, ReferenceDto<? extends T> to) {
		// The given references are cast and used as they are, so their versions stay as given.
		super(null, VersionReferenceDto.cast(from), VersionReferenceDto.cast(to), null);
	}

	public AssociationDto(AssociationDto<? extends F, ? extends T> association) {
		super(association);

		if (association != null) {
			// The id comes from super(association) first, so the attributes artifact passes
			// setDto's identity check against this copy.
			reference.setDto(association.reference.getDto());
			reference.setVersion(association.reference.getVersion());
			fieldId = association.fieldId;
			ordinal = association.ordinal;
		}
	}

	public AssociationDto(Integer id, ArtifactDto revision) {
		super(id, null, null, null);

		if (revision != null) {
			reference.setDto(revision);
		}
	}

	@Override
	public AssociationDto<F, T> clone() {
		// The shallow clone would share the original's inner reference, whose getId reads the
		// original; copy.new binds a fresh one to the copy, and the attributes artifact is cloned.
		// The cached key is dropped because it points at the original.
		AssociationDto<F, T> copy = (AssociationDto<F, T>) super.clone();
		copy.reference = copy.new ReferenceToAttributes();
		copy.reference.setVersion(reference.getVersion());
		if (reference.getDto() != null) {
			copy.reference.setDto(reference.getDto().clone());
		}
		copy.fieldId = fieldId;
		copy.ordinal = ordinal;
		copy._altKey = null;
		return copy;
	}

	@Override
	public VersionReferenceDto<? extends F> getFrom() {
		return (VersionReferenceDto<? extends F>) super.getFrom();
	}

	@Override
	public void setFrom(VersionReferenceDto<? extends F> from) {
		super.setFrom(from);
	}

	@Override
	public VersionReferenceDto<? extends T> getTo() {
		return (VersionReferenceDto<? extends T>) super.getTo();
	}

	@Override
	public void setTo(VersionReferenceDto<? extends T> to) {
		super.setTo(to);
	}

	@Override
	@Deprecated
	public VersionReferenceDto<ArtifactDto> getReference() {
		return reference;
	}

	public ArtifactDto getAttributes() {
		ArtifactDto attributes = reference.getDto();
		if (attributes == null) {
			// The new artifact takes the association's id so that setDto's identity check accepts
			// it.
			attributes = new ArtifactDto(Integer.valueOf(17));
			attributes.setId(getId());
			reference.setDto(attributes);
		}
		return reference.getDto();
	}

	public String getDescription() {
		ArtifactDto attributes = getAttributes();

		return attributes != null ? attributes.getDescription() : null;
	}

	public void setDescription(String comment) {
		getAttributes().setDescription(comment);
	}

	public String getDescriptionFormat() {
		ArtifactDto attributes = getAttributes();

		return attributes != null ? attributes.getDescriptionFormat() : null;
	}

	public void setDescriptionFormat(String descriptionFormat) {
		getAttributes().setDescriptionFormat(descriptionFormat);
	}

	public Date getSubmittedAt() {
		ArtifactDto attributes = getAttributes();
		return attributes != null ? attributes.getCreatedAt() : null;
	}

	public void setSubmittedAt(Date submittedAt) {
		getAttributes().setCreatedAt(submittedAt);
	}

	public UserDto getSubmitter() {
		ArtifactDto attributes = getAttributes();

		return attributes != null ? attributes.getOwner() : null;
	}

	public void setSubmitter(UserDto submitter) {
		getAttributes().setOwner(submitter);
	}

	public Integer getTypeId() {
		Integer typeId = null;
		ArtifactDto attributes = getAttributes();
		if (attributes != null) {
			// The TYPE_ID integer property is read first and the generic reference id is the
			// fallback; setTypeId writes both, so either source yields the same value.
			if ((typeId = attributes.getInteger(TYPE_ID)) == null) {
				typeId = attributes.getGenericReferenceId();
			}
		}
		return typeId;
	}

	public void setTypeId(Integer typeId) {
		ArtifactDto attributes = getAttributes();
		if (attributes != null) {
			attributes.setGenericReferenceId(typeId);
			attributes.setInteger(TYPE_ID, typeId);
		}
	}

	/**
	 * Gets the association type.
	 *
	 * @return	type of association
	 */
	public AssociationTypeDto getType() {
		ArtifactDto attributes = getAttributes();

		// A new AssociationTypeDto is built on each call, with the type name taken from the
		// attributes' name.
		return attributes != null ? new AssociationTypeDto(getTypeId(), attributes.getName()) : null;
	}

	/**
	 * Sets the association type.
	 *
	 * @param type type of association
	 */
	public void setType(AssociationTypeDto type) {
		ArtifactDto attributes = getAttributes();
		// A type that lacks an id or a name is ignored, and the current type id and name are kept.
		if (attributes != null && type != null && type.getId() != null && type.getName() != null) {
			setTypeId(type.getId());
			attributes.setName(type.getName());
		}
	}

	/**
	 * Gets the bit-mask flag associated with the association.
	 *
	 * @return	bit-mask flag
	 */
	public int getFlags() {
		ArtifactStatusDto status = getAttributes().getStatus();

		// A missing status or status id counts as an empty mask, 0.
		return status != null && status.getId() != null ? status.getId() : 0;
	}

	/**
	 * Sets the bit-mask flag associated with the association.
	 *
	 * @param flags new bit-mask value
	 */
	public void setFlags(int flags) {
		// A mask of 0 or below stores no status, which getFlags reads back as 0.
		getAttributes().setStatus(flags > 0 ? new ArtifactStatusDto(flags, null) : null);
	}

	/**
	 * Checks on {@link Flag#PropagateSuspect} flag.
	 * @return	True if suspect should be propagated
	 */
	public boolean isPropagatingSuspects() {
		return Flag.PropagateSuspect.check(getFlags());
	}

	public void setPropagatingSuspects(boolean propagate) {
		setFlags(Flag.PropagateSuspect.set(getFlags(), propagate));
	}

	/**
	 * Checks on {@link Flag#Suspected} flag.
	 * @return	True if association is suspected
	 */
	public boolean isSuspected() {
		return Flag.Suspected.check(getFlags());
	}

	/**
	 * Sets the {@link Flag#Suspected} flag on/off.
	 *
	 * @param suspected	suspected or not
	 */
	public void setSuspected(boolean suspected) {
		setFlags(Flag.Suspected.set(getFlags(), suspected));
	}

	public boolean isReverse() {
		return Flag.Reverse.check(getFlags());
	}

	public void setReverse(boolean reverse) {
		setFlags(Flag.Reverse.set(getFlags(), reverse));
	}

	/**
	 * Sets bi-directional flag along with suspected flags.
	 * @param biDirectReference
	 * 		Whether bi-directional reference or not.
	 */
	public void setBiDirectReference(boolean biDirectReference) {

		// Any change of BiDirect, in either direction, clears Suspected first; turning it off also
		// clears both direction flags. Example: mask 2|8 = 10 with false gives 8 after Suspected
		// is cleared, then 0.
		if ((isBiDirectReference() && !biDirectReference) || (!isBiDirectReference() && biDirectReference)) {
			// if bi-directional dependency is directed (UNI->BI/BI->UNI)
			// then set suspected state to false
			setSuspected(false);
		}

		setFlags(Flag.BiDirect.set(getFlags(), biDirectReference));

		// reset suspected of both direction when cycle break
		if (!biDirectReference) {
			setBiDirectOutgoingSuspected(false);
			setBiDirectIncomingSuspected(false);
		}
	}

	public boolean isBiDirectReference() {
		return Flag.BiDirect.check(getFlags());
	}

	public boolean isBiDirectReferenceSupported() {
		// Both ends must be present and of the tracker item type.
		return EntityCache.TRACKER_ITEM_TYPE.equals(getFrom().getTypeId()) &&
				EntityCache.TRACKER_ITEM_TYPE.equals(getTo().getTypeId());
	}

	public boolean isBiDirectOutgoingSuspected() {
		return Flag.BiDirectOutgoingSuspected.check(getFlags());
	}

	public void setBiDirectOutgoingSuspected(boolean biDirectOutgoingSuspected) {
		// Suspected is cleared only when outgoing goes from set to unset and incoming is not set,
		// so it stays while either direction is suspected. Example: 2|16 = 18 becomes 0, but
		// 2|16|32 = 50 becomes 34.
		if (!biDirectOutgoingSuspected && isBiDirectOutgoingSuspected() && !isBiDirectIncomingSuspected()) {
			setSuspected(false);
		}

		setFlags(Flag.BiDirectOutgoingSuspected.set(getFlags(), biDirectOutgoingSuspected));
	}

	public boolean isBiDirectIncomingSuspected() {
		return Flag.BiDirectIncomingSuspected.check(getFlags());
	}

	public void setBiDirectIncomingSuspected(boolean biDirectIncomingSuspected) {
		// Mirrors the outgoing rule: Suspected is cleared only when no direction is left
		// suspected.
		if (!biDirectIncomingSuspected && isBiDirectIncomingSuspected() && !isBiDirectOutgoingSuspected()) {
			setSuspected(false);
		}

		setFlags(Flag.BiDirectIncomingSuspected.set(getFlags(), biDirectIncomingSuspected));
	}

	/**
	 * Checks on the {@link Flag#PropagateDependencies} flag.
	 * @return	True if dependencies should be propagated
	 */
	public boolean isPropagatingDependencies() {
		return Flag.PropagateDependencies.check(getFlags());
	}

	public void setPropagatingDependencies(boolean propagate) {
		setFlags(Flag.PropagateDependencies.set(getFlags(), propagate));
	}

	public boolean isUnresolvedDependencies() {
		return Flag.UnresolvedDependencies.check(getFlags());
	}

	public void setUnresolvedDependencies(boolean unresolvedDependencies) {
		setFlags(Flag.UnresolvedDependencies.set(getFlags(), unresolvedDependencies));
	}

	private boolean isUnresolvedItem(VersionReferenceDto item) {
		// Only tracker item ends can be unresolved; the end's dto must be a loaded TrackerItemDto
		// to be cast and read.
		return item != null && EntityCache.TRACKER_ITEM_TYPE.equals(item.getTypeId()) && ((TrackerItemDto) item.getDto()).getHasUnresolvedDependency();
	}

	public boolean isToUnresolved() {
		return isUnresolvedItem(getTo());
	}

	public boolean isFromUnresolved() {
		return isUnresolvedItem(getFrom());
	}

	public boolean isDependsOnAssociation() {
		// Requires a non-null type id; the ids are compared by int value.
		return AssociationTypeDto.DEPENDS.intValue() ==  getTypeId().intValue();
	}

	/**
	 * Returns the field containing this association or the built-in (0)
	 * field.
	 *
	 * @return
	 */
	public Integer getFieldId() {
		return fieldId;
	}

	/**
	 * Sets the field containing this association or the built-in
	 * (0) field.
	 *
	 * @param fieldId
	 */
	public void setFieldId(Integer fieldId) {
		this.fieldId = fieldId;
	}

	/**
	 * @return the ordinal
	 */
	public Integer getOrdinal() {
		return ordinal;
	}

	/**
	 * @param ordinal the ordinal to set
	 */
	public void setOrdinal(Integer ordinal) {
		this.ordinal = ordinal;
	}

	/*
	 * BaseDto
	 */
	@Override
	public int hashCode() {
		// A fixed constant takes the place of the superclass hash; ends, type id, url, id and
		// field id all feed the hash.
		return new HashCodeBuilder(81, 33)
				.appendSuper(55)
				.append(getId())
				.append(getFieldId())
				.append(getFrom())
				.append(getTypeId())
				.append(getTo())
				.append(getUrl())
				.toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (obj instanceof AssociationDto) {
			AssociationDto<?, ?> other = (AssociationDto<?, ?>) obj;
			// Superclass equality and the same type id come first; then ids must match, with a
			// null id mapped to Integer.MIN_VALUE so two unsaved associations compare equal on id,
			// and field ids must match by int value, which needs both to be non-null.
			boolean superEqualsResult =  super.equals(obj)
					&& IdentifiableDto.compareInteger(getTypeId(), other.getTypeId()) == 0;
			if (superEqualsResult) {
				int thisId = getId() != null ? getId() : Integer.MIN_VALUE;
				int objId = ((AssociationDto)obj).getId() != null ? ((AssociationDto)obj).getId() : Integer.MIN_VALUE;
				return NumberUtils.compare(thisId, objId) == 0
						&& getFieldId().intValue() == ((AssociationDto) obj).getFieldId().intValue();
			}
		}
		return false;
	}

	@Override
	public String toString() {
		// getDescription goes through getAttributes, so printing an association that has no
		// attributes creates them.
		return "[" + getId() + "] " + getDescription();
	}

	public boolean isReferenceAssociation() {
		boolean ret = false;

		// A null field id yields false, as do 0, 80 and 99; for example, 1000 yields true.
		if ((fieldId != null) && (fieldId != 0) && (fieldId != 80) && (fieldId != 99)) {
			// fields other than the built-in (0), 80 and 99 hold reference associations
			ret = true;
		}

		return ret;
	}

	/**
	 * An alternative key for an association that also compares the
	 * association type id.
	 */
	public static class AltKey<F extends ReferableDto, T extends ReferableDto> extends AbstractReferenceDto.AltKey<VersionReferenceDto<? extends F>, VersionReferenceDto<? extends T>> {
		public AltKey(AssociationDto<F,T> keyref) {
			super(keyref);
		}

		public Integer getTypeId() {
			// The type id is read from the association on every call, so the key's hash follows
			// later type changes.
			return keyref != null ? ((AssociationDto<?, ?>) keyref).getTypeId() : null;
		}

		@Override
		public int hashCode() {
			Integer typeId = getTypeId();
			// The type id's hash is XORed into the inherited key hash, with 0 standing for a null
			// type id.
			return (typeId != null ? typeId.hashCode() : 0) ^ super.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) return true;
			if (obj instanceof AssociationDto.AltKey) {
				AltKey<?, ?> other = (AltKey<?, ?>) obj;
				return IdentifiableDto.compareInteger(getTypeId(), other.getTypeId()) == 0 &&
						super.equals(other);
			} else
				return false;
		}

		@Override
		public String toString() {
			// A url reference shows its url in place of the target end.
			return getFrom() + " -[" + getTypeId() + "]-> " + (keyref != null && keyref.isUrlReference() ? getUrl() : getTo());
		}

		@Override
		public boolean checkReference(AbstractReferenceDto<? extends VersionReferenceDto<? extends F>, ? extends VersionReferenceDto<? extends T>> check) {
			// The candidate must be an AssociationDto with the same type id before the inherited
			// end checks run.
			return check instanceof AssociationDto &&
					IdentifiableDto.compareInteger(((AssociationDto<?, ?>) check).getTypeId(), getTypeId()) == 0 &&
					super.checkReference(check);
		}
	}

	public AltKey<F, T> altKey() {
		// The key is created once per instance and reused; clone() resets it so that a copy builds
		// its own key.
		if (_altKey == null) {
			_altKey = new AltKey<F, T>(this);
		}
		return _altKey;
	}
}
