/*
 * Models one step of an artifact approval workflow: its ordinal position, whether it is the last
 * step, and a list of approver entries that each name a user or a role. getApproverUsers and
 * getApproverRoles split that list by kind. The two addApprover methods use them to skip a user or
 * role that is already present, then append a new entry bound back to this step.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Artifact approval step entity.
 */
public class ArtifactApprovalStepDto extends NamedDto {
  
  private ArtifactApprovalWorkflowDto approvalWorkflow;
  private Integer ordinal;
  private boolean finalStep;
  
  private List<ArtifactApproverDto> approvers = new ArrayList<ArtifactApproverDto>();
  
  public ArtifactApprovalStepDto() {
    super();
  }
  
  public ArtifactApprovalStepDto(ArtifactApprovalStepDto step) {
    super(step);
    if (step != null) {
      this.approvalWorkflow = step.getApprovalWorkflow();
      this.ordinal = step.getOrdinal();
      this.finalStep = step.isFinalStep();
      // The copy shares the source's approvers list, so adding to a non-empty list through either
      // step changes both.
      this.approvers = step.getApprovers();
    }
  }
  
  public ArtifactApprovalWorkflowDto getApprovalWorkflow() {
    return approvalWorkflow;
  }
  
  public void setApprovalWorkflow(ArtifactApprovalWorkflowDto approvalWorkflow) {
    this.approvalWorkflow = approvalWorkflow;
  }
  
  public Integer getOrdinal() {
    return ordinal;
  }
  
  public void setOrdinal(Integer ordinal) {
    this.ordinal = ordinal;
  }

  /**
   * The first step has ordinal 1, not 0, and a null ordinal is never initial.
   */
  public boolean isInitialStep() {
    return (ordinal != null && ordinal.intValue() == 1);
  }

  public boolean isFinalStep() {
    return finalStep;
  }
  
  public void setFinalStep(boolean finalStep) {
    this.finalStep = finalStep;
  }
  
  public List<ArtifactApproverDto> getApprovers() {
    return approvers;
  }
  
  public void setApprovers(List<ArtifactApproverDto> approvers) {
    this.approvers = approvers;
  }
  
  public List<UserDto> getApproverUsers() {
    // This starts as the immutable empty list, so when no approver names a user the caller gets an
    // unmodifiable result.
    List<UserDto> users = Collections.emptyList();
    if (approvers != null && approvers.size() > 0) {
      for (ArtifactApproverDto approver : getApprovers()) {
        if (approver.getApproverUser() != null) {
          // isEmpty is true only before the first add, so the list is allocated once, with the
          // approver count as its capacity, an upper bound on users.
          if (users.isEmpty()) {
            users = new ArrayList<UserDto>(approvers.size()); 
          }
          users.add(approver.getApproverUser());
        }
      }
    }
    
    return users;
  }

  public List<RoleDto> getApproverRoles() {
    List<RoleDto> roles = Collections.emptyList();
    if (approvers != null && approvers.size() > 0) {
      for (ArtifactApproverDto approver : getApprovers()) {
        if (approver.getApproverRole() != null) {
          if (roles.isEmpty()) {
            roles = new ArrayList<RoleDto>(approvers.size()); 
          }
          roles.add(approver.getApproverRole());
        }
      }
    }
    
    return roles;
  }

  public void addApprover(UserDto user) {
    // The duplicate check relies on UserDto equality. Because null users are left out of the user
    // list, a null user is never found and gets appended.
    if (!getApproverUsers().contains(user)) {
      ArtifactApproverDto approver = new ArtifactApproverDto();
      approver.setStep(this);
      approver.setApproverUser(user);
      // An empty list is replaced as well as a null one, so an unmodifiable empty list set through
      // setApprovers can still grow. A non-empty list is appended to in place.
      if (approvers == null || approvers.isEmpty()) {
        approvers = new ArrayList<ArtifactApproverDto>();
      }
      approvers.add(approver);
    }
  }

  public void addApprover(RoleDto role) {
    // Same as the user variant, but matched by RoleDto equality against the current role list.
    if (!getApproverRoles().contains(role)) {
      ArtifactApproverDto approver = new ArtifactApproverDto();
      approver.setStep(this);
      approver.setApproverRole(role);
      if (approvers == null || approvers.isEmpty()) {
        approvers = new ArrayList<ArtifactApproverDto>();
      }
      approvers.add(approver);
    }
  }
  
  @Override
  public String toString() {
    // Appends the ordinal, e.g. " #2", or " #null" when it is unset.
    return super.toString() + " #" + ordinal;
  }
}
