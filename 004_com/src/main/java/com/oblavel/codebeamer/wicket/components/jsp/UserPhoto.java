package com.oblavel.codebeamer.wicket.components.jsp;

import com.oblavel.codebeamer.taglib.tagwrappers.ui.UserPhotoWrapper;

/**
 * A wrapper for the userPhoto.jsp (tag file).
 */
public class UserPhoto extends TagFileWrapperWithBodyBorder<UserPhotoWrapper> {

    /**
     * The tag file takes no Wicket body here; the border only carries the rendered photo markup.
     */
    public UserPhoto(String id) {
        super(id);
        setTagFileWrapper(new UserPhotoWrapper());
    }

}
