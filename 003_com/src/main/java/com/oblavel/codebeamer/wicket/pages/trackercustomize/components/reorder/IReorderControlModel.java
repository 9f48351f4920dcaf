package com.oblavel.codebeamer.wicket.pages.trackercustomize.components.reorder;

import java.io.Serializable;
import java.util.Set;

/**
 * Serializable because it is stored as a Wicket component model.
 */
public interface IReorderControlModel extends Serializable {

	public static enum Direction {
		UP,
		DOWN,
		LEFT,
		RIGHT,
		//special directions
		TOP,
		BOTTOM,
	}

	/**
	 * @return A collection of directions that are enabled in whichever directions the button can move its object
	 */
	Set<Direction> getEnabledDirections();
}
