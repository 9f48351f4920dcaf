/*
 * Turns a traceability item tree into rows of HTML table cells. Each subtree is flattened
 * depth-first into one cell stream: a cell for each node and, after each leaf, enough blank cells
 * to reach depth followed by a RowEndMark. The stream is then cut at the marks into rows. A node's
 * cell appears only before its first descendant and spans as many rows as it has leaves, so later
 * rows start at the deeper column. Example with depth 2: A with leaf children B and C gives the
 * stream A, B, mark, C, mark, then the rows [A, B] and [C], with A spanning 2 rows.
 */
package com.oblavel.codebeamer.controller.support.traceability.html;

import com.oblavel.codebeamer.controller.support.traceability.ItemTreeNode;
import com.oblavel.codebeamer.controller.support.traceability.ReferenceItemManager;
import com.oblavel.codebeamer.controller.support.traceability.TrackerParameter;
import com.oblavel.codebeamer.controller.support.traceability.parameter.TraceabilityRenderParameters;
import com.oblavel.codebeamer.controller.support.traceability.parameter.TraceabilitySupportContext;
import com.oblavel.codebeamer.manager.TestRunManager;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

@Service
public class HtmlSupport {

	@Autowired
	private TestRunManager testRunManager;

	@Autowired
	private IssueStatusStyles issueStatusStyles;

	@Autowired
	private MessageSource messageSource;

	@Autowired
	private ColoredEntityIconProvider coloredEntityIconProvider;

	/**
	 * The root itself gets no cell; its children form the first column at level 1. A root with no
	 * children yields no rows.
	 */
	public List<HtmlRow> convertTreeToHtml(TraceabilitySupportContext context, TraceabilityRenderParameters renderParameters, ItemTreeNode root, int depth, Integer revisionId) {
		List<HtmlCell> cells = new ArrayList<>();
		if (CollectionUtils.isNotEmpty(root.getChildren())) {
			for (ItemTreeNode subTree : root.getChildren()) {
				cells.addAll(convertSubTreeToCellStream(context, renderParameters, subTree, 1, depth, revisionId));
			}
		}
		return sliceCellStreamToRows(cells);
	}

	private List<HtmlCell> convertSubTreeToCellStream(TraceabilitySupportContext context, TraceabilityRenderParameters renderParameters, ItemTreeNode itemTreeNode, int level, int depth, Integer revisionId) {
		List<HtmlCell> cells = new ArrayList<>();
		cells.add(createAndSetHtmlCell(context, renderParameters, itemTreeNode, revisionId));

		if (CollectionUtils.isNotEmpty(itemTreeNode.getChildren())) {
			for (ItemTreeNode children : itemTreeNode.getChildren()) {
				cells.addAll(convertSubTreeToCellStream(context, renderParameters, children, level + 1, depth, revisionId));
			}
		} else {
			// Pads a leaf above depth with depth minus level blank cells, so a leaf at level 1
			// with depth 3 gets two. Leaves at or below depth get no padding.
			for (int i = level; i < depth; i++) {
				cells.add(new HtmlCell());
			}
			cells.add(new RowEndMark());
		}
		return cells;
	}

