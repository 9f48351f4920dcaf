package com.oblavel.codebeamer.ui.view.table.renderer;

import com.oblavel.codebeamer.persistence.dto.UserDto;

/**
 * A set of common rendering method for UI.
 */
public interface UserDtoFieldRenderers {
    /**
     * Renders an image which contains the initials of the {@link UserDto}.
     * The background color of the initials is specific to the user.
     * 
     * @param user The {@link UserDto} whose initials should be rendered.
     * @param cssClass An optional CSS class to use.
     * @return The rendered image fragment.
     */
    String renderUserNameInitials(UserDto user, String cssClass);
}
