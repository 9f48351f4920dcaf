/*
 * Image button that cycles through a list of States, each pairing an image with a title, one step
 * per click. An Ajax onclick behavior moves the index forward, wrapping to the start. It
 * re-renders the button and then calls the onStateChange hook. Each render applies the current
 * state's image and title, and hides the button when there are no states.
 */
package com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.components;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.apache.wicket.ResourceReference;
import org.apache.wicket.ajax.AjaxEventBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.IAjaxCallDecorator;
import org.apache.wicket.behavior.SimpleAttributeModifier;
import org.apache.wicket.markup.html.form.ImageButton;

/**
 * Implementation of a button with image, a title text and a sequence of state associated with these.
 * the button has an AjaxListener to the onclick HTML event and internally iterates the list
 * and displays the image and the title attribute
 *
 */
public class AjaxTogglingImageButton extends ImageButton {
	private static final Logger logger = Logger.getLogger(AjaxTogglingImageButton.class);

	/**
	 * toString reflects all fields so that states appear readably in the debug logs.
	 */
	public static class State implements Serializable {
		protected ResourceReference resourceReference;
		protected String title;

		public State(ResourceReference ref, String title) {
			resourceReference = ref;
			this.title = title;
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}
	}

	/**
	 * Index into states. It can fall out of range if setStates supplies a shorter list;
	 * getCurrentState resets it then.
	 */
	private int currentState = 0;
	private List<State> states = new ArrayList<State>();

	private AjaxEventBehavior ajaxCallback = new AjaxEventBehavior("onclick") {

		@Override
		protected IAjaxCallDecorator getAjaxCallDecorator() {
			return AjaxTogglingImageButton.this.getAjaxCallDecorator();
		}

		@Override
		protected CharSequence getCallbackScript(boolean onlyTargetActivePage) {
			// Appending return false after the Ajax call stops the browser's default click action,
			// so the image button does not also do a normal form submit.
			String script = super.getCallbackScript(onlyTargetActivePage).toString();
			script += ";return false;";
			return script;
		}

		@Override
		protected void onEvent(AjaxRequestTarget target) {
			changeState(target);

		}
	};

	public AjaxTogglingImageButton(String id) {
		super(id);
		add(ajaxCallback);
	}

	protected void changeState(AjaxRequestTarget target) {
		// With 3 states, index 2 moves to 3, which is not below the size, so it wraps to 0.
		currentState++;
		if (currentState >= states.size()) {
			currentState = 0;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("State changed to:" + getCurrentState());
		}
		// The button re-renders itself so that the new image and title reach the browser.
		target.addComponent(this);

		onStateChange(target);
	}

	protected void onStateChange(AjaxRequestTarget target) {

	}

	/**
	 * Resets an out-of-range index to 0 as a side effect; returns null only when the list is
	 * empty.
	 */
	public State getCurrentState() {
		State state = null;
		if (currentState >= states.size()) {
			currentState = 0;
		}
		if (currentState < states.size()) {
			state = states.get(currentState);
		}
		return state;
	}

	/**
	 * No decorator by default; subclasses may override it, and the Ajax behavior above uses the
	 * result.
	 */
	protected IAjaxCallDecorator getAjaxCallDecorator() {
		return null;
	}

	@Override
	protected void onBeforeRender() {

		State state = getCurrentState();

		if (logger.isDebugEnabled()) {
			logger.debug("Rendering with state:" + state);
		}

		if (state == null) {
			setVisible(false);
		} else {
			setImageResourceReference(state.resourceReference);

			String title = state.title == null ? "" : state.title;
			// The modifier is temporary because a new one is added on every render; otherwise
			// title modifiers would pile up.
			SimpleAttributeModifier mod = new SimpleAttributeModifier("title", title) {

				@Override
				public boolean isTemporary() {
					return true;
				}
			};
			add(mod);
		}

		super.onBeforeRender();
	}

	public List<State> getStates() {
		return states;
	}

	public void setStates(List<State> states) {
		this.states = states;
	}
}
