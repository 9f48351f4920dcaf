package com.oblavel.codebeamer.wicket.components.reorder;

import com.oblavel.codebeamer.wicket.components.AddCSSClassBehavior;
import com.oblavel.codebeamer.wicket.components.reorder.IReorderControlModel.Direction;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxFallbackLink;
import org.apache.wicket.ajax.markup.html.form.AjaxSubmitLink;
import org.apache.wicket.behavior.IBehavior;
import org.apache.wicket.markup.html.CSSPackageResource;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.AbstractLink;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

/**
 * Control for the reordering of objects where a list of possible directions enabled/disabled by the content of the model of type {@link IReorderControlModel}.
 * The buttons are always created, but disabled if not in the list of enabled directions.
 */
@SuppressWarnings("serial")
public class ReorderControl extends Panel {
    protected AbstractLink up;
    protected AbstractLink down;
    protected AbstractLink left;
    protected AbstractLink right;
    protected AbstractLink top;
    protected AbstractLink bottom;

    private Form submitForm;

    public static enum STYLE {
        /** Place the links acc. to the NSEW directions (four directions). */
        FOUR_DIRECTIONS,        // UP, DOWN, LEFT, RIGHT

        /** Place the links in a vertical arrangement (for movements inside a list with up/down directions). */
        LIST_STYLE;             // UP, DOWN, TOP, BOTTOM
    };

    private STYLE directionsStyle = STYLE.FOUR_DIRECTIONS;

    /**
     * Adds the disabledDirectionButton CSS class exactly when the direction is not enabled; the
     * behavior is active on the inverse of the direction state.
     */
    class Disabler extends AddCSSClassBehavior {
        private Direction dir;

        public Disabler(Direction dir) {
            super("disabledDirectionButton");
            this.dir = dir;
        }

        protected boolean isDirectionEnabled() {
            // The model is read at each check, so the button state follows the current list rather
            // than a cached state.
            return ReorderControl.this.getModel().getEnabledDirections().contains(dir);
        }

        @Override
        public boolean isEnabled(Component component) {
            boolean enabled = isDirectionEnabled();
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

        /**
         * The link is disabled for disallowed directions, so Wicket rejects clicks on them in
         * addition to the CSS styling.
         */
        @Override
        public boolean isEnabled() {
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

        /**
         * @see org.apache.wicket.ajax.markup.html.form.AjaxSubmitLink#onSubmit(org.apache.wicket.ajax.AjaxRequestTarget,
         *      org.apache.wicket.markup.html.form.Form)
         */
        @Override
        protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
            onMove(dir, target);
        }

        @Override
        public boolean isEnabled() {
            return disabler.isDirectionEnabled();
        }
    }

    private IReorderControlModel getModel() {
        return (IReorderControlModel) getDefaultModelObject();
    }

    public ReorderControl(String id, IModel<? extends IReorderControlModel> model) {
        this(id, model, null);
    }

    /**
     * Constructor.
     * @param id
     * @param model
     *            Any {@link IModel} containing an object implementing the {@link IReorderControlModel} interface.
     * @param form
     *            If not null, then the move buttons are Ajax submit links and this form is submitted.<br> If null,
     *            then plain Ajax links are used.
     */
    public ReorderControl(String id, IModel<? extends IReorderControlModel> model, Form form) {
        super(id, model);
        this.submitForm = form;

        // All six buttons are always created, because the markup has to contain every id;
        // onBeforeRender only toggles their visibility.
        add(up = createDirectionButton("up", Direction.UP));
        add(down = createDirectionButton("down", Direction.DOWN));

        add(left = createDirectionButton("left", Direction.LEFT));
        add(right = createDirectionButton("right", Direction.RIGHT));

        add(top = createDirectionButton("top", Direction.TOP));
        add(bottom = createDirectionButton("bottom", Direction.BOTTOM));

        setOutputMarkupId(true);
        add(CSSPackageResource.getHeaderContribution(ReorderControl.class, "ReorderControl.css"));
    }

    /**
     * The form has to be assigned before this is called, which is why the constructor sets
     * submitForm first.
     */
    private AbstractLink createDirectionButton(String id, Direction dir) {
        if (submitForm != null) {
            return new DirectionButtonWithForm(id, dir, submitForm);
        }
        return new DirectionButton(id, dir);
    }

    @Override
    protected void onBeforeRender() {
        switch (directionsStyle) {
            case FOUR_DIRECTIONS:
                up.setVisible(true);
                down.setVisible(true);
                left.setVisible(true);
                right.setVisible(true);
                top.setVisible(false);
                bottom.setVisible(false);
                break;
            case LIST_STYLE:
                up.setVisible(true);
                down.setVisible(true);
                left.setVisible(false);
                right.setVisible(false);
                top.setVisible(true);
                bottom.setVisible(true);
                // The class is added as temporary, so it is dropped after each render and does not
                // pile up across renders.
                add(new AddCSSClassBehavior("listStyle").setTemporary(true));
                break;
        }

        super.onBeforeRender();
    }

    public STYLE getDirectionsStyle() {
        return directionsStyle;
    }

    /**
     * The direction icons can be displayed in "list_style mode".
     * @param style
     */
    public void setDirectionsStyle(STYLE style) {
        this.directionsStyle = style;
    }

    /**
     * Called when a direction button is clicked.
     * Default implementation does nothing.
     */
    protected void onMove(Direction dir, AjaxRequestTarget target) {
    }

    /**
     * The Form to be submitted when the user clicks on a direction button, or NULL if
     * {@link #onMove(com.oblavel.codebeamer.wicket.components.reorder.IReorderControlModel.Direction, org.apache.wicket.ajax.AjaxRequestTarget)}
     * is overridden to perform an action.
     *
     * @return The submit form {@link Form} or null
     */
    public Form getSubmitForm() {
        return submitForm;
    }
}
