/*
 * Data bean for a user card: public fields carry a UserDto and several display flags, and
 * getJSPWrapper names the JSP page paired with the bean.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class VcardWrapper extends TagFileWrapperBean implements TagFileWrapper {

    public UserDto user;

    /**
     * The hide and show flags in this bean are Strings rather than Booleans.
     */
    public String hideCompany;

    public String hideEmail;

    public String outlookStyle;

    public String showPhone;

    public String showAddress;

    @Override
    public String getJSPWrapper() {
        return "/gen/tagwrappers/ui/vcard_wrapper.jsp";
    }
}
