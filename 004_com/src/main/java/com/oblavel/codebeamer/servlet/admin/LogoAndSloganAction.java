package com.oblavel.codebeamer.servlet.admin;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.utils.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Handle a form request for site's logo and slogan.
 *
 */
public class LogoAndSloganAction extends Action {

	static private final Logger	log	= Logger.getLogger(LogoAndSloganAction.class);

	/**
	 * Process the specified HTTP request, and create the corresponding HTTP
	 * response (or forward to another web component that will create it).
	 * Return an <code>ActionForward</code> instance describing where and how
	 * control should be forwarded, or <code>null</code> if the response has
	 * already been completed.
	 *
	 * @param mapping The ActionMapping used to select this instance
	 * @param form The ActionForm bean for this request (if any)
	 * @param request The HTTP request we are processing
	 * @param response The HTTP response we are creating
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		ActionForward forward = mapping.findForward("success");

		if ((form != null) && !isCancelled(request)) {
			ActionMessages errors = new ActionMessages();

			try {
				process((LogoAndSloganForm) form, errors);
			}
			catch (IOException ex) {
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
	 * Store the uploaded logo, the slogan and the display settings.
	 *
	 * @param form the bound form data.
	 * @param errors error messages, if any.
	 * @throws IOException if custom logo is not licensed or the logo cannot be written
	 */
	protected void process(LogoAndSloganForm form, ActionMessages errors) throws IOException {
		// An unlicensed custom logo is reported as an IOException, so execute shows it as an
		// error.io message on the input page.
		LicenseCode license = LicenseCodeImpl.getInstance();
		if (!license.isEnabled("customLogo")) {
			throw new IOException("Custom logo is not enabled in " + license.getType());
		}

		// The history and paging limits are applied before the logo is written, so they stay in
		// effect even if the file write fails.
		Config.setMaxHistoryItems(form.getRecentHistoryItems());
		Config.setItemsPerPage(form.getItemsPerPage());

		ServletContext context = getServlet().getServletContext();
		// The logo overwrites the file at the licensed logo.url path inside the web app, with a
		// default path when none is set.
		String logoFilePath = StringUtils.defaultIfEmpty(license.getString("logo.url"), "images/IL_Logo_120x40.jpg");
		String logoTargetFilename = context.getRealPath(logoFilePath);
		File logoTargetFile = new File(logoTargetFilename);

		Bundle bundle = (Bundle) ResourceBundle.getBundle(Bundle.class.getName());

		byte[] logoData = form.getLogoData();
		// With no upload, the existing logo file and the stored dimensions stay as they are.
		if (logoData != null) {
			FileOutputStream out = new FileOutputStream(logoTargetFile);
			try {
				out.write(logoData);
			}
			finally {
				out.close();
			}

			int width = form.getLogoWidth();
			int height = form.getLogoHeight();
			bundle.setString("logo.width", Integer.toString(width));
			bundle.setString("logo.height", Integer.toString(height));
		}

		String slogan = form.getSlogan();
		// The slogan is already trimmed and non-null because setSlogan uses trimToEmpty.
		bundle.setString(LogoAndSloganForm.SLOGAN_KEY, slogan.trim());

		bundle.store();
	}
}
