/*
 * Mutable holder for the parameters of an issue diff request. It carries the ids of a copy and an
 * original item, their version ids, an association id, one list of field ids for each direction
 * between copy and original, and two flags. It has no logic: each getter returns exactly what the
 * matching setter stored.
 */
package com.oblavel.codebeamer.controller.issuediff;

import java.util.List;

public class IssueDiffCommand {


    /**
     * Integer fields stay null until set, so a caller can tell an absent id apart from zero.
     */
    private Integer copyId;
    private Integer originalId;
    /**
     * Both field-id lists are null until set, and callers must handle null as well as empty.
     */
    private List<Integer> copyToOriginalFieldIds;
    private List<Integer> originalToCopyFieldIds;
    private Integer associationId;
    /**
     * Boolean flags default to false when never set.
     */
    private boolean resetSuspected;
    private Integer copyVersionId;
    private Integer originalVersionId;
    /**
     * The field is named isRevert, but its accessors are isRevert and setRevert, so the bean
     * property is "revert".
     */
    private boolean isRevert;

    public Integer getCopyId() {
        return copyId;
    }

    public void setCopyId(Integer copyId) {
        this.copyId = copyId;
    }

    public Integer getOriginalId() {
        return originalId;
    }

    public void setOriginalId(Integer originalId) {
        this.originalId = originalId;
    }

    public Integer getAssociationId() {
        return associationId;
    }

    public void setAssociationId(Integer associationId) {
        this.associationId = associationId;
    }

    public boolean isResetSuspected() {
        return resetSuspected;
    }

    public void setResetSuspected(boolean resetSuspected) {
        this.resetSuspected = resetSuspected;
    }

    public Integer getCopyVersionId() {
        return copyVersionId;
    }

    public void setCopyVersionId(Integer copyVersionId) {
        this.copyVersionId = copyVersionId;
    }

    public Integer getOriginalVersionId() {
        return originalVersionId;
    }

    public void setOriginalVersionId(Integer originalVersionId) {
        this.originalVersionId = originalVersionId;
    }

    public boolean isRevert() {
        return isRevert;
    }

    public void setRevert(boolean revert) {
        isRevert = revert;
    }

    public List<Integer> getCopyToOriginalFieldIds() {
        return copyToOriginalFieldIds;
    }

    /**
     * The caller's list is stored by reference, so later changes to it show through the getter.
     */
    public void setCopyToOriginalFieldIds(List<Integer> copyToOriginalFieldIds) {
        this.copyToOriginalFieldIds = copyToOriginalFieldIds;
    }

    public List<Integer> getOriginalToCopyFieldIds() {
        return originalToCopyFieldIds;
    }

    public void setOriginalToCopyFieldIds(List<Integer> originalToCopyFieldIds) {
        this.originalToCopyFieldIds = originalToCopyFieldIds;
    }
}
