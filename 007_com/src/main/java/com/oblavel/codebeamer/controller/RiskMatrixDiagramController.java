/*
 * Serves a tracker's risk matrix page, re-renders its matrices as HTML on request, and exports
 * them to Word or Excel. getRiskMatrixWikiMarkup builds the RiskMatrixDiagram plugin markup that
 * the page, the refresh call and the Word export all render. The Word export stores that markup in
 * a temporary wiki page, exports the page revision to a docx file and deletes the page before
 * streaming the file. The Excel export skips the markup: it builds six cell tables directly
 * through RiskMatrixDiagramManager and hands them to RiskMatrixDiagramExcelExporter. A risk
 * tracker parameter of "all" means no risk tracker filter throughout.
 */
package com.oblavel.codebeamer.controller;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.controller.importexport.wiki.WikiToDocxExporter;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.controller.support.riskmatrix.RiskMatrixDiagramManager;
import com.oblavel.codebeamer.controller.support.riskmatrix.export.RiskMatrixDiagramExcelExporter;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.text.html.TableModel;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;
import com.oblavel.codebeamer.utils.DownloadUtils;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import com.oblavel.codebeamer.wiki.plugins.riskmatrixdiagram.RiskMatrixDiagramCommand;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Holds only the logger and injected collaborators, so every per-request value lives in method
 * locals.
 */
@Controller
public class RiskMatrixDiagramController {

	public static final Logger logger = Logger.getLogger(RiskMatrixDiagramController.class);

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private ColoredEntityIconProvider coloredEntityIconProvider;

	@Autowired
	private MessageSource messageSource;

	@Autowired
	private RiskMatrixDiagramManager riskMatrixDiagramManager;

	@Autowired
	private WikiPageManager wikiPageManager;

	@Autowired
	private ArtifactDao artifactDao;

	@Autowired
	private IssueStatusStyles issueStatusStyles;

	@Autowired
	private BranchSupport branchSupport;

	/**
	 * When branchId is given, the branch is loaded and used for the markup and tracker lists. The
	 * model still reports the requested trackerId and shows the tracker that owns the branch as
	 * currentTracker.
	 */
	@RequestMapping(value = "/proj/tracker/riskmatrix.spr", method = RequestMethod.GET)
	public String showRiskMatrix(final HttpServletRequest request, @RequestParam("tracker_id") final Integer trackerId,
			@RequestParam(required = false, value = "branchId") final Integer branchId, final Model model) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final String contextPath = request.getContextPath();
		final Locale locale = ControllerUtils.getLocale(request);

		// A present branchId wins over tracker_id for the lookup.
		final TrackerDto currentTracker = trackerManager.findById(user, (branchId != null ? branchId : trackerId));
		// For a branch, the owning tracker is resolved for display; otherwise both variables hold
		// the same DTO.
		final TrackerDto trackerOfBranch = currentTracker.isBranch() ? branchSupport.findTrackerOfBranch(user, currentTracker) : currentTracker;

		if (currentTracker.isBranch()) {
			// The branch attribute is added only when the loaded tracker is a branch.
			model.addAttribute("branch", BranchDto.narrow(currentTracker));
		}

		model.addAttribute("trackerId", trackerId);

		model.addAttribute("contextPath", contextPath);

		model.addAttribute("currentTracker", trackerOfBranch);
		model.addAttribute("currentTrackerType", trackerOfBranch.getType());
		model.addAttribute("allowedReqTrackerTypes", RiskMatrixDiagramManager.allowedRequirementTrackerTypes);
		model.addAttribute("reqTrackerType", TrackerTypeDto.REQUIREMENT);
		model.addAttribute("riskTrackerType", TrackerTypeDto.RISK);

		// No risk tracker filter is applied on first load. This variant counts by risk (false),
		// and the next one counts by requirement (true).
		model.addAttribute("riskMatrixWikiMarkupRisk",
				getRiskMatrixWikiMarkup(branchId != null ? branchId : trackerId, null, locale, false));

		model.addAttribute("riskMatrixWikiMarkupReq",
				getRiskMatrixWikiMarkup(branchId != null ? branchId : trackerId, null, locale, true));

