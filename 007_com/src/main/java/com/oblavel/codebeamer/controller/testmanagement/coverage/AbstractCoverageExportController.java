/*
 * Turns a computed test coverage into a downloadable Excel or Word file, or goes back to the
 * export form when there is nothing to export. exportCoverage checks for tracker outlines and
 * resolves the subject: a tracker item for release forms, a tracker otherwise. It then either
 * hands off to exportToWord or writes a spreadsheet through CoverageBrowserExcelExporter into a
 * temp file. The Word path builds per-tracker item trees, merges them under one root and passes
 * them, with a CoverageBrowserExportContextBuilder, to the traceability Word exporter. Each
 * outcome sets the isTestRunBrowserExport flag that the view reads, and subclasses supply the
 * coverage page URL placed in the spreadsheet.
 */
package com.oblavel.codebeamer.controller.testmanagement.coverage;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.importexport.RoundtripExportCommand;
import com.oblavel.codebeamer.controller.importexport.TooManyItemsDocxExportException;
import com.oblavel.codebeamer.controller.support.AbstractExportController;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.planner.CategoryColoringSupport;
import com.oblavel.codebeamer.controller.support.traceability.ItemTreeNode;
import com.oblavel.codebeamer.controller.support.traceability.export.TraceabilityBrowserExportCommand;
import com.oblavel.codebeamer.controller.support.traceability.export.TraceabilityBrowserWordExporter;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.testmanagement.coverage.AbstractTestCoverage;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ui.Model;
import org.springframework.util.CollectionUtils;

public abstract class AbstractCoverageExportController extends AbstractExportController {

	@Autowired
	private IssueStatusStyles issueStatusStyles;

	@Autowired
	private CategoryColoringSupport categoryColoringSupport;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerManager trackerManager;

	protected String exportCoverage(HttpServletRequest request, HttpServletResponse response, CoverageForm oForm,
			AbstractTestCoverage coverage, Model model, RoundtripExportCommand.ExportKind exportKind,
			Integer subjectId, boolean combineWithOr, boolean showColors)
			throws Exception, FileNotFoundException, IOException {
		// With no tracker outline there is nothing to export, so a warning is queued and the form
		// is shown again instead of producing an empty file.
		if (CollectionUtils.isEmpty(coverage.getTrackerOutlines())) {
			GlobalMessages.getInstance(request).warn("tracker.coverage.browser.export.word.no.result.message");
			return showExportCoverageForm(request, oForm, model);
		}

		UserDto user = ControllerUtils.getCurrentUser(request);
		// The subject must be a NamedDto, because both the Excel exporter and the default file
		// names cast it to one.
		IdentifiableDto subject = findSubject(subjectId, oForm, user);
		String coverageUrl = getCoverageUrl(subject, request);

		// Only simpleWordExport goes to Word; every other export kind falls through to the Excel
		// path below.
		if (exportKind == RoundtripExportCommand.ExportKind.simpleWordExport) {
			try {
				return exportToWord(request, coverage, oForm, model, combineWithOr, showColors, subjectId);
			} catch (TooManyItemsDocxExportException e) {
				return showExportCoverageForm(request, oForm, model);
			}
		}

		CoverageBrowserExcelExporter excelExporter = new CoverageBrowserExcelExporter(coverage,
				(NamedDto) subject, request, issueStatusStyles, categoryColoringSupport,
				combineWithOr, showColors, coverageUrl);

		// The temp file gets the .xlsx suffix so that the servlet context can derive a MIME type
		// from its path further down.
		File result = File.createTempFile("coverageExport", DEFAULT_EXCEL_EXTENSION);
		FileOutputStream outputStream = new FileOutputStream(result);

		excelExporter.export(outputStream);
		String mimeType = request.getSession().getServletContext().getMimeType(result.getAbsolutePath());
		Boolean isTestRunBrowserExport = isTestRunBrowserExport(request, oForm);
		model.addAttribute("isTestRunBrowserExport", isTestRunBrowserExport);
		return showExcelExportFileDownloadDialog(request, model, result, getDefaultExcelFileName(subject), mimeType);
	}

	/**
	 * Supplies the link to the coverage page for the given subject, which the Excel exporter
	 * receives.
	 */
	protected abstract String getCoverageUrl(IdentifiableDto subject, HttpServletRequest request);

