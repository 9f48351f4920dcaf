package com.oblavel.codebeamer.wiki.plugins.base;

import java.beans.PropertyEditorSupport;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.PropertyEditorRegistrar;
import org.springframework.beans.PropertyEditorRegistry;
import org.springframework.beans.propertyeditors.CustomDateEditor;

import com.oblavel.codebeamer.utils.AnchoredPeriod;
import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractTimeIntervalDisplayOptionCommand.TimePeriodGrouping;

/**
 * Base of the command plugins showing a time period: the "period" parameter (e.g. "Last 30 days")
 * is bound as an AnchoredPeriod and the "grouping" parameter (daily, weekly, monthly, yearly; any case)
 * as a TimePeriodGrouping; dates (e.g. "fromDate", "toDate") are given as yyyy-MM-dd.
 */
public abstract class AbstractTimeIntervalCommandWikiPlugin<Command> extends AbstractCommandWikiPlugin<Command> {

	/**
	 * Registers the editors of the period and grouping parameters.
	 */
	public static class TimeIntervalPropertyEditorRegistrar implements PropertyEditorRegistrar {
		@Override
		public void registerCustomEditors(PropertyEditorRegistry registry) {
			registry.registerCustomEditor(AnchoredPeriod.class, new PropertyEditorSupport() {
				@Override
				public void setAsText(String text) {
					// Blank text binds null, so the period is left unset instead of being decoded.
					setValue(StringUtils.isBlank(text) ? null : AnchoredPeriod.decode(text.trim()));
				}
			});
			// The true allows empty text, which binds a null date. Each registration creates its
			// own format, since SimpleDateFormat instances are not thread-safe.
			registry.registerCustomEditor(Date.class, new CustomDateEditor(new SimpleDateFormat("yyyy-MM-dd"), true));
			registry.registerCustomEditor(TimePeriodGrouping.class, new PropertyEditorSupport() {
				@Override
				public void setAsText(String text) {
					// The text is upper-cased, so "weekly" and "Weekly" both bind WEEKLY. An
					// unknown name makes valueOf throw IllegalArgumentException, which the binder
					// reports as a type mismatch.
					setValue(StringUtils.isBlank(text) ? null : TimePeriodGrouping.valueOf(text.trim().toUpperCase()));
				}
			});
		}
	}

	/**
	 * Binding initializer with the time interval editors; subclasses add their own registrars.
	 */
	public static class TimeIntervalBindingInitializer extends DefaultWebBindingInitializer {
		public TimeIntervalBindingInitializer() {
			addPropertyEditorRegistrar(new TimeIntervalPropertyEditorRegistrar());
		}
	}

	public AbstractTimeIntervalCommandWikiPlugin() {
		// Every instance gets its own initializer, so registrars added to it do not reach other
		// plugins.
		setWebBindingInitializer(new TimeIntervalBindingInitializer());
	}
}
