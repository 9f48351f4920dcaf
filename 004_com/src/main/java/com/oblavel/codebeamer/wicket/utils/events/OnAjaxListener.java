/*
 * Adapts the event callback to Wicket Ajax: event() fetches the AjaxRequestTarget of the current
 * request, adds the components passed at construction so they are re-rendered, then hands over to
 * the subclass's ajaxEvent. Events fired outside an Ajax request do nothing.
 */
package com.oblavel.codebeamer.wicket.utils.events;

import java.util.EventObject;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;

public abstract class OnAjaxListener<T extends EventObject> implements Listener<T> {

    private Component[] ajaxUpdatingComponents;

    public OnAjaxListener() {
    }

    public OnAjaxListener(final Component... components) {
        this.ajaxUpdatingComponents = components;
    }

    /**
     * Builds a listener that only repaints the given components; eventType just fixes T.
     */
    public static <T extends EventObject> Listener<T> updateComponents(Class<T> eventType, final Component... components) {
        return new OnAjaxListener<T>(components) {
            @Override
            protected void ajaxEvent(T event, AjaxRequestTarget target) {
            }

        };
    }

    protected void addComponents(AjaxRequestTarget target, Component... components) {
        // Null comes from the no-argument constructor, which leaves the component array unset.
        if (components != null) {
            for (Component comp : components) {
                target.addComponent(comp);
            }
        }
    }

    @Override
    public void event(T event) {
        final AjaxRequestTarget target = AjaxRequestTarget.get();

        if (target != null) {
            addComponents(target, ajaxUpdatingComponents);
            ajaxEvent(event, target);
        }
    }

    /**
     * This method is called from an ajax context.
     */
    protected abstract void ajaxEvent(T event, AjaxRequestTarget target);

}
