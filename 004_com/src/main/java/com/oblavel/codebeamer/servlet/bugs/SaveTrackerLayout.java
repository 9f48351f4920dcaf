/*
 * Saves the field layout of a tracker posted from its layout form, then sends the browser back to
 * the customize page, or to the tracker list on cancel. exec first makes sure the current user
 * administers the tracker. It may renumber the posted layout indexes. It then builds one label DTO
 * per kept form row, reading the row's settings from request parameters suffixed with the field
 * id, and adds the stored hidden fields. The full list goes to the tracker manager. On success the
 * browser is redirected; if the save fails, a Struts error is stored and the request is forwarded.
 * trackerManager must be set through its setter before any request.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.AutowiringServlet;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceFieldConfigController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.Globals;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.springframework.context.MessageSource;

/**
 * Servlet implementation class
 */
public class SaveTrackerLayout extends AutowiringServlet {

	private static final Logger log=Logger.getLogger(SaveTrackerLayout.class);

	private TrackerManager trackerManager;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			// Only AccessRightsException is turned into a 403 response carrying the exception
			// text; other exceptions from exec propagate to the container.
			exec(request, response);
		}  catch(AccessRightsException e) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN,e.toString());
		}
	}

	/**
	 * Pairs a posted layout index with its form row position, so rows can be sorted by index and
	 * the new numbers written back to their original slots.
	 */
	static class Sequence implements Comparable<Sequence> {
		int sortingIndex, newIndex;
		Sequence(int si, int ni) {
			sortingIndex = si;
			newIndex = ni;
		}

		public int compareTo(Sequence other) {
			// Orders ascending by index; Collections.sort is stable, so rows with equal indexes
			// keep their posted order.
			return sortingIndex - other.sortingIndex;
		}
	}

	/**
	 * Checks whether a field is not edited on the layout page and must be kept as it is
	 * @param field a field to check
	 * @return true if the field is null, one of the fixed hidden fields or a pseudo field
	 */
	public static boolean isHidden(TrackerLayoutLabelDto field) {
		// A null field or a field with a null id reaches the final return true, so it is kept
		// unchanged rather than edited.
		if(field!=null && field.getId()!=null) {
			switch(field.getId()) {
			case 0:
			case 1:
			case 77:
			case 78:
			case 79:
			case 80:
			case 81:
			case 82:
			case 83:
			case 84:
			case 85:
			case 87:
			case 88:
				return true;
			}

			// An id outside the fixed list is hidden only if it is one of the pseudo fields.
			return TrackerLayoutLabelDto.pseudoFields.contains(field.getId());
		}

		return true;
	}

	protected void exec(HttpServletRequest request, HttpServletResponse response) throws IOException, AccessRightsException, ServletException {
		MessageSource messageSource = ControllerUtils.getMessageSource(request);
		UserDto user = ControllerUtils.getCurrentUser(request);
		Locale locale = request.getLocale();

		// A missing or non-numeric tracker_id throws NumberFormatException here, which service
		// does not catch.
		Integer tracker_id = Integer.valueOf(request.getParameter("tracker_id"));
		// The tracker returned here supplies the cmdb flag and the project id used later to build
		// the redirect URLs.
		TrackerDto tracker = trackerManager.isUserAdministrator(user, new TrackerDto(tracker_id, null));
		boolean cmdb = tracker.isCategory();

		// These are parallel arrays, one entry per form row. id drives the loop, and label and
		// title are bounds-checked. layoutIndex is indexed without a check, so it needs at least
		// as many entries as id.
		String[] id = request.getParameterValues("id");
		String[] label = request.getParameterValues("label");
		String[] title = request.getParameterValues("title");
		String[] layoutIndex = request.getParameterValues("layoutIndex");

		// Only the presence of these button parameters counts. Cancel skips the renumbering and
		// the save entirely.
		boolean is_Renumber = request.getParameter("RENUMBER")!=null;
		boolean is_Cancel = request.getParameter("CANCEL")!=null;

		boolean exceptionIsThrown = false;

		if(!is_Cancel) {
			if(is_Renumber) {
				// sort the labels of the layout indexes
				List<Sequence> reorder = new ArrayList<Sequence>(layoutIndex.length);
				int len = layoutIndex.length;
				for(int i = 0; i < len; i++) {
					// An index that cannot be parsed sorts as 99.
					reorder.add(new Sequence(NumberUtils.toInt(layoutIndex[i], 99), i));
				}

				Collections.sort(reorder);

				int counter = 1;
				for(Sequence seq : reorder) {
					// Example: indexes "30", "5", "x" give (30,0), (5,1), (99,2). Sorted, that
					// writes "10" to slot 1, "20" to slot 0 and "30" to slot 2.
					layoutIndex[seq.newIndex] = Integer.toString(counter*10);
					++counter;
				}
			}

			// The stored layout is used both to map localized labels back to their stored form and
			// to supply the hidden fields appended before saving.
			TrackerLayoutDto layout = trackerManager.getBasicLayout(tracker_id);

			List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(80);

			for(int i=0; i<id.length; ++i) {
				String idv = id[i];
				String lbl = i<label.length ? StringUtils.trimToNull(label[i]) : null;
				String ttl = i<title.length ? StringUtils.trimToNull(title[i]) : null;

				int fid = NumberUtils.toInt(idv);
				// && binds tighter than ||. A row is kept if it has a label, or if its field is
				// neither a choice field nor user-defined. Choice and user-defined rows with a
				// blank label are therefore left out of the saved layout.
				if(lbl!=null || !TrackerLayoutLabelDto.isChoiceField(fid) && !TrackerLayoutLabelDto.isUserDefined(fid)) {
					// Each setting comes from a parameter suffixed with the raw id string. Flag
					// parameters count as true when merely present.
					String defaultValue = request.getParameter("default_value_"+idv);
					String required = request.getParameter("required_"+idv);
					String cols = request.getParameter("cols_"+idv);
					String rows = request.getParameter("rows_"+idv);
					String break_row = request.getParameter("break_row_"+idv);
					String multi_val = request.getParameter("multival_"+idv);
					String listable = request.getParameter("listable_"+idv);
					String min = request.getParameter("min_"+idv);
					String max = request.getParameter("max_"+idv);
					String colspan = request.getParameter("colspan_"+idv);
					String input_type = request.getParameter("input_type_"+idv);
					String aggregate = StringUtils.trimToNull(request.getParameter("aggregate_"+idv));
					String distribute = StringUtils.trimToNull(request.getParameter("distribute_"+idv));
					String referenceFilters = StringUtils.trimToNull(request.getParameter("referenceFilters_"+idv));
					String formula = StringUtils.trimToNull(request.getParameter("formula_"+idv));

					// new/modified tracker layout label field
					TrackerLayoutLabelDto fld = new TrackerLayoutLabelDto(fid);
					fields.add(fld);

					fld.setTracker(tracker);

					// A missing or invalid index becomes offset 1.
					int offset = NumberUtils.toInt(layoutIndex[i], 1);
					fld.setOffset(offset);

					TrackerLayoutLabelDto existing = layout.getField(fld.getId());
					if(existing!=null && messageSource!=null && locale!=null) {
						// If the posted label equals the localized text of the stored label's
						// message key, the stored label is kept. Example: stored X, whose key
						// tracker.field.X.label translates to Y; posting Y saves X again.
						if(StringUtils.equals(lbl, messageSource.getMessage("tracker.field."+existing.getLabel()+".label", null, existing.getLabel(), locale)))
							lbl = existing.getLabel();
						if(ttl!=null && existing.getTitle()!=null && StringUtils.equals(ttl, messageSource.getMessage("tracker.field."+existing.getTitle()+".label", null, existing.getTitle(), locale)))
							ttl = existing.getTitle();
					}
					fld.setLabel(lbl);

					fld.setTitle(ttl);

					fld.setFormula(formula);

					// Blank input gives null, and null is set. Non-numeric input throws, the
					// setter is skipped and the rule id stays unset.
					try { fld.setAggregationRuleId(NumberUtils.createInteger(aggregate)); } catch(NumberFormatException e) { /* ignore */ }
					try { fld.setDistributionRuleId(NumberUtils.createInteger(distribute)); } catch(NumberFormatException e) { /* ignore */ }

					fld.setListable(listable!=null);
					fld.setRequired(required!=null);
					fld.setBreakRow(break_row!=null);
					fld.setMultipleSelection(multi_val!=null);

					fld.setReferenceFilters(ReferenceFieldConfigController.decodeReferenceFilters(referenceFilters));

					fld.setDefaultValue(StringUtils.trimToEmpty(defaultValue));

					Integer nrOfcolumns = null;
					// A missing parameter raises a NullPointerException on trim(), which is caught
					// the same way as a parse error, leaving cols null. Rows work the same way.
					try {nrOfcolumns = Integer.parseInt(cols.trim());} catch (Exception e) {}
					fld.setCols(nrOfcolumns);

					Integer nrOfrows = null;
					try {nrOfrows = Integer.parseInt(rows.trim());} catch (Exception e) {}
					fld.setRows(nrOfrows);

					int cp = NumberUtils.toInt(StringUtils.trimToNull(colspan), -1);
					// A colspan below 1, blank or unparsable is stored as null.
					fld.setColspan(cp<1 ? (Integer)null : Integer.valueOf(cp));

					// A non-blank, non-numeric input_type throws NumberFormatException here,
					// uncaught inside exec.
					Integer inpt = StringUtils.isBlank(input_type) ? null : Integer.valueOf(input_type.trim());
					fld.setValueType(inpt);

					// min/max parameter
					try {
						// setValueType must run first, since decoding uses the field's input type.
						// The decoded value only validates: the trimmed string is stored when it
						// decodes to non-null. Any error is logged and leaves the minimum unset.
						Object minval = TrackerLayoutLabelDto.decodeString(user, min = StringUtils.trimToNull(min), fld.getInputType());
						fld.setMinValue(minval!=null ? min : null);
					}catch(Throwable e) { log.error("Invalid min value for "+fld,e); }

					try {
						Object maxval = TrackerLayoutLabelDto.decodeString(user, max = StringUtils.trimToNull(max), fld.getInputType());
						fld.setMaxValue(maxval!=null ? max : null);
					}catch(Throwable e) { log.error("Invalid max value for "+fld,e); }
				}
			}

			//try save the layout of fields
			try {

				// append hidden fields to fields
				for(TrackerLayoutLabelDto field : layout.getFields()) {
					// Hidden fields are not on the form, so they are copied from the stored
					// layout; without this the update would not include them.
					if(isHidden(field)) {
						fields.add(field);
					}
				}

				trackerManager.updateTrackerLayout(user, new TrackerLayoutDto(tracker, fields));
			}
			catch(Throwable ex) {
				// Forwarding instead of redirecting keeps the request attribute holding the error,
				// so the customize page can show it.
				exceptionIsThrown = true; ///instead of redirection we want to forward the request in the controller context
				log.warn(ex.toString(), ex);
				ActionMessages errors = new ActionMessages();
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.tracker.save.properties", ex.getMessage())); //use bundled string with error argument
				request.setAttribute(Globals.ERROR_KEY, errors);
			}
		}

		// compile redirection URL
		String url = null;

		// Forward paths are relative to the context, while redirects need the context path.
		String contextPath = exceptionIsThrown ? "" : request.getContextPath();

		if(is_Cancel) {
			// leave tracker customization
			url = contextPath+( cmdb ? "/proj/cmdb.do" : "/project/"+tracker.getProject().getId()+"/tracker" );
		}
		else {
			// customize layout
			url = contextPath+"/proj/"+(cmdb ? "cmdb" : "tracker")+"/customize.do?tracker_id="+tracker_id;
		}
		log.info("goto <"+url+">");

		if(exceptionIsThrown) {
			// The content type is set before forwarding so the forwarded page is served with the
			// configured type.
			ServletContext context = getServletConfig().getServletContext();
			response.setContentType(Config.getContentType());
			RequestDispatcher rd = context.getRequestDispatcher(url);
			rd.forward(request, response);
		}
		else {
			// redirect
			response.sendRedirect(url);
		}
	}

	/** Setter for the property trackerManager.
	* @param trackerManager the new trackerManager property
	*/
	public void setTrackerManager(TrackerManager trackerManager) {
		this.trackerManager = trackerManager;
	}
}