	private HtmlCell createAndSetHtmlCell(TraceabilitySupportContext context, TraceabilityRenderParameters renderParameters, ItemTreeNode itemTreeNode, Integer revisionId) {
		TrackerItemDto item = itemTreeNode.getHead();
		TrackerParameter trackerParameter = itemTreeNode.getTrackerParameter();
		HtmlCell cell = new HtmlCell(renderCellContents(context, renderParameters, item, revisionId), item.getId(), itemTreeNode.countLeaves());
		cell.setCode(item.getKeyAndId());
		cell.setWikiLink(item.getInterwikiLink());
		cell.setIconBgColor(coloredEntityIconProvider.getIconBgColor(item));
		cell.setIconUrl(coloredEntityIconProvider.getIconUrl(item));
		// Repository items show their description as the title; other items show their name.
		cell.setTitle(item.getTracker().isA(new TrackerTypeDto.Kind[] {TrackerTypeDto.Kind.Repository}) ? item.getDescription() : item.getName());
		cell.setUrl(context.getContextPath() + item.getUrlLink());
		// Replaces the icon URL set above with one prefixed by the context path.
		cell.setIconUrl(context.getContextPath() + coloredEntityIconProvider.getIconUrl(item));

		cell.setFolder(item.isFolder());
		cell.setInformation(item.isInformation());

		ReferenceItemManager.ReferenceType referenceType = itemTreeNode.getReferenceType();
		if (referenceType != null) {
			cell.setReferenceType(itemTreeNode.getReferenceType().toString());
		}
		AssociationTypeDto associationType = itemTreeNode.getAssociation();
		if (associationType != null) {
			cell.setAssociationType(associationType.getName());
		}

		// The flags are copied only when the node propagates suspects; otherwise the cell keeps
		// false for all three.
		if(itemTreeNode.isPropagateSuspect()) {
			cell.setPropagateSuspect(itemTreeNode.isPropagateSuspect());
			cell.setReverseSuspect(itemTreeNode.isReverseSuspect());
			cell.setSuspected(itemTreeNode.isSuspected());
		}

		cell.setOutgoing(itemTreeNode.isOutgoing());

		if (!trackerParameter.isCommitType()) {// status is not needed for commit type
			IssueStatusStyles.Style style = issueStatusStyles.getStyle(item, true);
			cell.setStatusStyle("issueStatus " + style.getCssClass());
			NamedDto status = item.getStatus();
			// A missing status shows as "--". The message lookup falls back to the raw status name
			// when no label is defined.
			final String statusName =
					status == null ? "--": messageSource.getMessage("tracker.choice." + status.getName() + ".label", null, status.getName(), context.getLocale());
			cell.setStatus(statusName);
			cell.setStatusBgColor(style.getBackgroundColor());
			cell.setStatusColor(style.getColor());
		}
		// Test run trackers also get the result's CSS class and its label, which falls back to the
		// enum name; nothing is set when there is no result.
		if (trackerParameter.isTestRunTracker()) {
			TestRun.TestRunResult result = TestRun.getTestRunResult(item, null);
			if (result != null) {
				cell.setTestRunResultCssClass(result.getCSSClass());
				cell.setTestRunResult(messageSource.getMessage("testrun.result." + result.name() + ".label", null, result.name(), context.getLocale()));
			}
		}
		return cell;
	}

	/**
	 * Copies the collected cells for each row because the buffer is cleared and reused. Every
	 * subtree stream ends with a mark, so no cells are left over.
	 */
	private List<HtmlRow> sliceCellStreamToRows(List<HtmlCell> allCells) {
		List<HtmlRow> rows = new ArrayList<>();
		List<HtmlCell> cells = new ArrayList<>();
		for (HtmlCell cell : allCells) {
			if (cell instanceof RowEndMark) {
				rows.add(new HtmlRow(new ArrayList<>(cells)));
				cells.clear();
			} else {
				cells.add(cell);
			}
		}
		return rows;
	}

	private String renderCellContents(TraceabilitySupportContext context, TraceabilityRenderParameters renderParameters, TrackerItemDto item, Integer revisionId) {
		// Adds the revision as a query parameter so the link points at that revision. The item
		// name is HTML-escaped before it is appended after the key link.
		String url = context.getContextPath() + item.getUrlLink();
		if (revisionId != null) {
			url += "?revision=" + revisionId;
		}
		String contents = "<a href='" + url + "'>" + item.getKeyAndId() + "</a> " + StringEscapeUtils.escapeHtml4(item.getName());

		// when render test runs, add [PASSED/FAILED/NOT RUN] to all test cases
		Set<Integer> testCaseTrackerIds = renderParameters.getTestCaseTrackerIds();
		if(testCaseTrackerIds != null && testCaseTrackerIds.contains(item.getTracker().getId())) {
			contents += " [" + getLastRunInfo(context.getUser(), item.getId(), context.getLocale()) + "]";
		}
		return contents;
	}

	/**
	 * Looks up the latest run of one test case, once for each call. It returns "NOT RUN" when
	 * there is no run or the run has no result, and otherwise the localized label. This getMessage
	 * form has no default, so a missing label code makes Spring throw.
	 */
	private String getLastRunInfo(UserDto user, Integer testCaseId, Locale locale) {
		Map<Integer, TrackerItemDto> lastTestRuns = testRunManager.findLastTestRuns(user, TrackerTypeDto.TESTCASE, Collections.singleton(testCaseId), null, null, null);
		TrackerItemDto run = lastTestRuns.get(testCaseId);
		String result = "NOT RUN";
		TestRun.TestRunResult runResult = TestRun.getTestRunResult(run, null);

		if (runResult != null) {
			result = messageSource.getMessage(runResult.getLabelCode(), new Object[0], locale);
		}
		return result;
	}
}
