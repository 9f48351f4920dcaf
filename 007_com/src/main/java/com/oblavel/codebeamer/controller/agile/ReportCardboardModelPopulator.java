/*
 * Feeds a cardboard from a saved report rather than a tracker: the subject artifact's id is run as
 * a report for the current user, and the grouped result is flattened into one issue list. There is
 * no single tracker or base URL, so both getters return null, and no model attributes are added.
 */
package com.oblavel.codebeamer.controller.agile;

import com.oblavel.codebeamer.controller.support.CardboardSupport;
import com.oblavel.codebeamer.controller.support.PlannerSupport;
import com.oblavel.codebeamer.manager.ReportManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.report.TrackerReportResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReportCardboardModelPopulator extends AbstractCardboardModelPopulator<ArtifactDto> {

    protected ReportCardboardModelPopulator(ArtifactDto subject, UserDto user, CardboardSupport cardboardSupport,
            PlannerSupport plannerSupport) {
        super(subject, user, cardboardSupport, plannerSupport);
    }

    @Override
    protected void addSpecificAttributes(Map<String, Object> model) {
        // nothing to add
    }

    @Override
    public List<TrackerItemDto> getIssues() {
        // Re-runs the report on every call, so the cards follow the report's current result.
        final TrackerReportResult reportResult = ReportManager.getInstance().executeReport(user, subject.getId());
        final List<List<TrackerItemDto>> result = reportResult.getResult();
        final List<TrackerItemDto> issues = new ArrayList<>();
        // Groups are joined in their returned order; an item present in two groups appears twice.
        for(List<TrackerItemDto> group : result) {
            issues.addAll(group);
        }
        return issues;
    }

    @Override
    public TrackerDto getTracker() {
        return null;
    }

    @Override
    public String getBaseUrl() {
        return null;
    }

    @Override
    public String getType() {
        return "report";
    }

}
