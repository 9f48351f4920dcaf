/*
 * Carries extra per-artifact state alongside its identity: who holds the lock, whether the content
 * is frozen, the approval workflow, a published revision awaiting approval, and how many history
 * entries are kept. The copy constructor is shallow, so copy and source share the same user and
 * workflow objects.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

public class ArtifactAdditionalInfoDto extends IdentifiableDto {

  private UserDto lockedBy;
  private Boolean contentFrozen;
    
  private ArtifactApprovalWorkflowDto approvalWorkflow;
  private Integer publishedRevision;
  
  private Integer keptHistoryEntries;
  
  public ArtifactAdditionalInfoDto() {
    super();
  }

  public ArtifactAdditionalInfoDto(ArtifactAdditionalInfoDto settings) {
    super(settings);
    if (settings != null) {
      this.lockedBy = settings.getLockedBy();
      // This goes through isContentFrozen, so a null flag in the source becomes FALSE in the copy.
      this.contentFrozen = settings.isContentFrozen();
      this.approvalWorkflow = settings.getApprovalWorkflow();
      this.publishedRevision = settings.getPublishedRevision();
      this.keptHistoryEntries = settings.getKeptHistoryEntries();
    }
  }
  
  public UserDto getLockedBy() {
    return lockedBy;
  }
  
  public void setLockedBy(UserDto lockedByUser) {
    this.lockedBy = lockedByUser;
  }

  public Boolean isContentFrozen() {
    // Null means not frozen, so this getter never returns null even though the field can be null.
    return (contentFrozen != null ? contentFrozen : Boolean.FALSE);
  }

  public void setContentFrozen(Boolean frozen) {
    this.contentFrozen = frozen;
  }
  
  public ArtifactApprovalWorkflowDto getApprovalWorkflow() {
    return approvalWorkflow;
  }

  public void setApprovalWorkflow(ArtifactApprovalWorkflowDto approvalWorkflow) {
    this.approvalWorkflow = approvalWorkflow;
  }

  /**
   * A pending approval is signalled only by a non-null published revision; the workflow field
   * plays no part here.
   */
  public boolean hasRevisionPendingApprovals() {
    return (getPublishedRevision() != null);
  }
  
  public Integer getPublishedRevision() {
    return publishedRevision;
  }

  public void setPublishedRevision(Integer publishedRevision) {
    this.publishedRevision = publishedRevision;
  }

  public Integer getKeptHistoryEntries() {
    return keptHistoryEntries;
  }

  public void setKeptHistoryEntries(final Integer keptHistoryEntries) {
    this.keptHistoryEntries = keptHistoryEntries;
  }
}
