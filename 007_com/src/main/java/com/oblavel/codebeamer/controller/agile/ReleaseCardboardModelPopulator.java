/*
 * Supplies the cardboard model for a release item. When the cardboard is recursive for the
 * release's tracker, its issues come from every version that plannerSupport finds for the release;
 * otherwise they come from the release alone. Issues are gathered version by version and then
 * filtered through VersionsViewModel.
 */
package com.oblavel.codebeamer.controller.agile;

import com.oblavel.codebeamer.controller.support.CardboardSupport;
import com.oblavel.codebeamer.controller.support.PlannerSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.bugs.controller.VersionsViewModel;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ReleaseCardboardModelPopulator extends AbstractCardboardModelPopulator<TrackerItemDto> {
	protected ReleaseCardboardModelPopulator(TrackerItemDto release, UserDto user, CardboardSupport cardboardSupport, PlannerSupport plannerSupport) {
		super(release, user, cardboardSupport, plannerSupport);
	}

	@Override
	public void addSpecificAttributes(Map<String, Object> model) throws NumberFormatException, ParseException {
		// The recursive flag is looked up by the release's tracker id, and the model receives it
		// next to baseUrl.
		Boolean recursive = cardboardSupport.isRecursive(user, subject.getTracker().getId());
		model.put("recursive", recursive);
		model.put("baseUrl", getBaseUrl());
	}

	@Override
	public List<TrackerItemDto> getIssues() throws NumberFormatException, ParseException {
		List<TrackerItemDto> versions;
		// A null or non-TRUE result takes the non-recursive branch, which uses only the release
		// itself.
		if (cardboardSupport.isRecursive(user, subject.getTracker().getId()) == Boolean.TRUE) {
			versions = plannerSupport.findPlannerVersions(user, subject);
		} else {
			versions = Collections.singletonList(subject);
		}

		List<TrackerItemDto> issues = new ArrayList<>();
		// Each version contributes its issues in getIssuesOrdered's order, appended in the order
		// the versions were returned.
		for (TrackerItemDto version : versions) {
			issues.addAll(cardboardSupport.getIssuesOrdered(user, version));
		}

		return VersionsViewModel.retainOnlyApplicableItemTypes(issues);
	}

	@Override
	public TrackerDto getTracker() {
		return subject.getTracker();
	}

	@Override
	public String getBaseUrl() {
		// For a release with id 42 this gives "/cardboard/42".
		return "/cardboard/"+subject.getId();
	}

	@Override
	public String getType() {
		return "release";
	}
}
