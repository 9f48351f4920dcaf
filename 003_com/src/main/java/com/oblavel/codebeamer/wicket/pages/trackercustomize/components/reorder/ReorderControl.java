package com.oblavel.codebeamer.wicket.pages.trackercustomize.components.reorder;

import com.oblavel.codebeamer.wicket.components.AddCSSClassBehavior;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.reorder.IReorderControlModel.Direction;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxFallbackLink;
import org.apache.wicket.ajax.markup.html.form.AjaxSubmitLink;
import org.apache.wicket.markup.html.CSSPackageResource;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.AbstractLink;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

/**
 * This component provides four (or six) buttons for moving around its contained object.<br />
 * The buttons are in four or six directions and by default perform no action - only enable or
 * disable themselves as per the model specifies.<br>
 * Override {@link #onMove(com.oblavel.codebeamer.wicket.pages.trackercustomize.components.reorder.IReorderControlModel.Direction,
 * org.apache.wicket.ajax.AjaxRequestTarget)} to take action when a button is pressed.<br>
 * The panel uses an AjaxFallbackLink, or an AjaxSubmitLink submitting the specified form if one is set.
 * <pre>
 * new ReorderControl("reorder", someModel) {
 *      protected void onMove(Direction dir, AjaxRequestTarget target) {
 *          Logger.getLogger().info("Moved with " + dir);
 *      }
 * });
 * </pre>
 */
public class ReorderControl extends Panel {
	/**
	 * Control how the panel displays the directions
	 */
	public static enum STYLE {
		/** Display links for moving up, down, left, right */
		FOUR_DIRECTIONS,
		/** Display links for moving up, down, top, bottom */
		LIST_STYLE
	}

	protected AbstractLink up, down, left, right, top, bottom;

	private Form submitForm;
	private STYLE directionsStyle = STYLE.FOUR_DIRECTIONS;

    /**
     * Adds the disabledDirectionButton CSS class while its direction is not enabled, so a disabled
     * button is also styled as disabled.
     */
    class Disabler extends AddCSSClassBehavior {
        private Direction dir;

        public Disabler(Direction dir) {
            super("disabledDirectionButton");
            this.dir = dir;
        }

        protected boolean isDirectionEnabled() {
            return getModel().getEnabledDirections().contains(dir);
        }

        /**
         * Inverted on purpose: the behavior is active, adding the CSS class, exactly when the
         * direction is disabled.
         */
        public boolean isEnabled(Component component) {
            final boolean enabled = isDirectionEnabled();
            return !enabled;
        }
    }

    class DirectionButton extends AjaxFallbackLink<String> {
        private Direction dir;

        private Disabler disabler;

        public DirectionButton(String id, Direction dir) {
            super(id);
            this.dir = dir;
            add(disabler = new Disabler(dir));
        }

        @Override
        public void onClick(AjaxRequestTarget target) {
            onMove(dir, target);
        }

        @Override
        public boolean isEnabled() {
            // Enablement follows the model on every check, so buttons switch on and off as the
            // selection moves without being rebuilt.
            return disabler.isDirectionEnabled();
        }
    }

    class DirectionButtonWithForm extends AjaxSubmitLink {
        private Direction dir;
        private Disabler disabler;


        public DirectionButtonWithForm(String id, Direction dir, Form form) {
            super(id, form);
            this.dir = dir;
            add(disabler = new Disabler(dir));
        }

        @Override
        protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
            onMove(dir, target);
        }

        @Override
        public boolean isEnabled() {
            // Same model-driven enablement as the plain link, keeping both button kinds
            // consistent.
            return disabler.isDirectionEnabled();
        }
    }

	private IReorderControlModel getModel() {
		// The default model object must implement IReorderControlModel, or this cast fails.
		return (IReorderControlModel) getDefaultModelObject();
	}

	/**
	 * Constructs a new control panel.
	 *
	 * Override {@link #onMove(com.oblavel.codebeamer.wicket.pages.trackercustomize.components.reorder.IReorderControlModel.Direction, org.apache.wicket.ajax.AjaxRequestTarget)}
	 * to handle button click events.
	 *
	 * @param id the panel id
	 * @param model model which provides for which buttons can be enabled
	 * @see IReorderControlModel
	 */
	public ReorderControl(String id, IModel<? extends IReorderControlModel> model) {
		this(id, model, null);
	}

	/**
	 * Constructs a new control panel which will submit a form when a button is clicked.
	 *
	 * If a form is specified, the buttons submit the specified form and then call
	 * {@link #onMove(com.oblavel.codebeamer.wicket.pages.trackercustomize.components.reorder.IReorderControlModel.Direction, org.apache.wicket.ajax.AjaxRequestTarget)}.
	 *
	 * @param id the panel id
	 * @param model model which provides for which buttons can be enabled
	 * @param form the form to submit when a button is clicked
	 * @see IReorderControlModel
	 */
	public ReorderControl(String id, IModel<? extends IReorderControlModel> model, Form form) {
		super(id, model);

		// Must be set before the buttons are created, since createDirectionButton reads it to pick
		// the link type.
		this.submitForm = form;

		//four directions
		add(up = createDirectionButton("up", Direction.UP));
		add(down = createDirectionButton("down", Direction.DOWN));
		add(left = createDirectionButton("left", Direction.LEFT));
		add(right = createDirectionButton("right", Direction.RIGHT));
		//two more directions
		add(top = createDirectionButton("top", Direction.TOP));
		add(bottom = createDirectionButton("bottom", Direction.BOTTOM));

		// Needed so Ajax handlers can add this panel to the request target to repaint it.
		setOutputMarkupId(true);

		add(CSSPackageResource.getHeaderContribution(ReorderControl.class, "ReorderControl.css"));
	}

    private AbstractLink createDirectionButton(String id, Direction dir) {
        // With a form, each click submits it first so edited values are kept before onMove runs.
        if (submitForm != null) {
            return new DirectionButtonWithForm(id, dir, submitForm);
        } else {
            return new DirectionButton(id, dir);
        }
    }

	protected void onBeforeRender() {
		// Visibility is applied on every render from directionsStyle, so setDirectionsStyle takes
		// effect on the next render.
		switch (directionsStyle) {
		case FOUR_DIRECTIONS:
			//four directions
			up.setVisible(true);
			down.setVisible(true);
			left.setVisible(true);
			right.setVisible(true);
			//special directions
			top.setVisible(false);
			bottom.setVisible(false);
			break;
		case LIST_STYLE:
			//four directions
			up.setVisible(true);
			down.setVisible(true);
			left.setVisible(false);
			right.setVisible(false);
			//special directions
			top.setVisible(true);
			bottom.setVisible(true);
			// Temporary so the class is dropped after this render and not added again on each
			// render.
			add(new AddCSSClassBehavior("listStyle").setTemporary(true));
			break;
		}
		// Must come after the visibility changes so children render with the chosen set.
		super.onBeforeRender();
	}

	public STYLE getDirectionsStyle() {
		return directionsStyle;
	}

	/**
	 * Change how the panel will display the directions
	 * @param directionsStyle
	 */
	public void setDirectionsStyle(STYLE directionsStyle) {
		this.directionsStyle = directionsStyle;
	}

	/**
	 * Override to do something when a button is pressed.
	 * @param dir the direction of the button that was pressed
	 * @param target the target for the event
	 */
	protected void onMove(Direction dir, AjaxRequestTarget target) {
	}

	public Form getSubmitForm() {
		return submitForm;
	}
}
