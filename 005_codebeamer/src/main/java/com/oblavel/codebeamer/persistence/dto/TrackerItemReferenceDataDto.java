/*
 * Describes one reference from a referrer item to a referred item through an association with an
 * id and a revision. Its boolean flags are bits of one int, stored as the status id of an
 * association artifact that getAssociationArtifact creates lazily. Every flag and attribute
 * accessor goes through that artifact, so the first such call creates it. Some flag setters keep
 * related bits in step: clearing suspect propagation clears Reverse, setting Reverse sets
 * propagation, and bidirectional changes clear Suspected and the direction bits. Equality, hashing
 * and ordering use the ids, the revision and the association's flags.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.util.DtoComparator;

import java.util.Objects;

public class TrackerItemReferenceDataDto implements BaseDto, Cloneable, Comparable<TrackerItemReferenceDataDto> {

	protected Integer referrerItemId;
	protected Integer referredItemId;
	protected Integer assocId;
	protected Integer revision;

	/**
	 * Null until first needed; it then holds the flags as its status and the extra attributes.
	 */
	protected ArtifactDto associactionArtifact;

	public TrackerItemReferenceDataDto() {
	}

    /**
     * The association artifact is left null here and is created on first flag or attribute access.
     */
    public TrackerItemReferenceDataDto(Integer referrerItemId, Integer referredItemId, Integer assocId, Integer revision) {
        this.referredItemId = referredItemId;
        this.assocId = assocId;
        this.revision = revision;
        this.referrerItemId = referrerItemId;
    }
    /**
     * Calling getAssociationArtifact on the source creates the source's artifact if it has none.
     * The copy then refers to that same artifact instance, so flag changes on either one show in
     * both.
     */
    public TrackerItemReferenceDataDto(TrackerItemReferenceDataDto trackerItemReferenceDataDto) {
        this.referredItemId = trackerItemReferenceDataDto.getReferredItemId();
        this.referrerItemId = trackerItemReferenceDataDto.getReferrerItemId();
        this.associactionArtifact = trackerItemReferenceDataDto.getAssociationArtifact();
        this.assocId = trackerItemReferenceDataDto.getAssocId();
        this.revision = trackerItemReferenceDataDto.getRevision();
    }

    @Override
	public TrackerItemReferenceDataDto clone() {
		// The constructor leaves the artifact null, so it is set from a clone.
		// getAssociationArtifact never returns null, so clone has an artifact to copy even when
		// the source never touched flags.
		final TrackerItemReferenceDataDto ret = new TrackerItemReferenceDataDto(this.getReferrerItemId(), this.getReferredItemId(), this.getAssocId(), this.getRevision());
		ret.setAssociactionArtifact(this.getAssociationArtifact().clone());
		return ret;
	}

	public Integer getAssocId() {
		return assocId;
	}

	public TrackerItemReferenceDataDto setAssocId(Integer assocId) {
		this.assocId = assocId;
		return this;
	}

	public Integer getReferredItemId() {
		return referredItemId;
	}

	public TrackerItemReferenceDataDto setReferredItemId(Integer referredItemId) {
		this.referredItemId = referredItemId;
		return this;
	}

	public Integer getRevision() {
		return revision;
	}

	public TrackerItemReferenceDataDto setRevision(Integer revision) {
		this.revision = revision;
		return this;
	}

	/**
	 * The new artifact takes the assocId at the moment of first access. A later setAssocId does
	 * not change the id of an artifact that already exists.
	 */
	public ArtifactDto getAssociationArtifact() {
		ArtifactDto artifact = this.associactionArtifact;
		if (null == artifact) {
			// 17: association artifact type
			artifact = new ArtifactDto(Integer.valueOf(17));
			artifact.setId(this.getAssocId());
			this.associactionArtifact = artifact;
		}
		return this.associactionArtifact;
	}

	public TrackerItemReferenceDataDto setAssociactionArtifact(ArtifactDto associactionArtifact) {
		this.associactionArtifact = associactionArtifact;
		return this;
	}

	public Integer getReferrerItemId() {
		return referrerItemId;
	}

	public void setReferrerItemId(Integer referrerItemId) {
		this.referrerItemId = referrerItemId;
	}

	public boolean isPropagatingSuspects() {
		return AssociationDto.Flag.PropagateSuspect.check(this.getFlags());
	}

	/**
	 * Clearing propagation also clears Reverse, so Reverse is never left set without
	 * PropagateSuspect.
	 */
	public void setPropagatingSuspects(boolean propagateSuspects) {
		this.setFlags(AssociationDto.Flag.PropagateSuspect.set(this.getFlags(), propagateSuspects));
		if (!propagateSuspects) {
			this.setFlags(AssociationDto.Flag.Reverse.set(this.getFlags(), false));
		}
	}

	public boolean isSuspected() {
		return AssociationDto.Flag.Suspected.check(this.getFlags());
	}

	public void setSuspected(boolean suspected) {
		this.setFlags(AssociationDto.Flag.Suspected.set(this.getFlags(), suspected));
	}

	public boolean isReverse() {
		return AssociationDto.Flag.Reverse.check(this.getFlags());
	}

	/**
	 * Setting Reverse forces PropagateSuspect on, matching the rule in setPropagatingSuspects.
	 */
	public void setReverse(boolean reverseSuspected) {
		this.setFlags(AssociationDto.Flag.Reverse.set(this.getFlags(), reverseSuspected));
		if (reverseSuspected) {
			this.setFlags(AssociationDto.Flag.PropagateSuspect.set(this.getFlags(), true));
		}
	}

	public void setBiDirectReference(boolean biDirectReference) {
		// Suspected is cleared only when the bidirectional state actually changes; setting it to
		// its current value leaves Suspected alone.
		if (this.isBiDirectReference() && !biDirectReference || !this.isBiDirectReference() && biDirectReference) {
			this.setSuspected(false);
		}

		this.setFlags(AssociationDto.Flag.BiDirect.set(this.getFlags(), biDirectReference));

		// Turning bidirection off clears both direction bits. Clearing the last direction that was
		// set can also clear Suspected through those setters.
		if (!biDirectReference) {
			this.setBiDirectOutgoingSuspected(false);
			this.setBiDirectIncomingSuspected(false);
		}
	}

	public boolean isBiDirectReference() {
		return AssociationDto.Flag.BiDirect.check(this.getFlags());
	}

	public boolean isBiDirectOutgoingSuspected() {
		return AssociationDto.Flag.BiDirectOutgoingSuspected.check(this.getFlags());
	}

	public void setBiDirectOutgoingSuspected(boolean bodiSuspects) {
		// Suspected is cleared only when this clears the outgoing bit while the incoming bit is
		// already off, so it stays while either direction is still suspected.
		if (!bodiSuspects && this.isBiDirectOutgoingSuspected() && !this.isBiDirectIncomingSuspected()) {
			this.setSuspected(false);
		}

		this.setFlags(AssociationDto.Flag.BiDirectOutgoingSuspected.set(this.getFlags(), bodiSuspects));
	}

	public boolean isBiDirectIncomingSuspected() {
		return AssociationDto.Flag.BiDirectIncomingSuspected.check(this.getFlags());
	}

	public void setBiDirectIncomingSuspected(boolean bidiSuspects) {
		// Same rule as the outgoing setter: clearing the last remaining suspected direction also
		// clears Suspected.
		if (!bidiSuspects && this.isBiDirectIncomingSuspected() && !this.isBiDirectOutgoingSuspected()) {
			this.setSuspected(false);
		}

		this.setFlags(AssociationDto.Flag.BiDirectIncomingSuspected.set(this.getFlags(), bidiSuspects));
	}

	public boolean isPropagatingDependencies() {
		return AssociationDto.Flag.PropagateDependencies.check(this.getFlags());
	}

	public void setPropagatingDependencies(boolean propagateDepencencies) {
		this.setFlags(AssociationDto.Flag.PropagateDependencies.set(this.getFlags(), propagateDepencencies));
	}

	public boolean isUnresolvedDependencies() {
		return AssociationDto.Flag.UnresolvedDependencies.check(this.getFlags());
	}

	public void setUnresolvedDependencies(boolean unresolvedDepencencies) {
		this.setFlags(AssociationDto.Flag.UnresolvedDependencies.set(this.getFlags(), unresolvedDepencencies));
	}

	public int getFlags() {
		final ArtifactStatusDto status = this.getAssociationArtifact().getStatus();
		// A missing status, or a status with no id, reads as 0, meaning no flags set.
		return (null != status && null != status.getId() ? status.getId() : 0);
	}

	public void setFlags(int flags) {
		// Zero or negative flags remove the status, so a cleared flag set reads back as 0 through
		// getFlags.
		this.getAssociationArtifact().setStatus((flags > 0) ? new ArtifactStatusDto(flags, null) : null);
	}

	public Object setAttribute(String key, Object value) {
		// Attributes live on the association artifact, so this creates the artifact on first use.
		return getAssociationArtifact().setAttribute(key, value);
	}

	public Object getAttribute(String key) {
		return getAssociationArtifact().getAttribute(key);
	}

	// ------------------------------------------------------------------------------------------------------------------
	// equals(), hashCode() & compareTo() methods
	// ------------------------------------------------------------------------------------------------------------------

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		TrackerItemReferenceDataDto that = (TrackerItemReferenceDataDto) o;

		if (this.referredItemId != null ? !this.referredItemId.equals(that.referredItemId) : that.referredItemId != null) return false;
		if (this.assocId != null ? !this.assocId.equals(that.assocId) : that.assocId != null) return false;
		if (this.revision != null ? !this.revision.equals(that.revision) : that.revision != null) return false;
		if (this.referredItemId != null ? !this.referredItemId.equals(that.referredItemId) : that.referredItemId != null) return false;

		// When both artifacts exist and are equal, the flags and attribute maps must also match.
		boolean associationEquals = (this.associactionArtifact != null ? this.associactionArtifact.equals(that.associactionArtifact) : that.associactionArtifact == null);

		if (associationEquals && this.associactionArtifact != null && that.associactionArtifact != null) {
			associationEquals = (this.getFlags() == that.getFlags() && this.associactionArtifact.getAttributes().equals(that.getAssociationArtifact().getAttributes()));
		}

		return associationEquals;
	}

	@Override
	public int hashCode() {
		int result = this.referredItemId != null ? this.referredItemId.hashCode() : 0;
		result = 31 * result + (this.assocId != null ? this.assocId.hashCode() : 0);
		result = 31 * result + (this.revision != null ? this.revision.hashCode() : 0);
		// A null artifact adds 0. Any later flag or attribute access creates the artifact and can
		// change this hash.
		result = 31 * result + (this.associactionArtifact != null ? this.associactionArtifact.hashCode() : 0);
		return result;
	}

	@Override
	public int compareTo(TrackerItemReferenceDataDto o) {
		if (this == o) return 0;

		// Order is referred item, then association id, then revision, then flags. Calling getFlags
		// creates the artifact on both objects if they lack one.
		int compared = DtoComparator.IgnoreCase.compare(this.referredItemId, o.getReferredItemId());
		if (compared == 0) {
			compared = DtoComparator.IgnoreCase.compare(this.assocId, o.getAssocId());
			if (compared == 0) {
				compared = DtoComparator.IgnoreCase.compare(this.revision, o.getRevision());
				if (compared == 0) {
					compared = DtoComparator.IgnoreCase.compare(this.getFlags(), o.getFlags());
				}
			}
		}

		return compared;
	}

	@Override
	public String toString() {
		// Only ids and the revision are printed; flags and attributes are left out.
		return "TrackerItemReferenceDataDto[referrer=" + Objects.toString(this.referrerItemId) + ", referred=" + Objects.toString(this.referredItemId) + ", version=" + Objects.toString(this.revision) + ", assocId=" + Objects.toString(this.assocId) + "]";
	}

}
