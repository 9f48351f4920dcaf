package com.oblavel.codebeamer.controller.form;

import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Form class for persisting modification of doc/file properties from 'Edit properties' dialog
 */
public class ArtifactPropertiesForm {

    // The ID of the document being modified
    private Integer doc_id;
    // The revision being modified.
    private Integer revision;
    // The ID of the artifact (document) to be forwarded to
    private Integer forward_doc_id;
    // Should the document be locked for external modification
    private boolean locked;
    // The artifact (document) to be modified
    private ArtifactDto artifact = new ArtifactDto();
    // The user performing the modification
    private UserDto user;
    // extra attributes of artifact's tracker
    private Map<String, String> attributes;

    /**
     * Nested objects are created up front so form binding can fill in nested properties without
     * meeting nulls.
     */
    public ArtifactPropertiesForm() {
        artifact.setOwner(new UserDto());
        artifact.setStatus(new ArtifactStatusDto());
        artifact.setAdditionalInfo(new ArtifactAdditionalInfoDto());
    }

    public Integer getDoc_id() {
        return doc_id;
    }

    public void setDoc_id(Integer doc_id) {
        this.doc_id = doc_id;
    }

    public Integer getForward_doc_id() {
        return forward_doc_id;
    }

    public void setForward_doc_id(Integer forward_doc_id) {
        this.forward_doc_id = forward_doc_id;
    }

    /**
     * A positive forward id takes precedence over the document id.
     */
    public Integer getTargetDocId() {
        Integer docId = (forward_doc_id != null && forward_doc_id > 0) ? forward_doc_id : getDoc_id();
        return docId;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public ArtifactDto getArtifact() {
        return artifact;
    }

    /**
     * The clone is what gets edited, and the comment is cleared so an earlier comment is not
     * resubmitted. A status id of -1 stands for no status, and the document counts as locked only
     * when the locker's id is positive.
     */
    public void setArtifact(ArtifactDto artifactToClone) {
        // We'll never edit the original object, cloning it is enough.
        artifact = (artifactToClone != null) ? artifactToClone.clone() : new ArtifactDto();
        if (artifact.getAdditionalInfo() == null) {
            artifact.setAdditionalInfo(new ArtifactAdditionalInfoDto());
        } else if (artifact.getAdditionalInfo().getLockedBy() != null
                && artifact.getAdditionalInfo().getLockedBy().getId() != null) {
            setLocked(artifact.getAdditionalInfo().getLockedBy().getId() > 0);
        }
        if (artifact.getStatus() == null) {
            ArtifactStatusDto status = new ArtifactStatusDto();
            status.setId(new Integer(-1));
            artifact.setStatus(status);
        }
        artifact.setComment(null);
    }

    public UserDto getUser() {
        return user;
    }

    public void setUser(UserDto user) {
        this.user = user;
    }

    public Map<String, String> getAttributes() {
        if (attributes == null) {
            attributes = new HashMap<String, String>();
        }
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public Integer getRevision() {
        return revision;
    }

    public void setRevision(Integer revision) {
        this.revision = revision;
    }

    @Override
    public String toString() {
        return new ReflectionToStringBuilder(this).toString();
    }

}
