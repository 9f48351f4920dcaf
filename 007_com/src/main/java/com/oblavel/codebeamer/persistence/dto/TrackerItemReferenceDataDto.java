/*
 * Describes a reference from one tracker item to another through an association: the two item ids,
 * the association id, a revision and an association artifact. Every flag is a bit in one int,
 * stored as the status id of that artifact. getAssociationArtifact creates the artifact on first
 * need with type id 17 and the association id, so reading or writing a flag can add the artifact
 * as a side effect. Several flag setters keep related bits in step; for example, a reverse link
 * always also propagates suspects. Ordering uses the referred item, the association, the revision
 * and the flags.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.util.DtoComparator;

import java.util.Objects;

public class TrackerItemReferenceDataDto implements BaseDto, Cloneable, Comparable<TrackerItemReferenceDataDto> {
    protected Integer               referrerItemId;
    protected Integer               referredItemId;
    protected Integer               assocId;
    protected Integer               revision;
    /**
     * Holds the flags and attributes; it may be null until getAssociationArtifact creates it.
     */
    protected ArtifactDto           associactionArtifact;

    public TrackerItemReferenceDataDto() {
        super();
    }

    public TrackerItemReferenceDataDto(final Integer referrerItemId, final Integer referredItemId, final Integer assocId, final Integer revision) {
        super();
        this.referredItemId = referredItemId;
        this.assocId = assocId;
        this.revision = revision;
        this.referrerItemId = referrerItemId;
    }

    /**
     * Copies the ids but shares the source's association artifact object, so later flag or
     * attribute changes on either object are seen by both. Reading it also creates the artifact on
     * the source if it had none.
     */
    public TrackerItemReferenceDataDto(TrackerItemReferenceDataDto trackerItemReferenceDataDto) {
        super();
        this.referredItemId=trackerItemReferenceDataDto.getReferredItemId();
        this.referrerItemId=trackerItemReferenceDataDto.getReferrerItemId();
        this.associactionArtifact=trackerItemReferenceDataDto.getAssociationArtifact();
        this.assocId=trackerItemReferenceDataDto.getAssocId();
        this.revision=trackerItemReferenceDataDto.getRevision();
    }

    @Override
    public TrackerItemReferenceDataDto clone() {
        // Unlike the copy constructor, this uses the artifact's own clone instead of the same
        // reference; getAssociationArtifact first creates the artifact when it is absent.
        final TrackerItemReferenceDataDto ret = new TrackerItemReferenceDataDto(getReferrerItemId(), getReferredItemId(), getAssocId(), getRevision());
        ret.setAssociactionArtifact(getAssociationArtifact().clone());
        return ret;
    }

    public Integer getAssocId() {
        return assocId;
    }
    public TrackerItemReferenceDataDto setAssocId(final Integer assocId) {
        this.assocId = assocId;
        return this;
    }

    public Integer getReferredItemId() {
        return referredItemId;
    }
    public TrackerItemReferenceDataDto setReferredItemId(final Integer referredItemId) {
        this.referredItemId = referredItemId;
        return this;
    }

    public Integer getRevision() {
        return revision;
    }
    public TrackerItemReferenceDataDto setRevision(final Integer revision) {
        this.revision = revision;
        return this;
    }

    public ArtifactDto getAssociationArtifact() {
        ArtifactDto artifact = associactionArtifact;
        if(artifact==null){
            // The artifact is created from the current assocId. Setting assocId later does not
            // update an artifact that already exists.
            artifact = new ArtifactDto(Integer.valueOf(17));
            artifact.setId(getAssocId());
            associactionArtifact = artifact;
        }
        return associactionArtifact;
    }
    public TrackerItemReferenceDataDto setAssociactionArtifact(ArtifactDto associactionArtifact) {
        this.associactionArtifact = associactionArtifact;
        return this;
    }

    public Integer getReferrerItemId() {
        return referrerItemId;
    }
    /**
     * Unlike the other setters, this one returns nothing, so it cannot end a call chain.
     */
    public void setReferrerItemId(final Integer referrerItemId) {
        this.referrerItemId = referrerItemId;
    }



    public boolean isPropagatingSuspects() {
        return AssociationDto.Flag.PropagateSuspect.check(getFlags());
    }

    public void setPropagatingSuspects(boolean propagate) {
        // Turning suspect propagation off also clears Reverse, because setReverse keeps a reverse
        // reference always propagating.
        setFlags(AssociationDto.Flag.PropagateSuspect.set(getFlags(), propagate));
        if(!propagate){
            setFlags(AssociationDto.Flag.Reverse.set(getFlags(), false));
        }
    }

    public boolean isSuspected() {
        return AssociationDto.Flag.Suspected.check(getFlags());
    }

    public void setSuspected(boolean suspected) {
        setFlags(AssociationDto.Flag.Suspected.set(getFlags(), suspected));
    }

    public boolean isReverse() {
        return AssociationDto.Flag.Reverse.check(getFlags());
    }

    public void setReverse(boolean reverse) {
        setFlags(AssociationDto.Flag.Reverse.set(getFlags(), reverse));
        if(reverse) {
            // Turning reverse on forces propagation on, which mirrors setPropagatingSuspects.
            setFlags(AssociationDto.Flag.PropagateSuspect.set(getFlags(), true));
        }
    }

    /** set the association to be bi-directed, to have incoming and outgoing suspected markers.*/
    public void setBiDirectReference(boolean biDirectReference) {
    	// The condition holds only when the bidirectional bit actually changes; setting the same
    	// value keeps the suspected marker.
    	if((isBiDirectReference()==true && biDirectReference==false) || (isBiDirectReference()==false && biDirectReference==true)){
    		//changing bi-directed links, clear suspected marker
    		setSuspected(false);
    	}
    	setFlags(AssociationDto.Flag.BiDirect.set(getFlags(), biDirectReference));
    	if(!biDirectReference){
    		// Leaving bidirectional mode clears both directional markers, and those setters may
    		// also clear the overall suspected flag.
    		setBiDirectOutgoingSuspected(false);
    		setBiDirectIncomingSuspected(false);
    	}
	}

    /** check if the association is a bi-directed one.*/
	public boolean isBiDirectReference() {
		return AssociationDto.Flag.BiDirect.check(getFlags());
	}

	/** check if the outgoing link has the suspected marker for bi-directed association.*/
	public boolean isBiDirectOutgoingSuspected() {
		return AssociationDto.Flag.BiDirectOutgoingSuspected.check(getFlags());
    }
	public void setBiDirectOutgoingSuspected(boolean biDirectOutgoingSuspected) {
		//if we clear outgoing/incoming and the other is also clear, switch to clear overall.
		if(biDirectOutgoingSuspected==false && isBiDirectOutgoingSuspected()==true && isBiDirectIncomingSuspected()==false){
			setSuspected(false);
		}
		setFlags(AssociationDto.Flag.BiDirectOutgoingSuspected.set(getFlags(), biDirectOutgoingSuspected));
	}

	/** check if the incoming link has the suspected marker for bi-directed association.*/
	public boolean isBiDirectIncomingSuspected() {
		return AssociationDto.Flag.BiDirectIncomingSuspected.check(getFlags());
	}
	public void setBiDirectIncomingSuspected(boolean biDirectIncomingSuspected) {
		// Mirrors setBiDirectOutgoingSuspected with the roles swapped; the test must run before
		// the bit is written, because it needs the previous value.
		if(biDirectIncomingSuspected==false && isBiDirectIncomingSuspected()==true && isBiDirectOutgoingSuspected()==false){
			setSuspected(false);
		}
		setFlags(AssociationDto.Flag.BiDirectIncomingSuspected.set(getFlags(), biDirectIncomingSuspected));
	}

	/**
     * true if dependencies are propagated through this association.
     * @return if this flag is set
     */
    public boolean isPropagatingDependencies() {
        return AssociationDto.Flag.PropagateDependencies.check(getFlags());
    }

    /**
     * @param blocking if dependencies are propagated through this association
     */
    public void setPropagatingDependencies(boolean blocking) {
    	setFlags(AssociationDto.Flag.PropagateDependencies.set(getFlags(), blocking));
    }

    /**
     * true if dependencies are not resolved.
     * @return if this flag is unresolved
     */
    public boolean isUnresolvedDependencies() {
        return AssociationDto.Flag.UnresolvedDependencies.check(getFlags());
    }

    /**
     * @param potentially if dependencies are not resolved
     */
    public void setUnresolvedDependencies(boolean potentially) {
    	setFlags(AssociationDto.Flag.UnresolvedDependencies.set(getFlags(), potentially));
    }

    public int getFlags() {
        final ArtifactStatusDto s = getAssociationArtifact().getStatus();
        // A missing status or status id reads as 0, meaning no flag is set.
        return s!=null && s.getId()!=null ? s.getId().intValue() : 0;
    }

    public void setFlags(final int state) {
        // Zero or a negative state removes the status instead of storing it, so getFlags then
        // returns 0 again.
        getAssociationArtifact().setStatus((state>0) ? new ArtifactStatusDto(Integer.valueOf(state), null) : null);
    }

    public Object setAttribute(final String key, final Object value) {
        // Attributes live on the association artifact, so this may create the artifact, and the
        // attributes are shared with any copy made by the copy constructor.
        return getAssociationArtifact().setAttribute(key, value);
    }

    public Object getAttribute(final String key) {
        return getAssociationArtifact().getAttribute(key);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        TrackerItemReferenceDataDto that = (TrackerItemReferenceDataDto) o;
        // referrerItemId takes no part in equality, hashCode or compareTo.
        if (referredItemId != null ? !referredItemId.equals(that.referredItemId) : that.referredItemId != null)
            return false;
        if (assocId != null ? !assocId.equals(that.assocId) : that.assocId != null)
            return false;
        if (revision != null ? !revision.equals(that.revision) : that.revision != null)
            return false;
        if (referredItemId != null ? !referredItemId.equals(that.referredItemId) : that.referredItemId != null)
            return false;
        boolean eqAssociations;
        if (associactionArtifact != null)
            eqAssociations = associactionArtifact.equals(that.associactionArtifact);
        else
            eqAssociations = that.associactionArtifact == null;
        if (!eqAssociations)
            return false;
        // Once the artifacts have compared equal, a null on either side means both are null, so
        // the ids alone decide.
        if (associactionArtifact == null || that.associactionArtifact ==null)
            return true;
        // Flags and attributes are compared explicitly on top of the artifact's own equals.
        return (getFlags() == that.getFlags()) && associactionArtifact.getAttributes().equals(that.getAssociationArtifact().getAttributes());
    }

    @Override
    public int hashCode() {
        int result = referredItemId != null ? referredItemId.hashCode() : 0;
        result = 31 * result + (assocId != null ? assocId.hashCode() : 0);
        result = 31 * result + (revision != null ? revision.hashCode() : 0);
        // Combines the fields with the usual 31 multiplier; flags and attributes enter the hash
        // only through the artifact's own hashCode.
        result = 31 * result + (associactionArtifact != null ? associactionArtifact.hashCode() : 0);
        return result;
    }

    @Override
    public int compareTo(TrackerItemReferenceDataDto o) {
        if(this==o) {
            return 0;
        }

        // Ties fall through to assocId, then revision, then flags. For example, with equal
        // referred ids, assocIds 4 and 9 are decided at the second step.
        int compared = DtoComparator.IgnoreCase.compare(this.referredItemId, o.getReferredItemId());
        if(compared!=0) {
            return compared;
        }

        compared = DtoComparator.IgnoreCase.compare(this.assocId, o.getAssocId());
        if(compared!=0) {
            return compared;
        }

        compared = DtoComparator.IgnoreCase.compare(this.revision, o.getRevision());
        if(compared!=0) {
            return compared;
        }

        // Comparing flags calls getAssociationArtifact on both sides, so sorting can create
        // artifacts on references that had none.
        return DtoComparator.IgnoreCase.compare(Integer.valueOf(getFlags()), Integer.valueOf(o.getFlags()));

    }

    @Override
    public String toString() {
        // The revision is printed under the label version; flags and attributes are left out.
        return "TrackerItemReferenceDataDto"
                + "[referrer=" + Objects.toString(referrerItemId)
                + ", referred=" + Objects.toString(referredItemId)
                + ", version=" + Objects.toString(revision)
                + ", assocId=" + Objects.toString(assocId)
                + "]";
    }
}
