/*
 * Orders CbQL group-by result rows by the NamedDto each row holds under the group alias. Rows with
 * no group sort first, or last when reverse is set. Two date groups compare by date and two number
 * groups by BigDecimal value. Any other pair, including a date against a number, falls back to
 * comparing names, where a null name sorts like a missing group.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.barchart;

import com.oblavel.codebeamer.dashboard.component.widgets.common.NumberConverter;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLAbstractResolver.DateNamedDto;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLAbstractResolver.NumberNamedDto;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLGroupByResultDto;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;

public class GroupComparator implements Comparator<CbQLGroupByResultDto> {

	private final boolean reverse;
	private final String groupAlias;

	public GroupComparator(boolean reverse, String groupAlias) {
		this.reverse = reverse;
		this.groupAlias = groupAlias;
	}

	@Override
	public int compare(CbQLGroupByResultDto o1, CbQLGroupByResultDto o2) {
		NamedDto leftGroup = (NamedDto) o1.getRowData().get(groupAlias);
		NamedDto rightGroup = (NamedDto) o2.getRowData().get(groupAlias);

		// This identity check also returns 0 when both rows lack a group, so the null checks below
		// see at most one null.
		if (leftGroup == rightGroup) {
			return 0;
		}

		if (leftGroup == null) {
			return reverse ? 1 : -1;
		}

		if (rightGroup == null) {
			return reverse ? -1 : 1;
		}

		if (leftGroup instanceof DateNamedDto && rightGroup instanceof DateNamedDto) {
			Date leftDate = ((DateNamedDto) leftGroup).getDate();
			Date rightDate = ((DateNamedDto) rightGroup).getDate();
			return reverse ? rightDate.compareTo(leftDate) : leftDate.compareTo(rightDate);
		}

		if (leftGroup instanceof NumberNamedDto && rightGroup instanceof NumberNamedDto) {
			// Both numbers go through NumberConverter to BigDecimal, and compareTo then compares
			// them by value: 2 against 2.5 gives a negative result, or a positive one with
			// reverse.
			NumberConverter numberConverter = new NumberConverter();
			BigDecimal leftBigDecimal = numberConverter.createBigDecimal(((NumberNamedDto) leftGroup).getNumber());
			BigDecimal rightBigDecimal = numberConverter.createBigDecimal(((NumberNamedDto) rightGroup).getNumber());
			return reverse ? rightBigDecimal.compareTo(leftBigDecimal) : leftBigDecimal.compareTo(rightBigDecimal);
		}


		String leftName = leftGroup.getName();
		String rightName = rightGroup.getName();

		if (leftName == null && rightName == null) {
			return 0;
		}

		if (leftName == null) {
			return reverse ? 1 : -1;
		}

		if (rightName == null) {
			return reverse ? -1 : 1;
		}

		// This is plain String ordering, so it is case-sensitive: "B" sorts before "a".
		return reverse ? rightName.compareTo(leftName) : leftName.compareTo(rightName);
	}
}
