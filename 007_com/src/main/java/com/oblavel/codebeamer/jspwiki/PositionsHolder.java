package com.oblavel.codebeamer.jspwiki;

import com.calsanix.jspwiki.WikiContext;

/**
 * Holds, per wiki context, where the input of the current parser starts within the whole markup,
 * so that a parser of a part of the markup can tell positions in the whole.
 */
public class PositionsHolder {

	private static final String KEY = "CB.positionsHolder";

	/**
	 * Only read here; nothing in this class changes it from 0.
	 */
	private int relativePosition = 0;

	/**
	 * @return the holder of the context, created (at position 0) on first call
	 */
	public static PositionsHolder get(WikiContext context) {
		// One holder per context, shared through the context variable by every parser of that
		// context.
		PositionsHolder holder = (PositionsHolder) context.getVariable(KEY);
		if (holder == null) {
			holder = new PositionsHolder();
			context.setVariable(KEY, holder);
		}
		return holder;
	}

	/**
	 * @return where the current parser's input starts in the whole markup
	 */
	public int getRelativePosition() {
		return relativePosition;
	}
}
