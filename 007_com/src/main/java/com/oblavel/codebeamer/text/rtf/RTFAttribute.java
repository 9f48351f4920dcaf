package com.oblavel.codebeamer.text.rtf;

import javax.swing.text.MutableAttributeSet;

/**
 * An RTF control word that maps to one attribute of a Swing document.
 */
interface RTFAttribute {

	/**
	 * The domain picks the set that receives the value: the run's character attributes or the
	 * paragraph attributes.
	 */
	int D_CHARACTER = 0;
	int D_PARAGRAPH = 1;

	/** {@link #D_CHARACTER} or {@link #D_PARAGRAPH}. */
	int domain();

	/** The RTF control word. */
	String rtfName();

	/** The attribute key in the Swing document. */
	Object swingName();

	/** Sets the attribute from the control word's parameter. */
	boolean set(MutableAttributeSet target, int parameter);

	/** Puts the attribute back to its default. */
	boolean setDefault(MutableAttributeSet target);
}
