/*
 * A border that renders the chooseReferences tag file through a ChooseReferencesWrapper.
 */
package com.oblavel.codebeamer.wicket.components.jsp;

import com.oblavel.codebeamer.taglib.tagwrappers.bugs.ChooseReferencesWrapper;

/**
 * A wrapper for the chooseReferences.jsp (tagfile).
 */
public class ChooseReferences extends TagFileWrapperWithBodyBorder<ChooseReferencesWrapper> {

    public ChooseReferences(String id) {
        super(id);
        setTagFileWrapper(new ChooseReferencesWrapper());
        // The markup id must be output so that the wrapper's htmlId matches the id Wicket writes
        // on this component.
        setOutputMarkupId(true);
        getArguments().htmlId = getMarkupId();
    }

}
