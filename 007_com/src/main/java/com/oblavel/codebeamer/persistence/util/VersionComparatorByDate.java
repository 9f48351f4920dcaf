/*
 * Orders versions so that items not closed come before closed ones, and items not resolved come
 * before resolved ones. Versions with the same state are ordered by end date, then start date,
 * then name ignoring case. When item1 is resolved or closed, that date-based result is reversed.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.Comparator;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class VersionComparatorByDate implements Comparator<TrackerItemDto> {

	@Override
	public int compare(final TrackerItemDto item1, final TrackerItemDto item2) {
		if (item1 == item2) {
			return 0;
		}

		if (item1.isClosed() != item2.isClosed()) {
			return item1.isClosed() ? 1 : -1;
		}

		if (item1.isResolved() != item2.isResolved()) {
			return item1.isResolved() ? 1 : -1;
		}

		final Date endDate1 = getEndDate(item1);
		final Date endDate2 = getEndDate(item2);

		int diff = DtoComparator.CaseSensitive.compare(endDate1, endDate2);
		if (diff == 0 && (diff = DtoComparator.CaseSensitive.compare(item1.getStartDate(), item2.getStartDate())) == 0) {
			diff = DtoComparator.IgnoreCase.compare(item1.getName(), item2.getName());
		}

		if ((diff != 0) && item1.isResolvedOrClosed()) {
			diff = -diff;
		}
		return diff;
	}

	private Date getEndDate(final TrackerItemDto item1) {
		// A closed item uses custom field 1 if it is not null, otherwise custom field 0. If that
		// text is blank or fails to parse, the item's own end date is used.
		return convertStringToDate(StringUtils.defaultString(item1.isClosed() ? item1.getCustomField(1) : null, item1.getCustomField(0)), item1.getEndDate());
	}

	protected Date convertStringToDate(final String str, Date dflt) {
		Date date = dflt;
		if (StringUtils.isNotBlank(str)) {
			try {
				date = (Date) TrackerLayoutLabelDto.decodeString(null, str, 3);
			} catch (final Exception ex) {
				// unparsable date: fall back to the default
				date = dflt;
			}
		}
		return date;
	}
}