	/**
	 * Requires builder.build to return at least one tree, because the first tree's tracker
	 * parameter sets both the command's tracker and the merged root.
	 */
	private String exportToWord(HttpServletRequest request, AbstractTestCoverage coverage, CoverageForm oForm, Model model,
			boolean combineWithOr, boolean showColors, Integer subjectId) throws Exception, IOException {
		ItemTreeNodeCoverageTreeBuilder builder = new ItemTreeNodeCoverageTreeBuilder(request, combineWithOr);
		List<ItemTreeNode> tree = builder.build(coverage);

		UserDto user = ControllerUtils.getCurrentUser(request);
		IdentifiableDto subject = findSubject(subjectId, oForm, user);

		TraceabilityBrowserExportCommand command = new TraceabilityBrowserExportCommand();
		command.setTracker_id(tree.get(0).getTrackerParameter().getNumericId());
		command.getTemplateSelection().setUploadConversationId(oForm.getTemplateSelection().getUploadConversationId());
		command.getTemplateSelection().setTemplateName(oForm.getTemplateSelection().getTemplateName());
		command.setSimpleExport(true);
		// init runs once the tracker, the template choice and the simple-export flag are set, and
		// the finally block calls close on every path after it, including a failed export.
		command.init(request);
		try {
			CoverageBrowserExportContextBuilder contextBuilder = new CoverageBrowserExportContextBuilder(coverage,
					categoryColoringSupport, combineWithOr, showColors);

			// Children of every tree are merged under one root that carries the first tree's
			// tracker parameter, so two trees with 3 and 2 top-level nodes give one root with 5
			// children.
			ItemTreeNode root = ItemTreeNode.createEmptyTreeWithParameter(
					Collections.singletonList(tree.get(0).getTrackerParameter()));

			for (ItemTreeNode node : tree) {
				root.getChildren().addAll(node.getChildren());
			}

			// The depth is computed on the merged root, not on the individual trees.
			TraceabilityBrowserWordExporter exporter = new TraceabilityBrowserWordExporter(command,
					root, builder.computeDepth(root), request, contextBuilder);

			File result = exporter.export();

			Boolean isTestRunBrowserExport = isTestRunBrowserExport(request, oForm);
			model.addAttribute("isTestRunBrowserExport", isTestRunBrowserExport);
			// The Word file goes through the same download dialog as the spreadsheet, with a fixed
			// MIME type instead of one looked up from the path.
			return showExcelExportFileDownloadDialog(request, model, result, getDefaultWordFileName(subject), "application/msword");
		} finally {
			command.close();
		}
	}


	/**
	 * A subject named "Release 1" gives "Test-Coverage-for-Release 1.xlsx"; the name is used as it
	 * stands.
	 */
	protected String getDefaultExcelFileName(IdentifiableDto subject) {
		NamedDto dto = (NamedDto) subject;
		return String.format("Test-Coverage-for-%s%s", dto.getName(), DEFAULT_EXCEL_EXTENSION);
	}

	protected String getDefaultWordFileName(IdentifiableDto subject) {
		NamedDto dto = (NamedDto) subject;
		return String.format("Test-Coverage-for-%s%s", dto.getName(), DEFAULT_WORD_EXTENSION);
	}

	/**
	 * Template choices are always keyed on CoverageBrowserExportController, whichever subclass is
	 * handling the request.
	 */
	protected void setupTemplateSelectionModel(HttpServletRequest request, CoverageForm oForm, Model model) {
		Map<String, Object> attributes = new HashMap<>();
		oForm.getTemplateSelection().initModel(request, CoverageBrowserExportController.class, attributes);
		model.addAllAttributes(attributes);
	}

	protected String showExportCoverageForm(HttpServletRequest request, CoverageForm oForm, Model model) {
		setupTemplateSelectionModel(request, oForm, model);
		Boolean isTestRunBrowserExport = isTestRunBrowserExport(request, oForm);
		model.addAttribute("isTestRunBrowserExport", isTestRunBrowserExport);
		return "/testmanagement/coverage/exportCoverage.jsp";
	}

	/**
	 * True only for a TrackerCoverageForm whose tracker is a test run tracker; release forms
	 * always get false.
	 */
	private Boolean isTestRunBrowserExport(HttpServletRequest request, CoverageForm oForm) {
		if (oForm instanceof TrackerCoverageForm) {
			TrackerDto tracker = trackerManager.findById(ControllerUtils.getCurrentUser(request), oForm.getTracker_id());
			if (tracker.isA(TrackerTypeDto.TESTRUN)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * For release forms subjectId names a tracker item; for every other form it names a tracker.
	 */
	private IdentifiableDto findSubject(Integer subjectId, CoverageForm oForm, UserDto user) {
		IdentifiableDto subject = null;
		if (oForm instanceof ReleaseCoverageForm) {
			subject = trackerItemManager.findById(user, subjectId);
		} else {
			subject = trackerManager.findById(user, subjectId);
		}
		return subject;
	}

	protected static final String DEFAULT_EXCEL_EXTENSION = ".xlsx";
	protected static final String DEFAULT_WORD_EXTENSION = ".docx";

}
