/*
 * Form for the inbox polling period. reset shows the configured period divided by 60, and validate
 * multiplies the entered value by 60 and stores and saves it with the current user. It then sets
 * up background inbox processing again, starting it at once only when startNow is checked.
 */
package com.oblavel.codebeamer.servlet.admin;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.servlet.Startup;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.validator.DynaValidatorForm;

public class ConfigSysadminPeriodicalInboxForm extends DynaValidatorForm {
	private static final Logger log = Logger.getLogger(ConfigSysadminPeriodicalInboxForm.class);


	@Override
	public void reset(ActionMapping mapping, HttpServletRequest req) {
		super.reset(mapping, req);
    	// Integer division: a stored period of 300 shows as 5, while 90 shows as 1 and is saved
    	// back as 60.
    	long period = Config.getInboxProcessingPeriod() / 60;
    	set("period", Long.toString(period));
	}

	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest req) {

        ActionErrors errors = super.validate(mapping, req);

        if ( errors == null ) {
            errors = new ActionErrors();
        }

        if ( ! errors.isEmpty() ) {
            return errors;
        }

        // no validation done yet

    	long period = Long.parseLong((String)get("period")) * 60;
    	Config.setInboxProcessingPeriod(period);

    	try {
    		Config.save(ControllerUtils.getCurrentUser(req));
            Boolean startNow = (Boolean) get( "startNow" );
            // An unchecked or absent startNow checkbox counts as false.
            boolean start_now = ( startNow != null ) && startNow.booleanValue();
    		Startup.setupBackgroundInboxProcessing(getServlet().getServletContext(), start_now);
    		
    		// The false argument makes Struts show this text literally instead of looking it up as
    		// a resource key.
    		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("Inboxes are being polled now...", false));
    	} catch (Exception e) {
             log.error( "Exception", e);
    		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.io.error", e.getMessage()));
    	}

        return errors;
	}

}
