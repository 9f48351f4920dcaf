/*
 * Shows a user's profile photo with upload and delete controls. The target is the user named in
 * the page parameters, or the current user when none is named. A permission check decides whether
 * the form is shown at all. Upload reads the file from Spring's multipart request, saves it
 * through UserPhotoManager and returns to the account page. Delete skips form processing and is
 * offered only when a photo exists. Errors left in the global messages by an earlier upload are
 * moved into the feedback panel when the page is built.
 */
package com.oblavel.codebeamer.wicket.pages.account;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.UserPhotoManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.taglib.tagwrappers.ui.UserPhotoWrapper;
import com.oblavel.codebeamer.wicket.components.CBStyledFeedbackPanel;
import com.oblavel.codebeamer.wicket.components.jsp.UserPhoto;

import java.util.List;

import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.PageParameters;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.upload.FileUploadField;
import org.apache.wicket.markup.html.link.ExternalLink;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.util.WebUtils;

/**
 * Page for updating User Photo.
 *
 */
public class UpdateUserPhotoPage extends AbstractUserAccountPage {

	private static final Logger logger = Logger.getLogger(UpdateUserPhotoPage.class);

	@SpringBean
	private UserPhotoManager userPhotoManager;

	public UpdateUserPhotoPage(PageParameters parameters) {
		final UserDto user = getUser();
		final UserDto requestedUser = getUserByParameters(parameters);

		boolean hasPhotoUploaded = false;
		boolean canModifyPhoto = false;

		// All later links, permission checks and photo actions use this user, not necessarily the
		// logged-in one.
		final UserDto otherUser = requestedUser != null ? requestedUser : user;

		if (otherUser != null) {
			hasPhotoUploaded = userPhotoManager.hasPhoto(otherUser.getId());

			// only non-anonymous users with 'account_admin' permission can
			// modify any user-photo from here
			// normal user can upload/delete photo for himself if the account_admin_own is granted
			if (!IdentifiableDto.equals(user, Config.getAnonymousUser())) {
				// Only reached for a non-anonymous user, so the anonymous user never gets
				// canModifyPhoto.
				EntityCache cache = EntityCache.getInstance(user);
				// For example, user A viewing A's own page needs account_admin or
				// account_admin_own, while A viewing B's page needs account_admin.
				canModifyPhoto = cache.hasPermission(UserPermission.account_admin)
						|| (IdentifiableDto.equals(user, otherUser) && cache.hasPermission(UserPermission.account_admin_own));
			}
		}

		final ExternalLink backToUserLink = new ExternalLink("back", otherUser.getUrlLink());
		backToUserLink.setContextRelative(true);
		body.add(backToUserLink);

		final CBStyledFeedbackPanel feedbackPanel = new CBStyledFeedbackPanel("feedback");
		body.add(feedbackPanel);

		if (!canModifyPhoto) {
			feedbackPanel.warn(getMessage("user.upload.photo.not.authorized"));
		}
		// A refused or failed upload of UserPhotoController comes back here with its error in the global messages.
		List<String> errors = getGlobalMessages().getInfoMessages().getErrors();
		for (String error : errors) {
			feedbackPanel.error(error);
		}
		// The list is emptied in place, so the same errors are not shown a second time.
		errors.clear();

		final FileUploadField photoUploadField = new FileUploadField("photoupload");

		Form form = new Form<UpdateUserPhotoPage>("form") {
			// web.xml's multipart filter has read the body before Wicket: the request hands on its parameters and files
			@Override
			protected boolean handleMultiPart() {
				return true;
			}

			@Override
			protected void onSubmit() {
				// WebUtils unwraps the request until it finds the MultipartHttpServletRequest; the
				// field's input name is the key the browser used for the file part.
				MultipartFile fileUpload = WebUtils.getNativeRequest(getHttpServletRequest(), MultipartHttpServletRequest.class).getFile(photoUploadField.getInputName());
				// A missing or zero-length upload does nothing and shows no message.
				if (fileUpload != null && !fileUpload.isEmpty()) {
					logger.info("Uploading a new user photo for " + otherUser);

					try {
						userPhotoManager.savePhoto(otherUser.getId(), fileUpload.getInputStream());
						goBackToUserAccountInfoPage(otherUser);
					} catch (Exception ex) {
						// Any failure while saving, such as an unreadable image, is shown as a
						// warning with the exception text, and the page stays open.
						feedbackPanel.warn(getMessage("user.upload.photo.invalid.image", null, new Object[] { ex.getMessage() }));
					}
				}
			}
		};
		form.setMultiPart(true);
		// Without permission the whole form, both buttons included, is not rendered; only the
		// warning remains.
		form.setVisible(canModifyPhoto);
		body.add(form);

		// With default form processing off, Wicket runs only this handler and not the form's
		// onSubmit, so a pending file is ignored.
		form.add(new Button("delete") {

			public void onSubmit() {
				logger.info("Deleting user photo for " + otherUser);
				userPhotoManager.removePhoto(otherUser.getId());
				goBackToUserAccountInfoPage(otherUser);
			}
		}.setDefaultFormProcessing(false).setVisible(hasPhotoUploaded));

		UserPhoto photo = new UserPhoto("photo");
		photo.getArguments().userId = String.valueOf(otherUser.getId());
		photo.getArguments().userName = otherUser.getName();
		// The photo component's arguments are strings, so the flag is passed as the text "true".
		photo.getArguments().large = Boolean.TRUE.toString();
		form.add(photo);

		form.add(photoUploadField);

		// This button has no handler of its own; pressing it runs the form's onSubmit, which does
		// the upload.
		form.add(new Button("upload"));
	}

	public String getModule() {
		return "mystart";
	};

	@Override
	public String getPageTitle() {
		return getMessage("user.upload.photo.page.title", null, new Object[] { "Profile Photo" });
	};
}
