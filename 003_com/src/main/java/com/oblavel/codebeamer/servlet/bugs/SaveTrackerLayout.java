/*
 * Saves a tracker's field layout posted from the layout form. The user must administer the
 * tracker, and the tracker the manager returns is used for everything after that check. Positions
 * can first be renumbered. One layout label is then built per submitted row, from the parallel id,
 * label, title and layoutIndex arrays plus per-field parameters whose names end in the field id.
 * The whole list goes to updateTrackerLayout in one call. The response then goes to the customize
 * page, or to the tracker list on cancel; if saving failed it is forwarded with the error, and an
 * access-rights failure becomes a 403.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.AutowiringServlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class SaveTrackerLayout extends AutowiringServlet {

	private static final Logger log = Logger.getLogger(SaveTrackerLayout.class);

	/**
	 * Injected through setTrackerManager; exec dereferences it on every request, so it must be set
	 * before the first one arrives.
	 */
	private TrackerManager trackerManager;

	@Override
	protected void service(final HttpServletRequest request, final HttpServletResponse response) throws IOException,
			ServletException {
		try {
			exec(request, response);
		} catch (AccessRightsException e) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, e.toString());
		}
	}

	/**
	 * Pairs a requested position with the array slot it came from, so that after sorting the new
	 * number can be written back to that slot. Collections.sort is stable, so rows with equal
	 * positions keep their submitted order.
	 */
	static class Sequence implements Comparable<Sequence> {

		int sortingIndex;
		int newIndex;

		Sequence(final int si, final int ni) {
			sortingIndex = si;
			newIndex = ni;
		}

		@Override
		public int compareTo(final Sequence other) {
			return sortingIndex - other.sortingIndex;
		}

	}

	protected void exec(final HttpServletRequest request, final HttpServletResponse response) throws IOException,
			AccessRightsException, ServletException {
		final UserDto user = (UserDto) request.getUserPrincipal();
		// A missing or non-numeric tracker_id throws NumberFormatException here, and it is not
		// caught.
		final Integer tracker_id = Integer.valueOf(request.getParameter("tracker_id"));
		final TrackerDto tracker = trackerManager.isUserAdministrator(user, new TrackerDto(tracker_id, null));
		final boolean cmdb = tracker.isCategory();

		final String[] id = request.getParameterValues("id");
		final String[] label = request.getParameterValues("label");
		final String[] title = request.getParameterValues("title");
		final String[] layoutIndex = request.getParameterValues("layoutIndex");
		final boolean isRenumber = request.getParameter("RENUMBER") != null;
		final boolean isCancel = request.getParameter("CANCEL") != null;
		boolean exceptionIsThrown = false;
		if (!isCancel) {
			if (isRenumber) {
				// Renumbering example: ["30","abc","5"] gives (30,0),(99,1),(5,2), because
				// unparseable values count as 99. Sorted, these are 5,30,99, so slots 2,0,1 get
				// 10,20,30, leaving ["20","30","10"].
				final List<Sequence> reorder = new ArrayList<Sequence>(layoutIndex.length);
				for (int i = 0, len = layoutIndex.length; i < len; i++) {
					reorder.add(new Sequence(NumberUtils.toInt(layoutIndex[i], 99), i));
				}
				Collections.sort(reorder);
				int counter = 1;
				for (final Iterator<Sequence> iter = reorder.iterator(); iter.hasNext(); counter++) {
					final Sequence seq = iter.next();
					layoutIndex[seq.newIndex] = Integer.toString(counter * 10);
				}
			}

			final List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(80);
			// The id array sets the row count; label and title may be shorter, and missing entries
			// are treated as null.
			for (int i = 0; i < id.length; i++) {
				final String idv = id[i];
				final String lbl = i < label.length ? StringUtils.trimToNull(label[i]) : null;
				final String ttl = i < title.length ? StringUtils.trimToNull(title[i]) : null;
				final int fid = NumberUtils.toInt(idv);
				// && binds tighter than ||, so a row without a label is kept only if its field is
				// neither a choice nor a user-defined field; other unlabelled rows are left out of
				// the saved layout.
				if ((lbl != null) || !TrackerLayoutLabelDto.isChoiceField(fid)
						&& !TrackerLayoutLabelDto.isUserDefined(fid)) {
					final String visible = request.getParameter("visible_" + idv);
					final String defaultValue = request.getParameter("default_value_" + idv);
					final String required = request.getParameter("required_" + idv);
					final String cols = request.getParameter("cols_" + idv);
					final String rows = request.getParameter("rows_" + idv);
					final String break_row = request.getParameter("break_row_" + idv);
					final String multi_val = request.getParameter("multival_" + idv);
					final String listable = request.getParameter("listable_" + idv);
					String min = request.getParameter("min_" + idv);
					String max = request.getParameter("max_" + idv);
					final String colspan = request.getParameter("colspan_" + idv);
					final String input_type = request.getParameter("input_type_" + idv);

					final String aggregate = StringUtils.trimToNull(request.getParameter("aggregate_" + idv));
					final String distribute = StringUtils.trimToNull(request.getParameter("distribute_" + idv));
					final String assoc_type = StringUtils.trimToNull(request.getParameter("assoc_type_" + idv));
					final String formula = StringUtils.trimToNull(request.getParameter("formula_" + idv));

					final TrackerLayoutLabelDto fld = new TrackerLayoutLabelDto(fid);
					fields.add(fld);
					fld.setTracker(tracker);
					// An unparseable position falls back to 1.
					final int offset = NumberUtils.toInt(layoutIndex[i], 1);
					fld.setOffset(offset); // layoutIndex[i]

					fld.setLabel(lbl);
					fld.setTitle(ttl);
					fld.setFormula(formula);
					// A blank rule parameter becomes null and clears the rule; a non-numeric one
					// throws, and the rule is left unset.
					try {
						fld.setAggregationRuleId(NumberUtils.createInteger(aggregate));
					} catch (NumberFormatException ex) {
						// ignore
					}
					try {
						fld.setDistributionRuleId(NumberUtils.createInteger(distribute));
					} catch (NumberFormatException ex) {
						// ignore
					}
					// These are checkbox-style flags: the parameter's presence alone means true,
					// whatever its value.
					fld.setVisible(visible != null);
					fld.setListable(listable != null);
					fld.setRequired(required != null);
					fld.setBreakRow(break_row != null);
					fld.setMultipleSelection(multi_val != null);
					try {
						fld.setAssocTypeId(NumberUtils.createInteger(assoc_type));
					} catch (NumberFormatException ex) {
						// ignore
					}
					fld.setDefaultValue(StringUtils.trimToEmpty(defaultValue));
					Integer nrOfcolumns = null;
					// A missing parameter makes trim throw NullPointerException, which is caught
					// like a parse error, so cols stays null.
					try {
						nrOfcolumns = Integer.parseInt(cols.trim());
					} catch (Exception ex) {
						// ignore
					}
					fld.setCols(nrOfcolumns);
					Integer nrOfrows = null;
					try {
						nrOfrows = Integer.parseInt(rows.trim());
					} catch (Exception ex) {
						// ignore
					}
					fld.setRows(nrOfrows);
					// Colspan values below 1, or unparseable ones, are stored as null; "0" gives
					// null, "2" gives 2.
					final int cp = NumberUtils.toInt(StringUtils.trimToNull(colspan), -1);
					fld.setColspan(cp < 1 ? null : cp);
					// Unlike cols and rows, a non-numeric input type is not caught here.
					final Integer inpt = StringUtils.isBlank(input_type) ? null : Integer.valueOf(input_type.trim());
					fld.setValueType(inpt);

					// Decoding uses the input type derived from the value type set just above, so
					// setValueType must come first. The trimmed raw string is stored only if it
					// decodes to a non-null value; a decoding error is logged and the bound stays
					// unset.
					try {
						final Object minval = TrackerLayoutLabelDto.decodeString(min = StringUtils.trimToNull(min),
								fld.getInputType());
						fld.setMinValue(minval != null ? min : null);
					} catch (Throwable e) {
						log.error("Invalid min value for " + fld, e);
					}
					try {
						final Object maxval = TrackerLayoutLabelDto.decodeString(max = StringUtils.trimToNull(max),
								fld.getInputType());
						fld.setMaxValue(maxval != null ? max : null);
					} catch (Throwable e) {
						log.error("Invalid max value for " + fld, e);
					}
				}
			}

			try {
				trackerManager.updateTrackerLayout(user, new TrackerLayoutDto(tracker, fields));
			} catch (final Throwable ex) {
				exceptionIsThrown = true;
				log.warn(ex.toString(), ex);

				final ActionMessages errors = new ActionMessages();
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.tracker.save.properties",
						ex.getMessage()));
				request.setAttribute("org.apache.struts.action.ERROR", errors);
			}
		}

		String url = null;
		// Paths given to the servlet context's dispatcher are relative to the context, while
		// sendRedirect needs the context path included.
		final String contextPath = exceptionIsThrown ? "" : request.getContextPath();
		if (isCancel) {
			url = contextPath
					+ (cmdb ? ("/proj/cmdb.do") : ("/project/" + tracker.getProject().getId() + "/tracker"));
		} else {
			// For example, tracker 42, not a category, gives
			// "/proj/tracker/customize.do?tracker_id=42".
			url = contextPath + "/proj/" + (cmdb ? "cmdb" : "tracker") + "/customize.do?tracker_id=" + tracker_id;
		}

		log.info("goto <" + url + ">");

		// A forward keeps the request attributes and the error messages in them; a redirect starts
		// a new request and would lose them.
		if (exceptionIsThrown) {
			final ServletContext context = this.getServletConfig().getServletContext();
			response.setContentType(Config.getContentType());
			final RequestDispatcher rd = context.getRequestDispatcher(url);
			rd.forward(request, response); // allows the user to view the error message
		} else {
			response.sendRedirect(url);
		}
	}

	public void setTrackerManager(final TrackerManager trackerManager) {
		this.trackerManager = trackerManager;
	}

}