		// Both lists are computed from currentTracker, which is the branch DTO when a branchId was
		// passed, not trackerOfBranch.
		model.addAttribute("riskTrackers", getRiskTrackers(currentTracker, user));
		model.addAttribute("requirementTrackers", getRequirementTrackers(currentTracker, user));
		model.addAttribute("iconProvider", coloredEntityIconProvider);

		// The refresh and export URLs point at the other handlers in this controller.
		model.addAttribute("refreshUrl", contextPath + "/proj/tracker/riskmatrix_refresh.spr");

		model.addAttribute("exportWordUrl", contextPath + "/proj/tracker/riskmatrix_word_export.spr");
		model.addAttribute("exportExcelUrl", contextPath + "/proj/tracker/riskmatrix_excel_export.spr");
		model.addAttribute("exportWordImgUrl", contextPath + "/images/newskin/action/icon_wedit.png");
		model.addAttribute("exportExcelImgUrl", contextPath + "/images/newskin/action/icon_excel_export_blue.png");

		return "/bugs/tracker/riskMatrixDiagram.jsp";
	}

	/**
	 * Returns rendered HTML rather than a view name. A risk_tracker_id of "all" disables
	 * filtering, and any other value must parse as an integer or Integer.valueOf throws
	 * NumberFormatException. A missing based_on means requirement counting, while any present
	 * value other than "requirement" switches to risk counting.
	 */
	@ResponseView
	@RequestMapping(value = "/proj/tracker/riskmatrix_refresh.spr", method = RequestMethod.GET)
	public String refreshRiskMatrix(final HttpServletRequest request, @RequestParam("tracker_id") final Integer trackerId,
			@RequestParam("risk_tracker_id") final String riskTracker, @RequestParam(value = "based_on", required = false) final String basedOn) {
		final Locale locale = ControllerUtils.getLocale(request);
		final WikiMarkupProcessor wikiMarkupProcessor = WikiMarkupProcessor.getInstance();

		final Integer riskTrackerId = riskTracker.equals("all") ? null : Integer.valueOf(riskTracker);

		boolean basedOnRequirement = true;
		if (basedOn != null) {
			basedOnRequirement = basedOn.equals("requirement");
		}

		// The markup is rendered with the same builder the page uses, so refreshed output matches
		// the initial page apart from the filter and counting choice.
		return wikiMarkupProcessor.transformToHtml(request, getRiskMatrixWikiMarkup(trackerId, riskTrackerId, locale, basedOnRequirement), "W");
	}

	/**
	 * Produces a docx download of the same three matrices that refresh would render for the given
	 * filter and counting mode. It works by routing the markup through a temporary wiki page,
	 * because the docx exporter consumes wiki page revisions.
	 */
	@RequestMapping(value = "proj/tracker/riskmatrix_word_export.spr", method = RequestMethod.GET)
	public void exportToWord(final HttpServletRequest request, final HttpServletResponse response, @RequestParam("tracker_id") final Integer trackerId,
			@RequestParam("risk_tracker") final String riskTracker, @RequestParam(value = "based_on", required = false) final String basedOn)
			throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectDto project = ControllerUtils.getCurrentProject(request);

		boolean basedOnRequirement = true;
		if (basedOn != null) {
			basedOnRequirement = basedOn.equals("requirement");
		}

		final Integer riskTrackerId = riskTracker.equals("all") ? null : Integer.valueOf(riskTracker);
		final String wikiMarkup = getRiskMatrixWikiMarkup(trackerId, riskTrackerId, ControllerUtils.getLocale(request), basedOnRequirement);

		// the markup is rendered through a temporary wiki page, which is removed after the export
		final WikiPageDto wikiPage = new WikiPageDto();
		wikiPage.setProject(project);

		final Date timestamp = new Date();
		// The page name is the prefix followed by the current Date.toString() text.
		wikiPage.setName("risk-matrix-" + timestamp.toString());

		// Must run before the revision lookup, because the id and version read on the next lines
		// come from this DTO after creation.
		wikiPageManager.create(user, wikiPage, wikiMarkup, request);

		// The single revision is wrapped in a list because findRevisions and the docx exporter
		// both work on lists.
		final List<ArtifactRevision<ArtifactDto>> pageIds = new ArrayList<>();
		pageIds.add(artifactDao.getRevisionInfo(wikiPage.getId(), wikiPage.getVersion()));

		final List<ArtifactRevision<WikiPageDto>> pageRevisions = wikiPageManager.findRevisions(user, pageIds);
		final File file = getExportFile(request, pageRevisions);

		// The page is removed only after the docx file exists; the file itself outlives the page
		// and is what gets streamed.
		wikiPageManager.delete(user, wikiPage.getId(), request);

		final InputStream in = new BufferedInputStream(new FileInputStream(file));
		// The tracker is looked up by tracker_id for naming, so the name uses the requested
		// tracker even when the markup targeted a branch id.
		final String fileName = getExportFileName(trackerManager.findById(user, trackerId), "docx");

		DownloadUtils.downloadBinaryContent(request, response, fileName, file.length(), in);
	}

	/**
	 * Builds an xlsx workbook holding every combination of the three reduction modes and the two
	 * counting bases, with localized titles. No wiki page is involved.
	 */
	@RequestMapping(value = "proj/tracker/riskmatrix_excel_export.spr", method = RequestMethod.GET)
	public void exportToExcel(final HttpServletRequest request, final HttpServletResponse response, @RequestParam("tracker_id") final Integer trackerId,
			@RequestParam("risk_tracker") final String riskTracker) throws IOException, PluginException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final Locale locale = ControllerUtils.getLocale(request);
		final TrackerDto tracker = trackerManager.findById(user, trackerId);

		// Each label falls back to the given English text when the locale has no message.
		final String createdByLabel = messageSource.getMessage("tracker.createdBy.label", null, "Created by", locale);
		final String afterThenBeforeReductionLabel =
				messageSource.getMessage("tracker.riskMatrix.title.afterThenBeforeReduction", null, "Combined risk matrix", locale);
		final String beforeReductionLabel = messageSource.getMessage("tracker.riskMatrix.title.beforeReduction", null, "Initial risk matrix", locale);
		final String afterReductionLabel = messageSource.getMessage("tracker.riskMatrix.title.afterReduction", null, "Risk matrix after mitigation", locale);
		final String noItemsLabel = messageSource.getMessage("tracker.riskMatrix.noItems", null, "Could not find any Risk-Requirement/User Story relations.", locale);
		final String byRisksLabel = messageSource.getMessage("tracker.riskMatrix.title.basedOnRisk", null, "Risks", locale);
		// The requirement-side label depends on tracker type, and the checks run in order so a
		// risk tracker ends with the combined requirements/user stories label. For example, a user
		// story tracker gets "User Stories with Risks".
		String byRequirementsLabel = messageSource.getMessage("tracker.riskMatrix.title.basedOnReq", null, "Requirements with Risks", locale);
		if (tracker.isUserStory()) {
			byRequirementsLabel = messageSource.getMessage("tracker.riskMatrix.title.basedOnUserStory", null, "User Stories with Risks", locale);
		}
		if (tracker.isRisk()) {
			byRequirementsLabel = messageSource.getMessage("tracker.riskMatrix.title.basedOnReqOrUserStory", null, "Requirements/User Stories with Risks", locale);
		}

		// The six tables cover reductions "afterthenbefore", "before" and "after", first counted
		// by requirement and then, below, by risk.
		List<List<TableModel.Cell>> cellsAfterThenBeforeReduction = getTableModel(user, tracker, riskTracker, "afterthenbefore", "requirement", locale);
		List<List<TableModel.Cell>> cellsBeforeReduction = getTableModel(user, tracker, riskTracker, "before", "requirement", locale);
		List<List<TableModel.Cell>> cellsAfterReduction = getTableModel(user, tracker, riskTracker, "after", "requirement", locale);

		List<List<TableModel.Cell>> cellsAfterThenBeforeReductionByRisks = getTableModel(user, tracker, riskTracker, "afterthenbefore", "risk", locale);
		List<List<TableModel.Cell>> cellsBeforeReductionByRisks = getTableModel(user, tracker, riskTracker, "before", "risk", locale);
		List<List<TableModel.Cell>> cellsAfterReductionByRisks = getTableModel(user, tracker, riskTracker, "after", "risk", locale);

		final RiskMatrixDiagramExcelExporter exporter =
				new RiskMatrixDiagramExcelExporter(cellsAfterThenBeforeReduction, cellsBeforeReduction, cellsAfterReduction, cellsAfterThenBeforeReductionByRisks,
						cellsBeforeReductionByRisks, cellsAfterReductionByRisks);
		exporter.setPaletteColors(issueStatusStyles.getPaletteColors());
		exporter.setAuthorInfo(createdByLabel + " " + user.getRealName());
		exporter.setDateTime(Calendar.getInstance(locale));
		exporter.setAfterThenBeforeReductionLabel(afterThenBeforeReductionLabel);
		exporter.setBeforeReductionLabel(beforeReductionLabel);
		exporter.setAfterReductionLabel(afterReductionLabel);
		exporter.setNoItemsLabel(noItemsLabel);
		exporter.setByRisksLabel(byRisksLabel);
		exporter.setByRequirementsLabel(byRequirementsLabel);

		// The workbook is written into a temp file created by the exporter. The stream is closed
		// in finally so it is released even if createWorkbook throws.
		final File file = exporter.createTempFile();
		final OutputStream output = exporter.getOutputStream(file);
		try {
			exporter.createWorkbook(output);
		} finally {
			output.close();
		}

		// The finished file is reopened for reading and its length passed so the download can
		// report the size.
		final InputStream in = new BufferedInputStream(new FileInputStream(file));
		final String fileName = getExportFileName(trackerManager.findById(user, trackerId), "xlsx");

		DownloadUtils.downloadBinaryContent(request, response, fileName, file.length(), in);
	}

	/**
	 * Builds one matrix as plain cells. The command carries the tracker, reduction mode and
	 * counting basis, and the risk tracker is set only when the selection is not "all". For
	 * example, riskTracker "7" loads tracker 7 and sets riskTrackerId 7, while "all" leaves both
	 * the DTO and the command filter unset.
	 */
	private List<List<TableModel.Cell>> getTableModel(final UserDto user, final TrackerDto tracker, final String riskTracker, final String reduction,
			final String basedOn, final Locale locale) throws PluginException {
		TrackerDto riskTrackerDto = null;
		if (!riskTracker.equals("all")) {
			riskTrackerDto = trackerManager.findById(user, Integer.valueOf(riskTracker));
		}

		final RiskMatrixDiagramCommand command = new RiskMatrixDiagramCommand();
		command.setTrackerId(tracker.getId());
		command.setReduction(reduction);
		command.setCountBasedOn(basedOn);
		if (!riskTracker.equals("all")) {
			command.setRiskTrackerId(Integer.valueOf(riskTracker));
		}
		return riskMatrixDiagramManager.getTableCellsWithoutHtml(user, tracker, riskTrackerDto, command, locale);
	}

	/**
	 * A fresh VelocityContext is used per export, and null is passed as the exporter's first
	 * argument.
	 */
	private File getExportFile(final HttpServletRequest request, final List<ArtifactRevision<WikiPageDto>> pageRevisions) throws Exception {
		final WikiToDocxExporter exporter = new WikiToDocxExporter(request, new VelocityContext());

		return exporter.export(null, pageRevisions);
	}

	/**
	 * Builds names such as RiskMatrix-PRJ-Risks-42.xlsx for project key PRJ, tracker name Risks
	 * and id 42. A null project key or tracker name becomes an empty part, and a null tracker
	 * gives RiskMatrix.xlsx.
	 */
	private String getExportFileName(TrackerDto tracker, String extension) {
		return (tracker == null) ? "RiskMatrix." + extension
				: "RiskMatrix-" +
						String.format("%s-%s-%s", StringUtils.trimToEmpty(tracker.getProject().getKeyName()), StringUtils.trimToEmpty(tracker.getName()),
							StringUtils.trimToEmpty(tracker.getId().toString())) +
						"." + extension;
	}

	/**
	 * Emits three RiskMatrixDiagram plugin calls: before reduction (no reduction attribute), after
	 * reduction, and the combined after-then-before view. They are separated by the two-backslash
	 * sequence, which JSPWiki markup reads as a forced line break. For trackerId 10, riskTrackerId
	 * 5 and risk counting, the first call is [{RiskMatrixDiagram title='Initial risk matrix'
	 * trackerId='10' riskTrackerId='5' showMitigationReqWarning='false' countBasedOn='risk'}].
	 */
	private String getRiskMatrixWikiMarkup(final Integer trackerId, final Integer riskTrackerId, final Locale locale, boolean basedOnRequirement) {
		final String afterThenBeforeReductionTitle = messageSource.getMessage("tracker.riskMatrix.title.afterThenBeforeReduction", null, "Combined risk matrix", locale);
		final String beforeReductionTitle = messageSource.getMessage("tracker.riskMatrix.title.beforeReduction", null, "Initial risk matrix", locale);
		final String afterReductionTitle = messageSource.getMessage("tracker.riskMatrix.title.afterReduction", null, "Risk matrix after mitigation", locale);

		// Requirement counting adds no attribute; only risk counting writes countBasedOn.
		final String basedOn = basedOnRequirement ? "" : " countBasedOn='risk'";
		final String filterByRiskTracker = riskTrackerId != null ? " riskTrackerId='" + riskTrackerId.toString() + "'" : "";
		// Every generated call turns the mitigation requirement warning off.
		final String showWarning = " showMitigationReqWarning='false'";

		String result = "[{RiskMatrixDiagram title='" + beforeReductionTitle + "' trackerId='" + trackerId.toString() + "'" + filterByRiskTracker
				+ showWarning + basedOn + "}]";

		result += "\\\\";
		result += "[{RiskMatrixDiagram title='" + afterReductionTitle + "' trackerId='" + trackerId.toString() + "' reduction='after'"
				+ filterByRiskTracker + showWarning + basedOn + "}]";

		result += "\\\\";
		result += "[{RiskMatrixDiagram title='" + afterThenBeforeReductionTitle + "' trackerId='" + trackerId.toString() + "' reduction='afterthenbefore'"
				+ showWarning + filterByRiskTracker + basedOn + "}]";

		return result;
	}

	/**
	 * Collects the risk trackers that the current tracker points to through its outgoing reference
	 * fields. The reference map is walked from field label to tracker type to tracker set, and
	 * only trackers reporting isRisk are kept.
	 */
	private List<TrackerDto> getRiskTrackers(final TrackerDto currentTracker, final UserDto user) {
		final List<TrackerDto> riskTrackers = new ArrayList<TrackerDto>();

		// Trackers of a type outside the allowed requirement types get an empty list without
		// querying references.
		if (RiskMatrixDiagramManager.allowedRequirementTrackerTypes.contains(currentTracker.getType())) {
			Map<TrackerLayoutLabelDto, Map<TrackerTypeDto, Set<TrackerDto>>> outgoingReferenceFields = trackerManager.getOutgoingReferenceFields(user,
					currentTracker.getId());
			// A null or empty reference map also yields an empty list.
			if (outgoingReferenceFields != null && !outgoingReferenceFields.isEmpty()) {
				for (Map.Entry<TrackerLayoutLabelDto, Map<TrackerTypeDto, Set<TrackerDto>>> labels : outgoingReferenceFields.entrySet()) {
					for (Map.Entry<TrackerTypeDto, Set<TrackerDto>> types : labels.getValue().entrySet()) {
						for (TrackerDto tracker : types.getValue()) {
							if (tracker.isRisk()) {
								riskTrackers.add(tracker);
							}
						}
					}
				}
			}
		}

		return riskTrackers;
	}

	/**
	 * Loads every tracker of an allowed requirement type in the current tracker's project. It
	 * keeps those the manager reports as having a risk relation, issuing one
	 * hasTrackerRiskRelation call per candidate tracker.
	 */
	private List<TrackerDto> getRequirementTrackers(final TrackerDto currentTracker, final UserDto user) {
		List<TrackerDto> reqTrackers = trackerManager.findByProjectsAndTypes(user, Collections.singletonList(currentTracker.getProject()),
				RiskMatrixDiagramManager.allowedRequirementTrackerTypes);

		List<TrackerDto> riskRelatedReqTrackers = new ArrayList<TrackerDto>();
		for (TrackerDto reqTracker : reqTrackers) {
			if (riskMatrixDiagramManager.hasTrackerRiskRelation(user, reqTracker)) {
				riskRelatedReqTrackers.add(reqTracker);
			}
		}

		return riskRelatedReqTrackers;
	}

	/**
	 * Returns the shared static logger.
	 */
	public Logger getLogger() {
		return logger;
	}

}
