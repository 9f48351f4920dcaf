/*
 * Finds the existing tracker item that an import row should update, using the row's ID column.
 * findTargetIssue only goes on when the form's id fields include ID_FIELD, then parseId turns the
 * mapped cell into an integer and the DAO loads that item. A null result at any step means no
 * existing item is chosen.
 */
package com.oblavel.codebeamer.flow.importer;

import com.oblavel.codebeamer.flow.form.ImportIssueForm;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class TargetIssueFinderById implements ITargetIssueFinder {

	private static final Logger logger = Logger.getLogger(TargetIssueFinderById.class);

	/**
	 * The key "0" is used both to test the form's id-field list and to look up the mapped column
	 * index.
	 */
	private static final String ID_FIELD = String.valueOf(0);

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Override
	public TrackerItemDto findTargetIssue(ImportIssueForm form, List<?> dataRow, UserDto user) {
		List<String> fields = form.getIdFields();
		if (fields==null || !fields.contains(ID_FIELD)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Id-fields <"+fields+"> does not contain ID field: so will not find item by ID");
			}
			return null;
		}

		Integer id = parseId(form, dataRow);
		TrackerItemDto trackerItem = null;

		if (id != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Updating an existing TrackerItemDto, because an id is found, id:"+id);
			}
			trackerItem = trackerItemDao.findById(id);
			// A missing item is only logged, and null is returned just as when no id was parsed.
			if (trackerItem == null) {
				logger.debug("TrackerItemDto is not found to update, inserting a new one instead!");
			}
		}
		return trackerItem;
	}

	public Integer parseId(ImportIssueForm form, List<?> dataRow) {
		Integer id = null;
		Object rawData = null;

		try {
			final Integer idColumn = form.getColumnMapped(ID_FIELD);
			if (idColumn != null) {
				rawData = dataRow.get(idColumn);
				if (rawData instanceof Number) {
					id = ((Number)rawData).intValue();
				} else {
					// Other values are parsed through their string form, so "42.7" becomes 42.7
					// and then 42, while a null cell becomes "null", fails to parse and leaves id
					// null.
					Double num = Double.valueOf(String.valueOf(rawData));
					id = num.intValue();
				}
			}
		} catch (Throwable th) {
			logger.debug("Failed to parse id from raw data <"+rawData+">", th);
		}

		return id;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

}
