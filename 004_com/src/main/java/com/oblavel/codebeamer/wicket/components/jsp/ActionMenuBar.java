/*
 * A border that renders the action menu bar tag file through an ActionMenuBarWrapper, with its
 * Wicket body placed inside.
 */
package com.oblavel.codebeamer.wicket.components.jsp;

import com.oblavel.codebeamer.taglib.tagwrappers.ui.ActionMenuBarWrapper;

/**
 * A wrapper for the actionMenuBar.jsp (tagfile).
 */
public class ActionMenuBar extends TagFileWrapperWithBodyBorder<ActionMenuBarWrapper> {

    public ActionMenuBar(String id) {
        super(id);
        setTagFileWrapper(new ActionMenuBarWrapper());
    }

}
