package com.oblavel.codebeamer.text.excel.jett;

/**
 * It is a {@link ScriptTag} which behaves 
 * like a Velocity template
 */
public class VelocityTag extends ScriptTag {

	/**
	 * Only fixes the evaluator name; template stays true, so the template path is used.
	 */
	public VelocityTag() {
		setType("velocity");
	}
	
	@Override
	public String getName() {
		return "velocity";
	}

}
