/*
 * Saves the welcome and login texts and their formats, as entered on an admin form. The save
 * happens only when a form is present, the request was not cancelled and the customWelcome license
 * feature is on. Then the four form fields are written into the Bundle resource bundle and stored
 * on behalf of the current user. Every path through doExecute forwards to success.
 */
package com.oblavel.codebeamer.servlet.admin;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.struts.AutowiringAction;
import com.oblavel.codebeamer.utils.Bundle;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class SetWelcomeTextAction extends AutowiringAction {

    private static final Logger log = Logger.getLogger(SetWelcomeTextAction.class);

    /**
     * Set through setLicenseCode; doExecute needs it whenever a form arrives and the request is
     * not cancelled.
     */
    private LicenseCode licenseCode;

    /**
     * {@inheritDoc}
     */
    @Override
    public ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {

        ActionForward forw = mapping.findForward("success");

        if (form != null && !isCancelled(request) && licenseCode.isEnabled("customWelcome")) {
            DynaActionForm frm = (DynaActionForm) form;

            String welcomeText = frm.getString("welcomeText");
            String welcomeTextFormat = frm.getString("welcomeTextFormat");
            String loginText = frm.getString("loginText");
            String loginTextFormat = frm.getString("loginTextFormat");
            
            // The bundle is looked up by the Bundle class name and cast to Bundle, so the
            // setString calls below change that instance before it is stored.
            Bundle bundle = (Bundle) ResourceBundle.getBundle(Bundle.class.getName());         
            bundle.setString("welcome.text", welcomeText);
            bundle.setString("welcome.format", welcomeTextFormat);
            bundle.setString("login.text", loginText);
            bundle.setString("login.format", loginTextFormat);
            
            try {
                bundle.store(ControllerUtils.getCurrentUser(request));
            } catch (ConfigurationException e) {
                log.warn("Could not store bundle!", e);
            }
        }
        return forw;
    }

    public void setLicenseCode(LicenseCode licenseCode) {
        this.licenseCode = licenseCode;
    }
}
