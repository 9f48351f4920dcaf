/*
 * Bundles the branch settings, the source tracker and the CreateBranchParameters for creating a
 * branch into one holder; each field stays null until its setter is called.
 */
package com.oblavel.codebeamer.controller.support.branch;

import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;

public class CreateBranchParameterDto {

	private BranchDto branchParam;
	
	private TrackerDto source;
	
	/**
	 * Carries the permission inheritance mode, baseline id and reference model.
	 */
	private CreateBranchParameters parameters;

	public BranchDto getBranchParam() {
		return branchParam;
	}

	public void setBranchParam(BranchDto branchParam) {
		this.branchParam = branchParam;
	}

	public TrackerDto getSource() {
		return source;
	}

	public void setSource(TrackerDto source) {
		this.source = source;
	}

	public CreateBranchParameters getParameters() {
		return parameters;
	}

	public void setParameters(CreateBranchParameters parameters) {
		this.parameters = parameters;
	}

	

}
