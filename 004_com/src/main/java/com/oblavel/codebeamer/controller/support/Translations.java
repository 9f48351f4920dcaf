package com.oblavel.codebeamer.controller.support;

import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

/**
 * Translations to templates
 */
public class Translations {
	/**
	 * Returns null for a null unit and the plain name when no resolver is given.
	 */
	public static String translateUnit(NamedDto unit, SimpleMessageResolver simpleMessageResolver) {
		if (unit == null) {
			return null;
		}
		String name = unit.getName();

		if (simpleMessageResolver == null) {
			return name;
		}

		// The key is "timeunit." plus the lower-cased name; the untranslated name is the fallback
		// when no message exists.
		String translatedName = simpleMessageResolver.getMessage("timeunit." + name.toLowerCase(), null, name);
		return translatedName;
	}

	/**
	 * Unlike the other methods, a null anchor is not handled.
	 */
	public static String translateAnchor (TrackerItemEscalationRuleDto.Anchor object, SimpleMessageResolver simpleMessageResolver) {
		String anchorName = object.toString();

		if (simpleMessageResolver == null) {
			return anchorName;
		}

		// The key is the anchor's toString appended to "tracker.escalation.anchor."; that same
		// text is the fallback.
		String translatedName = simpleMessageResolver.getMessage("tracker.escalation.anchor." + anchorName, null, anchorName);
		return translatedName;
	}

	/**
	 * Converts the {@code fieldLabel} to translated.
	 * First, converts to key to {@code tracker.field.key.label} then call
	 * {@code getMessage(key, null, default)} where the default
	 * is the label without line breaks. If cannot find any translation than it gives back the default value.
	 *
	 * @param field  the field to get label for
	 * @param simpleMessageResolver the {@link SimpleMessageResolver} to translate key
	 *
	 * @return the translated field label
	 */
	public static String translateFieldLabel(TrackerLayoutLabelDto field,
		SimpleMessageResolver simpleMessageResolver) {
		if (field == null) {
			return null;
		}

		return translateFieldLabel(field.getLabel(), simpleMessageResolver, field.getLabelWithoutBR());
	}

	/**
	 * Converts the {@code fieldLabel} to translated.
	 * First, converts to key to {@code tracker.field.[label].label} then call
	 * {@code getMessage(key, null, default)}.
	 *
	 * @param fieldLabel the label to translate
	 * @param simpleMessageResolver the {@link SimpleMessageResolver} to translate key
	 * @param defaultValue the value used when there is no translation
	 *
	 * @return the translated field label
	 */
	public static String translateFieldLabel(String fieldLabel,
		SimpleMessageResolver simpleMessageResolver, String defaultValue) {
		if (fieldLabel == null) {
			return null;
		}

		// Without a resolver the default value is returned, not the field label itself.
		if (simpleMessageResolver == null) {
			return defaultValue;
		}

		String translated = simpleMessageResolver.getMessage("tracker.field." + fieldLabel + ".label", null,
				defaultValue);

		return translated;
	}

	/**
	 * Converts the {@code fieldLabel} to translated.
	 * First, converts to key to {@code tracker.field.[fieldLabel].label} then call
	 * {@code getMessage(key, null, fieldLabel)}.
	 *
	 * @param fieldLabel the label to translate
	 * @param simpleMessageResolver the {@link SimpleMessageResolver} to translate key
	 *
	 * @return the translated field label
	 */
	public static String translateFieldLabel(String fieldLabel, SimpleMessageResolver simpleMessageResolver) {
		return translateFieldLabel(fieldLabel, simpleMessageResolver, fieldLabel);
	}

	/**
	 * Converts the {@code name} of a choice {@link NamedDto} to translated.
	 * First, converts to key to {@code tracker.choice.[name].label} then call
	 * {@code getMessage(key, null, name)}.
	 *
	 * @param choice  the choice to get label for
	 * @param simpleMessageResolver the {@link SimpleMessageResolver} to translate key
	 *
	 * @return the translated choice label
	 */
	public static String translateChoiceLabel(NamedDto choice, SimpleMessageResolver simpleMessageResolver) {
		if (choice == null) {
			return null;
		}
		String defaultValue = choice.getName();

		if (simpleMessageResolver == null) {
			return choice.getName();
		}

		// Same key pattern as the field labels, under "tracker.choice."; the choice name is the
		// fallback.
		String key = String.format("tracker.choice.%s.label", choice.getName());

		return simpleMessageResolver.getMessage(key, null, defaultValue);
	}
}
