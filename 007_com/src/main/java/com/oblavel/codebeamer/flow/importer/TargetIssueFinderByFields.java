/*
 * Finds an existing tracker item matching an import row. It builds equality criteria from the ID
 * fields mapped to columns, restricts them to the form's tracker, and queries through
 * trackerItemDao. The result is null when no ID fields are set, no mapped cell yields a criterion,
 * or nothing matches. More than one match throws AmbiguousIDException unless allowMultipleMatches
 * is set, in which case the first result is returned. Numeric ID fields are validated before any
 * query runs.
 */
package com.oblavel.codebeamer.flow.importer;

import com.oblavel.codebeamer.flow.form.ImportIssueForm;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldCriterion;
import com.oblavel.codebeamer.utils.Common;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Tries to identify the target issue data on the basis of the mapped ID fields.
 * Queries the matching tracker item data from the database.
 *
 */
public class TargetIssueFinderByFields implements ITargetIssueFinder {

	private static final Logger logger = Logger.getLogger(TargetIssueFinderByFields.class);

	/**
	 * Filled only when this instance is wired by Spring; otherwise the lookup below has no DAO.
	 */
	@Autowired
	private TrackerItemDao trackerItemDao;

	/**
	 * Defaults to false, so ambiguous matches fail unless a caller opts in.
	 */
	private boolean allowMultipleMatches = false;

	public boolean isAllowMultipleMatches() {
		return allowMultipleMatches;
	}

	public TargetIssueFinderByFields setAllowMultipleMatches(boolean allowMultipleMatches) {
		this.allowMultipleMatches = allowMultipleMatches;
		return this;
	}

	@Override
	public TrackerItemDto findTargetIssue(ImportIssueForm form, List<?> dataRow, UserDto user) throws AmbiguousIDException, ImportInvalidColumnValueException {
		if (form.getIdFields() == null || form.getIdFields().isEmpty()) {
			return null;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Finding target issue using id fields:" + form.getIdFields());
		}

		Criteria criteria = buildCriteria(form, dataRow);

		// For example, every mapped ID cell in the row is null, or none of the mapped fields has a
		// layout label.
		if (!criteria.hasCriteria()) {
			if (logger.isDebugEnabled()) {
				logger.debug("No colummn and data mapped to the ID fields, so can not find the target item");
			}
			return null;
		}

		// Added only after the emptiness check, so the tracker restriction alone never counts as
		// criteria and cannot return an arbitrary item of the tracker.
		criteria.add(0, Restrictions.eq("TASK.type_id", Integer.valueOf(form.getTrackerId())));

		if (logger.isDebugEnabled()) {
			logger.debug("Looking up target item using " + criteria);
		}
		List<TrackerItemDto> found = trackerItemDao.findByCriteria(user, criteria);
		if (found == null || found.isEmpty()) {
			return null;
		}

		if (found.size() > 1) {
			logger.warn("Multiple items found:" + found + " for " + criteria);
			if (!allowMultipleMatches) {
				throw new AmbiguousIDException("Multiple items found for " + criteria);
			}
		}

		// With multiple matches allowed, the pick is whichever item the DAO lists first.
		TrackerItemDto target = found.get(0);
		if (logger.isDebugEnabled()) {
			logger.debug("Found item " + target);
		}
		return target;
	}

	private Criteria buildCriteria(ImportIssueForm form, List<?> dataRow) throws ImportInvalidColumnValueException {
		Criteria criteria = new Criteria();

		Map<IssueImportField, Integer> idFieldsMapped = form.getIdFieldsMapped();
		for (Map.Entry<IssueImportField, Integer> entry : idFieldsMapped.entrySet()) {
			IssueImportField field = entry.getKey();
			Integer column = entry.getValue();
			if (field == null || column == null) {
				continue;
			}

			// Each mapped column index must lie within the row, or this get fails.
			Object rawData = dataRow.get(column);
			if (rawData == null) {
				continue;
			}

			TrackerLayoutLabelDto issueField = field.getTrackerLayoutLabel();

			if (issueField == null) {
				// unknown field, can't do anything
				continue;
			}

			// validate
			validateFieldValue(issueField, rawData);

			// Matches by the value's string form, so a cell holding the Double 42.0 is compared as
			// "42.0".
			criteria.add(new TrackerItemFieldCriterion(issueField, "=", rawData.toString()));
		}

		return criteria;
	}

	private void validateFieldValue(TrackerLayoutLabelDto issueField, Object rawData) throws ImportInvalidColumnValueException {
		if (issueField == null || !issueField.isNumericField()) {
			return;
		}

		// Tries integer, then double; the parsed value only gates validation, e.g. "abc" on a
		// numeric field throws and aborts the whole lookup, while "12" and "1.5" pass.
		Object value = Common.tryToCreateInteger(rawData.toString());
		if (value == null) {
			value = Common.tryToCreateDouble(rawData.toString());
		}

		if (value == null) {
			throw new ImportInvalidColumnValueException(issueField, rawData);
		}
	}

	@Override
	public String toString() {
		// Prints all fields by reflection, including the DAO and the multiple-match flag.
		return ReflectionToStringBuilder.toString(this);
	}

}
