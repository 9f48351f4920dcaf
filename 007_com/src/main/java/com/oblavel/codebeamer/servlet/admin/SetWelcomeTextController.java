/*
 * A Spring MVC controller for the welcome and login texts that admins edit. Both texts are kept in
 * the application Bundle together with their formats and a "keep style" flag for the login text.
 * GET loads the stored values into the Command backing object and shows the JSP. POST writes the
 * Command back into the Bundle and stores it, unless the request carries "_cancel". Either way,
 * POST then redirects to the sysadmin page.
 */
package com.oblavel.codebeamer.servlet.admin;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.utils.Bundle;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class SetWelcomeTextController {
    private static final Logger log = Logger.getLogger(SetWelcomeTextController.class);

    /**
     * Form backing object. Both formats default to "W" until loadFromBundle replaces them.
     */
    public static class Command {
        private String welcomeText;
        private String welcomeTextFormat = "W";
        private String loginText;
        private String loginTextFormat = "W";
        private Boolean keepLoginTextStype = Boolean.FALSE;
        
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
      
        public Boolean getKeepLoginTextStype() {
			return keepLoginTextStype;
		}
		public void setKeepLoginTextStype(Boolean keepLoginTextStype) {
			this.keepLoginTextStype = keepLoginTextStype;
		}
		/**
		 * Reads all five keys. The keep-style flag comes from "login.keepStyle" when it parses as
		 * a boolean. If it does not, the flag falls back to whether "login.text" is overridden in
		 * the bundle. For example, "yes" gives true, while a missing or unparseable value uses the
		 * override check.
		 */
		public void loadFromBundle(Bundle bundle) {
            welcomeText = bundle.getString("welcome.text");
            welcomeTextFormat = bundle.getString("welcome.format");
            
            loginText = bundle.getString("login.text");
            loginTextFormat = bundle.getString("login.format");
            Boolean storedBoolValue = BooleanUtils.toBooleanObject(bundle.getString("login.keepStyle"));
            if (storedBoolValue != null) {
            	keepLoginTextStype = storedBoolValue;
            }
            else {
            	keepLoginTextStype = bundle.isOverridden("login.text");
            }
        }
        /**
         * A null keep-style flag is stored as "false", so the next load always finds a parseable
         * value.
         */
        public void saveToBundle(Bundle bundle) {
            bundle.setString("welcome.text", welcomeText);
            bundle.setString("welcome.format", welcomeTextFormat);
            
            bundle.setString("login.text", loginText);
            bundle.setString("login.format", loginTextFormat);
            bundle.setString("login.keepStyle", keepLoginTextStype == null ? Boolean.FALSE.toString() : keepLoginTextStype.toString());
        }
        
        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this);
        }
    }

    private Bundle getBundle() {
        // The bundle is looked up by the Bundle class name and cast to Bundle. The save path
        // relies on Bundle's setString and store methods.
        Bundle bundle = (Bundle)ResourceBundle.getBundle(Bundle.class.getName());
        return bundle;
    }
    
    @RequestMapping(value = "/sysadmin/configWelcomeText.spr", method = RequestMethod.GET)
    public ModelAndView load(HttpServletRequest request, @ModelAttribute Command command) {
        Bundle bundle = getBundle();
        command.loadFromBundle(bundle);

        return new ModelAndView("/sysadmin/setWelcomeText.jsp");
    }

    @RequestMapping(value = "/sysadmin/configWelcomeText.spr", method = RequestMethod.POST)
    public ModelAndView save(HttpServletRequest request, @ModelAttribute Command command) {
        // The presence of "_cancel" alone skips saving, whatever the parameter's value.
        boolean cancelled = request.getParameter("_cancel") != null;
        if (!cancelled) {
            try {
                Bundle bundle = getBundle();
                command.saveToBundle(bundle);
                // store records the current user as the one who made the change. A
                // ConfigurationException is reported as a global error message and logged rather
                // than thrown.
                bundle.store(ControllerUtils.getCurrentUser(request));
            } catch (ConfigurationException e) {
                GlobalMessages.getInstance(request).error("errors.technical", GlobalMessages.getMessage(e, false));
                log.warn("Could not store bundle!", e);
            }
        }
        return new ModelAndView("redirect:/sysadmin.do");
    }
}
