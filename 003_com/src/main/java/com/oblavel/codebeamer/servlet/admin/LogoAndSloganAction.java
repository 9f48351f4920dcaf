/*
 * Stores a custom logo image and slogan. execute takes the "success" forward, or returns to the
 * input page with errors when a present, non-cancelled form fails processing. process first checks
 * the license for the "customLogo" feature. It then writes uploaded image bytes over the logo file
 * inside the web application, records the logo size and slogan in the Bundle, and stores the
 * Bundle.
 */
package com.oblavel.codebeamer.servlet.admin;

import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.utils.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class LogoAndSloganAction extends Action {

    private static final Logger log = Logger.getLogger(LogoAndSloganAction.class);

    /**
     * IL_Logo_120x40.gif
     */
    protected static final String logoFilePath = "images/IL_Logo_120x40.gif";

    /**
     * {@inheritDoc}
     */
	@Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

    	ActionForward forward = mapping.findForward("success");

    	// A null form or a cancel skips processing and goes straight to "success".
    	if (form != null && !isCancelled(request)) {

        	ActionMessages errors = new ActionMessages();

            try {
                process((LogoAndSloganForm)form, errors);
            }
            catch(IOException ex) {
                log.error("Error", ex);
                errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("error.io", ex.getMessage()));
            }

            if (!errors.isEmpty()) {
                saveErrors(request, errors);
                forward = mapping.getInputForward();
            }
    	}

    	log.debug("Forward - name: " + forward.getName() + " path: <" + forward.getPath() + ">");

    	return forward;
    }

    /**
     * Saves the uploaded logo file and the slogan.
     *
     * @param form    the form
     * @param errors  error messages
     *
     * @exception IOException on I/O errors
     */
    protected void process(LogoAndSloganForm form, ActionMessages errors) throws IOException {

        // Checked before any write, so an unlicensed installation changes neither the file nor the
        // bundle.
        if (!LicenseCodeImpl.getInstance().isEnabled("customLogo")) {
            throw new IOException("Custom logo is not enabled in " + LicenseCodeImpl.getInstance().getType());
        }

        ServletContext context = getServlet().getServletContext();
        String logoTargetFilename = context.getRealPath(logoFilePath);
        File logoTargetFile = new File(logoTargetFilename);

        // The cast requires the resource bundle lookup to yield the application's Bundle class.
        Bundle bundle = (Bundle)ResourceBundle.getBundle(Bundle.class.getName());

        byte[] logoData = form.getLogoData();

        // Null when no new file was uploaded; the existing logo and its recorded size are then
        // left alone and only the slogan changes.
        if (logoData != null) {
            FileOutputStream out = new FileOutputStream(logoTargetFile);

            try {
                out.write(logoData);
            } finally {
            	// Closed in finally, so the file handle is released even if the write fails.
            	out.close();
            }

            // Sizes were measured during form validation, e.g. a 120x40 image stores "120" and
            // "40".
            int width = form.getLogoWidth();
            int height = form.getLogoHeight();

            bundle.setString("logo.width", Integer.toString(width));
            bundle.setString("logo.height", Integer.toString(height));
        }

        String slogan = form.getSlogan();
        // The form's setter already maps null to "", so trim never sees null here; an empty slogan
        // is stored as an empty string.
        bundle.setString(LogoAndSloganForm.SLOGAN_KEY, slogan.trim());

        // Runs last, so an exception thrown by an earlier step leaves the stored bundle untouched.
        bundle.store();
    }
}
