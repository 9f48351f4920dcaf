/*
 * Shows and saves the welcome and login texts with their format codes. A GET fills the Command
 * form bean from the application Bundle and shows the edit JSP. A POST copies the four values back
 * into the bundle and stores it, unless the request was cancelled or the customWelcome license
 * feature is off. Every POST ends in a redirect to the system admin page.
 */
package com.oblavel.codebeamer.servlet.admin;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.utils.Bundle;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class SetWelcomeTextController {

    private static final Logger log = Logger.getLogger(SetWelcomeTextController.class);

    /**
     * Form bean bound by Spring from request parameters; both formats start as "W", so a format
     * parameter that is not submitted leaves "W" in place.
     */
    public static class Command {

        private String welcomeText;
        private String welcomeTextFormat = "W";

        private String loginText;
        private String loginTextFormat = "W";


        public String getWelcomeText() {
            return welcomeText;
        }

        public void setWelcomeText(String welcomeText) {
            this.welcomeText = welcomeText;
        }

        public String getWelcomeTextFormat() {
            return welcomeTextFormat;
        }

        public void setWelcomeTextFormat(String welcomeTextFormat) {
            this.welcomeTextFormat = welcomeTextFormat;
        }

        public String getLoginText() {
            return loginText;
        }

        public void setLoginText(String loginText) {
            this.loginText = loginText;
        }

        public String getLoginTextFormat() {
            return loginTextFormat;
        }

        public void setLoginTextFormat(String loginTextFormat) {
            this.loginTextFormat = loginTextFormat;
        }

        /**
         * Overwrites all four fields, format defaults included, with the values stored under the
         * welcome.* and login.* keys.
         */
        public void loadFromBundle(Bundle bundle) {
            this.welcomeText = bundle.getString("welcome.text");
            this.welcomeTextFormat = bundle.getString("welcome.format");

            this.loginText = bundle.getString("login.text");
            this.loginTextFormat = bundle.getString("login.format");
        }

        /**
         * Writes the same four keys loadFromBundle reads, so a saved form is what the next GET
         * shows; nothing reaches storage until Bundle.store is called.
         */
        public void saveToBundle(Bundle bundle) {
            bundle.setString("welcome.text", this.welcomeText);
            bundle.setString("welcome.format", this.welcomeTextFormat);

            bundle.setString("login.text", this.loginText);
            bundle.setString("login.format", this.loginTextFormat);

        }
    }

    @Autowired
    private LicenseCode licenseCode;

    private Bundle getBundle() {
        // The cast requires the bundle found under the Bundle class name to be a Bundle instance,
        // otherwise a ClassCastException is thrown.
        Bundle bundle = (Bundle) ResourceBundle.getBundle(Bundle.class.getName());

        return bundle;
    }

    @RequestMapping(value = "/sysadmin/configWelcomeText.spr", method = RequestMethod.GET)
    public ModelAndView load(HttpServletRequest request, @ModelAttribute Command command) {
        Bundle bundle = getBundle();
        command.loadFromBundle(bundle);

        ModelAndView mv = new ModelAndView("/admin/setWelcomeText.jsp");

        return mv;
    }

    @RequestMapping(value = "/sysadmin/configWelcomeText.spr", method = RequestMethod.POST)
    public ModelAndView save(HttpServletRequest request, @ModelAttribute Command command) {

        // A _cancel parameter with any value, even empty, skips saving.
        boolean cancelled = request.getParameter("_cancel") != null;
        if (!cancelled && licenseCode.isEnabled("customWelcome")) {
            Bundle bundle = getBundle();
            command.saveToBundle(bundle);

            try {
                bundle.store();
            } catch (IOException e) {
                // A store failure does not stop the redirect; it is queued as a global error
                // message and logged.
                GlobalMessages.getInstance(request).error("errors.technical", e.getMessage());
                log.warn("Could not store bundle!", e);
            }
        }

        ModelAndView mv = new ModelAndView("redirect:/sysadmin.do");

        return mv;
    }

}
