package com.oblavel.codebeamer.text.rtf;

import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The RTF control words that map straight to a document attribute.
 */
class RTFAttributes {

	/**
	 * Looked up by control word. If a word were listed twice, attributesByKeyword would keep only
	 * the last entry.
	 */
	static final RTFAttribute[] attributes = {
		new BooleanAttribute(RTFAttribute.D_CHARACTER, StyleConstants.Bold, "b"),
		new BooleanAttribute(RTFAttribute.D_CHARACTER, StyleConstants.Italic, "i"),
		new BooleanAttribute(RTFAttribute.D_CHARACTER, StyleConstants.Underline, "ul"),
		new BooleanAttribute(RTFAttribute.D_CHARACTER, StyleConstants.StrikeThrough, "strike"),
		new BooleanAttribute(RTFAttribute.D_CHARACTER, StyleConstants.Subscript, "sub"),
		new BooleanAttribute(RTFAttribute.D_CHARACTER, StyleConstants.Superscript, "super"),
		new NumericAttribute(RTFAttribute.D_PARAGRAPH, StyleConstants.LeftIndent, "li"),
		new NumericAttribute(RTFAttribute.D_PARAGRAPH, StyleConstants.RightIndent, "ri"),
		new NumericAttribute(RTFAttribute.D_PARAGRAPH, StyleConstants.FirstLineIndent, "fi"),
		new NumericAttribute(RTFAttribute.D_PARAGRAPH, StyleConstants.SpaceAbove, "sb"),
		new NumericAttribute(RTFAttribute.D_PARAGRAPH, StyleConstants.SpaceBelow, "sa"),
		new IntegerAttribute(RTFAttribute.D_PARAGRAPH, Constants.ListLevel, "ilvl"),
	};

	/**
	 * The attributes by their control word.
	 */
	static Dictionary<String, RTFAttribute> attributesByKeyword() {
		// A new table per call; each RTFReader builds its own.
		Dictionary<String, RTFAttribute> result = new Hashtable<String, RTFAttribute>();
		for (RTFAttribute attribute : attributes) {
			result.put(attribute.rtfName(), attribute);
		}
		return result;
	}

	private abstract static class GenericAttribute implements RTFAttribute {
		private final int domain;
		private final Object swingName;
		private final String rtfName;

		GenericAttribute(int domain, Object swingName, String rtfName) {
			this.domain = domain;
			this.swingName = swingName;
			this.rtfName = rtfName;
		}

		public int domain() {
			return domain;
		}

		public Object swingName() {
			return swingName;
		}

		public String rtfName() {
			return rtfName;
		}
	}

	/** On/off control word: "\b" or "\b1" sets, "\b0" clears. */
	private static class BooleanAttribute extends GenericAttribute {
		BooleanAttribute(int domain, Object swingName, String rtfName) {
			super(domain, swingName, rtfName);
		}

		public boolean set(MutableAttributeSet target, int parameter) {
			// Any non-zero parameter sets it; RTFReader passes 1 for a word without a parameter.
			target.addAttribute(swingName(), Boolean.valueOf(parameter != 0));
			return true;
		}

		public boolean setDefault(MutableAttributeSet target) {
			target.addAttribute(swingName(), Boolean.FALSE);
			return true;
		}
	}

	/** Measure in twips, kept in points (twips / 20). */
	private static class NumericAttribute extends GenericAttribute {
		NumericAttribute(int domain, Object swingName, String rtfName) {
			super(domain, swingName, rtfName);
		}

		public boolean set(MutableAttributeSet target, int parameter) {
			// Twips to points: "\li720" gives 36.0 and "\fi-360" gives -18.0.
			target.addAttribute(swingName(), Float.valueOf(parameter / 20f));
			return true;
		}

		public boolean setDefault(MutableAttributeSet target) {
			target.addAttribute(swingName(), Float.valueOf(0f));
			return true;
		}
	}

	/** Whole number kept as it is; absent by default. */
	private static class IntegerAttribute extends GenericAttribute {
		IntegerAttribute(int domain, Object swingName, String rtfName) {
			super(domain, swingName, rtfName);
		}

		/**
		 * Kept as read, e.g. "\ilvl2" gives 2.
		 */
		public boolean set(MutableAttributeSet target, int parameter) {
			target.addAttribute(swingName(), Integer.valueOf(parameter));
			return true;
		}

		public boolean setDefault(MutableAttributeSet target) {
			// Removed rather than set to 0, so RTFGenerator writes an absent level as "\ilvl0".
			target.removeAttribute(swingName());
			return true;
		}
	}
}
