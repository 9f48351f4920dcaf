/*
 * Struts label/value pair with an extra optional title, a null-tolerant copy constructor, and
 * ordering by label with case ignored.
 */
package com.oblavel.codebeamer.struts;

/**
 * LabelValueBean with optional title attribute.
 *
 */
public class LabelValueBean extends org.apache.struts.util.LabelValueBean {

	private String title;

	public LabelValueBean(String label, String value) {
		super(label, value);
	}

	public LabelValueBean(String label, String value, String title) {
		super(label, value);
		this.title = title;
	}

	/**
	 * A null source gives a bean whose label, value and title are all null.
	 */
	public LabelValueBean(LabelValueBean that) {
		super(that != null ? that.getLabel() : null, that != null ? that.getValue() : null);
		if (that != null) {
			this.title = that.getTitle();
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

    /**
	 * Compare objects of this class by label.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public int compareTo(Object o) {
		// Any argument that is not this LabelValueBean type fails the cast, and a null label on
		// this side throws NullPointerException.
		final String that = ((LabelValueBean) o).getLabel();
		return this.getLabel().compareToIgnoreCase(that);
	}

}
