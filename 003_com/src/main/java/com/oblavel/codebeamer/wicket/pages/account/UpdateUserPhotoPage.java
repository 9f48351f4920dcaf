/*
 * Page for viewing, uploading or deleting a user's profile photo, either for the user named in the
 * request parameters or for the logged-in user. The constructor builds every component up front:
 * visibility of the form and delete button is fixed from the permission model and photo check at
 * construction time. Upload and delete both call the photo manager with the target user's id and,
 * on success, return to that user's account page.
 */
package com.oblavel.codebeamer.wicket.pages.account;

import com.oblavel.codebeamer.manager.UserPhotoManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.admin.DisplayUserProfileAction;
import com.oblavel.codebeamer.wicket.components.jsp.UserPhoto;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.CBStyledFeedbackPanel;

import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.PageParameters;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.upload.FileUpload;
import org.apache.wicket.markup.html.form.upload.FileUploadField;
import org.apache.wicket.markup.html.link.ExternalLink;
import org.apache.wicket.spring.injection.annot.SpringBean;

public class UpdateUserPhotoPage extends AbstractUserAccountPage {
	
	private static final Logger logger = Logger.getLogger(UpdateUserPhotoPage.class);
	
	@SpringBean
    private UserPhotoManager userPhotoManager;
	
	public UpdateUserPhotoPage(PageParameters parameters) {
		UserDto user = getUser();
		UserDto requestedUser = getUserByParameters(parameters);
		// if the requested user is invalid, then check for the logged in user
		final UserDto otherUser = (requestedUser != null ? requestedUser : user);
		
		// The second argument is true only when the target is the logged-in user, which decides
		// what the permission model allows.
		final Map<String, Boolean> permissionModel = DisplayUserProfileAction.getPermissionModel(user, user.equals(otherUser));
		
		boolean hasPhotoUploaded = (otherUser != null ? userPhotoManager.hasPhoto(otherUser.getId()) : false);
		boolean canModifyPhoto = (otherUser != null ? permissionModel.get("canModifyAccount").booleanValue() : false);
		
		ExternalLink back = new ExternalLink("back", otherUser.getUrlLink()).setContextRelative(true);
		body.add(back);
		
		CBStyledFeedbackPanel feedbackPanel = new CBStyledFeedbackPanel("feedback");
		body.add(feedbackPanel);
		if (!canModifyPhoto) {
			// The page still renders with the warning; the form holding the upload and delete
			// controls is hidden below.
			feedbackPanel.warn("You are not authorized modify user photos.");
		}
		
		final FileUploadField photoUploadField = new FileUploadField("photoupload");
		Form form = new Form("form") {
			@Override
			protected void onSubmit() {
				FileUpload fileUpload = photoUploadField.getFileUpload();
				// A submit with no file selected does nothing and stays on this page.
				if (fileUpload != null) {
					logger.info("Uploading a new user photo for " + otherUser);
					try {
						userPhotoManager.savePhoto(otherUser.getId(), fileUpload.getInputStream());
						// return back to the user profile
						goBackToUserAccountInfoPage(otherUser);
					} catch (Exception ex) {
						// Any failure while saving, including a bad image, keeps the user on this
						// page with this message instead of navigating away.
						feedbackPanel.warn("Failed to process the uploaded image. Please check whether it is a valid image JPEG, GIF or PNG file.");
					}
				}
			}
		};
		// Required for the browser to send the file bytes; without multipart encoding the upload
		// field receives nothing.
		form.setMultiPart(true);
		form.setVisible(canModifyPhoto);
		body.add(form);
		
		// Skips form processing, so the form's onSubmit and the upload are not run; only this
		// handler runs, and only when a photo exists.
		Component delete = new Button("delete") {
			@Override
			public void onSubmit() {
				logger.info("Deleting user photo for " + otherUser);
				userPhotoManager.removePhoto(otherUser.getId());
				// return back to the user profile
				goBackToUserAccountInfoPage(otherUser);
			}
		}.setDefaultFormProcessing(false).setVisible(hasPhotoUploaded);
		form.add(delete);
		
		UserPhoto photo = new UserPhoto("photo");
		photo.setUserId(otherUser.getId());
		photo.setUserName(otherUser.getName());
		photo.setLarge(true);
		form.add(photo);
		
		form.add(photoUploadField);

		// Has no handler of its own; pressing it runs the form's onSubmit with default processing.
		Button upload = new Button("upload");
		form.add(upload);	
	}

	@Override
    public String getModule() {
		// Matches the key registered for SitemeshModuleDefaults.ACCOUNT_INFO, which selects that
		// layout entry.
		return "account_info";
	}

	@Override
    public String getPageTitle() {
		return "Profile Photo";
	}
}
