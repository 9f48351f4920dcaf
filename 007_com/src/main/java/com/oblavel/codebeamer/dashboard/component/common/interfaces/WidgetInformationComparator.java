/*
 * Orders widget descriptions by their localized name for one fixed locale. When the name key
 * yields no text, the comparator falls back to the simple type name, so a widget list sorts by the
 * labels users read.
 */
package com.oblavel.codebeamer.dashboard.component.common.interfaces;

import com.oblavel.codebeamer.utils.LocalizedTextRetriever;

import java.util.Comparator;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class WidgetInformationComparator implements Comparator<WidgetInformation> {

	private LocalizedTextRetriever localizedTextRetriever;
	private Locale locale;

	public WidgetInformationComparator(LocalizedTextRetriever localizedTextRetriever, Locale locale) {
		this.localizedTextRetriever = localizedTextRetriever;
		this.locale = locale;
	}

	@Override
	public int compare(WidgetInformation first, WidgetInformation second) {
		// Keeps what follows the last dot, so com.x.ChartWidget gives ChartWidget; with no dot,
		// lastIndexOf returns -1, the start index becomes 0, and the whole type string is kept.
		String defaultFirstTypeName = first.getType().substring(first.getType().lastIndexOf('.') + 1);
		String defaultSecondTypeName = second.getType().substring(second.getType().lastIndexOf('.') + 1);

		// The name is looked up as a text key with an empty default, so a missing translation ends
		// up on the type-name fallback below.
		String firstName = this.localizedTextRetriever.getText(locale, first.getName(), "");
		String secondName = this.localizedTextRetriever.getText(locale, second.getName(), "");

		if (StringUtils.isEmpty(firstName)) {
			firstName = defaultFirstTypeName;
		}

		if (StringUtils.isEmpty(secondName)) {
			secondName = defaultSecondTypeName;
		}

		// String.compareTo is case-sensitive and ignores the locale, so uppercase letters sort
		// before lowercase ones.
		return firstName.compareTo(secondName);
	}

}
