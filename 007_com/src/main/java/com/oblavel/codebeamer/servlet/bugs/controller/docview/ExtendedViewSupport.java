/*
 * Decides which field ids the extended document view shows for a tracker.
 * loadConfigurationWithMandatoryFields takes the ids from the currentFieldList request parameter,
 * else from a saved report's layout, else from the tracker defaults. It then adds every field
 * required in any status layout plus the name label and strips the built-in fields. LinkedHashSet
 * keeps the chosen order, with the added fields placed after the chosen ones.
 */
package com.oblavel.codebeamer.servlet.bugs.controller.docview;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.utils.Common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExtendedViewSupport {

	private static final String CURRENT_FIELD_LIST = "currentFieldList";

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private CbQLManager cbQLManager;

	/**
	 * Takes the union, over every status option's layout, of fields flagged required, so a field
	 * that is required in just one status still counts.
	 */
	private Set<Integer> getMandatoryFieldIds(UserDto user, TrackerDto tracker) {
		List<TrackerStatusOptionDto> statusOptions = trackerManager.getStatusChoiceList(tracker.getId());
		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		Set<Integer> mandatoryFieldIds = new HashSet<Integer>();
		for (TrackerStatusOptionDto statusOption : statusOptions) {
			TrackerLayoutDto layout = fieldHandler.getStatusLayout(tracker.getId(), statusOption.getId());
			for (TrackerLayoutLabelDto field : layout.getFields()) {
				if (Boolean.TRUE == field.getRequired()) {
					mandatoryFieldIds.add(field.getId());
				}
			}
		}
		return mandatoryFieldIds;
	}

	/**
	 * Precedence is request parameter first, then the report, then the defaults. A reportId that
	 * findById cannot resolve falls through to the defaults. For example, currentFieldList "5, 7"
	 * gives [5, 7] followed by any mandatory ids not already listed. Built-in fields are removed
	 * last, even when they were requested.
	 */
	public ExtendedDocumentViewConfiguration loadConfigurationWithMandatoryFields(HttpServletRequest request, TrackerDto tracker,
			Integer reportId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		List<Integer> fieldIds = null;
		CbQLDto report = reportId != null ? cbQLManager.findById(user, reportId) : null;
		if (StringUtils.trimToNull(request.getParameter(CURRENT_FIELD_LIST)) != null) {
			fieldIds = getCurrentFieldList(request);
		} else if (report != null) {
			List<TrackerLayoutLabelDto> layoutList = cbQLManager.getQueryLayout(request, report, user, request.getLocale(), tracker.getId());
			fieldIds = new ArrayList<Integer>();
			for (TrackerLayoutLabelDto field : layoutList) {
				fieldIds.add(field.getId());
			}
		}

		if (fieldIds == null) {
			return getDefaultViewConfiguration(user, tracker);
		}
		Set<Integer> fieldIdSet = new LinkedHashSet<Integer>(fieldIds);
		Set<Integer> mandatoryFieldIds = getMandatoryFieldIds(user, tracker);
		mandatoryFieldIds.addAll(Arrays.asList(TrackerItemFieldHandler.NAME_LABEL_ID));
		mandatoryFieldIds.removeAll(fieldIdSet);
		// Mandatory ids not already chosen are appended after the chosen ones, so the order given
		// by the user or report is preserved.
		fieldIdSet.addAll(mandatoryFieldIds);
		fieldIdSet.removeAll(QueryConditionWidgetSupport.BUILT_IN_FIELDS);
		return new ExtendedDocumentViewConfiguration(new ArrayList<Integer>(fieldIdSet));
	}

	/**
	 * Only call this when the parameter is non-blank, since it is split without a null check. Each
	 * part is trimmed, and parts for which tryToCreateInteger returns null are dropped.
	 */
	private List<Integer> getCurrentFieldList(HttpServletRequest request) {
		String[] parts = request.getParameter(CURRENT_FIELD_LIST).split(",");
		List<Integer> fieldIds = new ArrayList<Integer>();
		for (String part : parts) {
			Integer fieldId = Common.tryToCreateInteger(StringUtils.trimToEmpty(part));
			if (fieldId != null) {
				fieldIds.add(fieldId);
			}
		}
		return fieldIds;
	}

	/**
	 * Starts with field 80, then adds listable fields from the available layout whose hidden flag
	 * is not TRUE (null counts as visible), then the mandatory fields. Built-ins are stripped from
	 * the whole set at the end.
	 */
	private ExtendedDocumentViewConfiguration getDefaultViewConfiguration(UserDto user, TrackerDto tracker) {
		ExtendedDocumentViewConfiguration result = new ExtendedDocumentViewConfiguration();
		Set<Integer> fieldIds = new LinkedHashSet<Integer>();
		fieldIds.add(80);
		List<TrackerLayoutLabelDto> allFields = getAvailableFields(user, tracker);
		for (TrackerLayoutLabelDto field : allFields) {
			if (Boolean.TRUE == field.getListable() && Boolean.TRUE != field.getHidden()) {
				fieldIds.add(field.getId());
			}
		}
		Set<Integer> mandatoryFieldIds = getMandatoryFieldIds(user, tracker);
		fieldIds.addAll(mandatoryFieldIds);
		fieldIds.removeAll(QueryConditionWidgetSupport.BUILT_IN_FIELDS);
		result.setFieldIds(new ArrayList<Integer>(fieldIds));
		return result;
	}

	/**
	 * Loads the tracker layout for the user with the argument 1 and drops the built-in fields, so
	 * the defaults are chosen only from the remaining fields.
	 */
	private List<TrackerLayoutLabelDto> getAvailableFields(UserDto user, TrackerDto tracker) {
		ReadOnlyLayoutDto layout = TrackerItemFieldHandler.getInstance(user).getTrackerLayout(tracker.getId(), 1);
		List<TrackerLayoutLabelDto> fields = layout.getFields();
		List<TrackerLayoutLabelDto> result = new ArrayList<TrackerLayoutLabelDto>();
		for (TrackerLayoutLabelDto field : fields) {
			if (!QueryConditionWidgetSupport.BUILT_IN_FIELDS.contains(field.getId())) {
				result.add(field);
			}
		}
		return result;
	}
}
