/*
 * Shows one user's photo with a form to upload a replacement or delete it, and returns to that
 * user's account page after either action succeeds. The constructor picks the target user from the
 * request parameters, falling back to the logged-in user. It then derives two flags: whether a
 * photo exists, which controls the delete button, and whether the viewer may modify the account,
 * which controls the whole form and a warning. Both submit handlers pass the target user's id to
 * the injected photo manager.
 */
package com.oblavel.codebeamer.wicket.pages.account;

import com.oblavel.codebeamer.manager.UserPhotoManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.admin.DisplayUserProfileAction;
import com.oblavel.codebeamer.taglib.tagwrappers.ui.UserPhotoWrapper;
import com.oblavel.codebeamer.wicket.components.CBStyledFeedbackPanel;
import com.oblavel.codebeamer.wicket.components.jsp.UserPhoto;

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

/**
 * Page where an (admin) user can upload (or remove) a photo for a specific user.
 */
public class UpdateUserPhotoPage extends AbstractUserAccountPage {

	private static final Logger logger = Logger.getLogger(UpdateUserPhotoPage.class);

	@SpringBean
	private UserPhotoManager userPhotoManager;

	public UpdateUserPhotoPage(PageParameters parameters) {
		UserDto user = getUser();
		UserDto requestedUser = getUserByParameters(parameters);
		// With no user in the parameters, the target is the current user, so the equality check
		// below treats the request as editing one's own profile.
		final UserDto otherUser = requestedUser != null ? requestedUser : user;

		// If it's edit profile page, then the requestedUser should be null,
		// else it's edit other user's account,
		// which require corresponding permission to allowed.
		Map<String, Boolean> permissionModel = DisplayUserProfileAction.getPermissionModel(user,
				user.equals(otherUser));

		final boolean hasPhotoUploaded = otherUser != null ? userPhotoManager.hasPhoto(otherUser.getId()) : false;
		// The map value is a Boolean that is unboxed here, so the permission model must hold an
		// entry for this key whenever a target user exists.
		final boolean canModifyPhoto = otherUser != null ? permissionModel.get("canModifyAccount") : false;

		final ExternalLink backLink = new ExternalLink("back", otherUser.getUrlLink()).setContextRelative(true);
		body.add(backLink);

		final CBStyledFeedbackPanel feedbackPanel = new CBStyledFeedbackPanel("feedback");
		body.add(feedbackPanel);

		// The form, which also holds the photo, is hidden in this case (see setVisible below), so
		// the viewer sees only the back link and this warning.
		if (!canModifyPhoto) {
			feedbackPanel.warn(getMessage("user.upload.photo.not.authorized"));
		}

		final FileUploadField photoUploadField = new FileUploadField("photoupload");
		final Form form = new Form("form") {
			@Override
			protected void onSubmit() {

				FileUpload fileUpload = photoUploadField.getFileUpload();
				// If no file was chosen, nothing is saved and no redirect happens, so the page
				// simply renders again.
				if (fileUpload != null) {
					logger.info("Uploading a new user photo for " + otherUser);

					// get the photo
					try {
						userPhotoManager.savePhoto(otherUser.getId(), fileUpload.getInputStream());
						// The redirect runs only after savePhoto returns. Any exception from
						// reading the stream or saving keeps the user on this page, with the
						// exception message in the feedback panel.
						goBackToUserAccountInfoPage(otherUser);
					} catch (Exception ex) {
						// something went wrong
						feedbackPanel.warn(UpdateUserPhotoPage.this.getMessage("user.upload.photo.invalid.image", null, new Object[] { ex.getMessage() }));
					}
				}

			}
		};
		// Multipart encoding is needed for the browser to send the file chosen in the upload
		// field.
		form.setMultiPart(true);
		form.setVisible(canModifyPhoto);
		body.add(form);

		Component deleteButton = new Button("delete") {
			@Override
			public void onSubmit() {
				logger.info("Deleting user photo for " + otherUser);
				userPhotoManager.removePhoto(otherUser.getId());
				goBackToUserAccountInfoPage(otherUser);
			}
		}.setDefaultFormProcessing(false).setVisible(hasPhotoUploaded);
		form.add(deleteButton);

		UserPhoto photo = new UserPhoto("photo");
		((UserPhotoWrapper) photo.getArguments()).userId = String.valueOf(otherUser.getId());
		((UserPhotoWrapper) photo.getArguments()).userName = otherUser.getName();
		((UserPhotoWrapper) photo.getArguments()).large = Boolean.toString(true);
		form.add(photo);

		form.add(photoUploadField);

		Button uploadButton = new Button("upload");
		form.add(uploadButton);

	}

	@Override
	public String getModule() {
		return "mystart";
	}

	@Override
	public String getPageTitle() {
		return getMessage("user.upload.photo.page.title", null, new Object[] { "Profile Photo" });
	}

}
