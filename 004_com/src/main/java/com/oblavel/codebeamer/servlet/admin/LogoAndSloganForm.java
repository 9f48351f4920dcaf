package com.oblavel.codebeamer.servlet.admin;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.struts.UploadFileForm;
import com.oblavel.codebeamer.utils.Bundle;

import java.io.File;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.swing.ImageIcon;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * The form for logo / slogan administration.
 *
 */
public class LogoAndSloganForm extends UploadFileForm {

	/**
	 * Form for the site logo, slogan, history length and page size; validate reads the uploaded
	 * image.
	 */
	private static final Logger log = Logger.getLogger(LogoAndSloganForm.class);

	protected static final String SLOGAN_KEY = "slogan.text";

	private String slogan = "";

	private byte[] logoData = null;
	private int logoWidth = -1;
	private int logoHeight = -1;

	private int recentHistoryItems;
	private int itemsPerPage;

	public void setSlogan(String value) {
		slogan = StringUtils.trimToEmpty(value);
	}

	public String getSlogan() {
		return slogan;
	}

	/**
	 * Set uploaded file to blank state and populate those form
	 * fields that derive from properties.
	 *
	 * @param mapping the actionMapping used to select this instance.
	 * @param req the servlet request we are processing.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest req) {
		// Each request starts from the stored slogan and the Config limits, so fields that are not
		// submitted keep their current values.
		super.reset(mapping, req);

		Bundle bundle = (Bundle) ResourceBundle.getBundle(Bundle.class.getName());
		String slg = bundle.getString(SLOGAN_KEY);
		setSlogan(slg);

		recentHistoryItems = Config.getMaxHistoryItems();
		itemsPerPage = Config.getItemsPerPage();
	}

	/**
	 * Validate the form bean.
	 *
	 * @param mapping The ActionMapping used to select this instance
	 * @param req The HTTP request we are processing
	 *
	 * @return <code>ActionErrors</code> object that encapsulates any
	 * validation errors that have been found. If no errors are found,
	 * return an <code>ActionErrors</code> object with no recorded error messages.
	 */
	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest req) {
		ActionErrors baseErrors = super.validate(mapping, req);
		if (baseErrors == null) {
			baseErrors = new ActionErrors();
		}

		final ActionErrors errors = baseErrors;

		// read the uploaded logo and determine its dimensions
		UserDto user = ControllerUtils.getCurrentUser(req);
		try {
			// Width and height start at -1. If the upload is not an image ImageIcon can decode,
			// the size stays -1 and error.file.type is added, unless another error was already
			// recorded.
			handleUploadedFiles(user, new IUploadFileHandler(){
				@Override
				public void processUploadedFile(String fileName, File uploadedFile) throws Exception {
					logoWidth = logoHeight = -1;
					try {
						logoData = getBytesFromFile(uploadedFile);
						ImageIcon imageIcon = new ImageIcon(logoData);
						logoWidth = imageIcon.getIconWidth();
						logoHeight = imageIcon.getIconHeight();

						log.info("Image width: " + logoWidth + " height: " + logoHeight);
					} catch (Exception ex) {
						log.error(ex);
						errors.add("logoFile", new ActionMessage("errors.message", ex.getMessage()));
					} catch (UnsatisfiedLinkError ex) {
						log.error("UnsatisfiedLinkError", ex);
					}
					if (errors.isEmpty() && (logoWidth == -1 || logoHeight == -1)) {
						errors.add("logoFile", new ActionMessage("error.file.type"));
					}
				}

				@Override
				public void complete(boolean hasUploads) throws Exception {
				}
			});
		}
		catch (Exception ex) {
			// Failures in upload handling are wrapped as unchecked, because validate cannot throw
			// checked exceptions.
			throw new CodebeamerRuntimeException(ex);
		}

		return errors;
	}

	public byte[] getLogoData() {
		// A copy is returned so callers cannot change the stored upload.
		return logoData==null?null:logoData.clone();
	}

	public int getLogoWidth() {
		return logoWidth;
	}

	public int getLogoHeight() {
		return logoHeight;
	}

	public int getRecentHistoryItems() {
		return recentHistoryItems;
	}

	public void setRecentHistoryItems(int recentHistoryItems) {
		this.recentHistoryItems = recentHistoryItems;
	}

	public int getItemsPerPage() {
		return itemsPerPage;
	}

	public void setItemsPerPage(int itemsPerPage) {
		this.itemsPerPage = itemsPerPage;
	}
}
