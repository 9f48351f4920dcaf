/*
 * Struts form for the logo-and-slogan page. reset preloads the slogan from the application Bundle,
 * so the page shows the current text. validate reads the multipart "logoFile" upload, keeps its
 * bytes and measures them with Swing's ImageIcon, where a width or height of -1 means the data
 * could not be read as an image. LogoAndSloganAction later reads the bytes, the size and the
 * slogan through the getters.
 */
package com.oblavel.codebeamer.servlet.admin;

import com.oblavel.codebeamer.struts.UploadFileForm;
import com.oblavel.codebeamer.utils.Bundle;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.swing.ImageIcon;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.validator.ValidatorForm;
import org.springframework.web.multipart.MultipartFile;

/**
 * To support customized logo.
 */
public class LogoAndSloganForm extends ValidatorForm {
    private static final Logger log = Logger.getLogger(LogoAndSloganForm.class);

    /**
     * Bundle key for the slogan, read here in reset and written by the action.
     */
    protected final static String SLOGAN_KEY = "slogan.text";

    private String slogan = "";
    private byte[] logoData = null;
    /**
     * -1 marks an unknown size. validate resets both values before measuring a new upload.
     */
    private int logoWidth = -1;
    private int logoHeight = -1;

    /**
     * Null becomes "" and surrounding whitespace is dropped, so getSlogan never returns null.
     */
    public void setSlogan(String s) {
        this.slogan = StringUtils.trimToEmpty(s);
    }

    public String getSlogan() {
        return slogan;
    }

    @Override
    public void reset(ActionMapping mapping, HttpServletRequest req) {
        super.reset(mapping, req);

        Bundle bundle = (Bundle)ResourceBundle.getBundle(Bundle.class.getName());
        String sloganText = bundle.getString(LogoAndSloganForm.SLOGAN_KEY);
        setSlogan(sloganText);
    }

    /**
     * Validates the uploaded logo image.
     *
     * @param mapping
     * @param req
     *
     * @return	the Struts Validator errors
     */
    @Override
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest req) {
        // The inherited validator may return null. An empty ActionErrors replaces it so errors can
        // be added below.
        ActionErrors errors = super.validate(mapping,req);

        if (errors == null) {
            errors = new ActionErrors();
        }

    	MultipartFile uploadedFile = UploadFileForm.getMultipartFile(req, "logoFile");
        MultipartFile logoFile = uploadedFile;
        // No upload, or an upload with an empty original filename, skips the image checks.
        // logoData then keeps its earlier value, which is null on a new form.
        String filename = (logoFile != null) ? logoFile.getOriginalFilename() : "";

        if (filename.length() != 0) {
            logoWidth = -1;
            logoHeight = -1;

            try {
                logoData = logoFile.getBytes();
                // ImageIcon reports -1 for width and height when the bytes cannot be decoded, e.g.
                // a text file gives -1/-1 and triggers error.file.type below.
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

            // Added only when no other error was recorded, so a read exception does not also
            // produce a type error.
            if (errors.isEmpty() && ((logoWidth == -1) || (logoHeight == -1))) {
                errors.add("logoFile", new ActionMessage("error.file.type"));
            }
        }

        return errors;
    }

    public byte[] getLogoData() {
        // Returns a copy, so callers cannot change the stored bytes.
        return (logoData == null) ? null : logoData.clone();
    }

    public int getLogoWidth() {
        return logoWidth;
    }

    public int getLogoHeight() {
        return logoHeight;
    }
}
