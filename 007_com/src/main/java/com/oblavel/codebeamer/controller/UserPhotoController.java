/*
 * Serves the profile photo form and the POST actions behind it. The upload, delete and cancel
 * actions are told apart by which request parameter is present. Before changing anything, upload
 * and delete resolve the target user from userId and use the current user when no user has that
 * id. They then check canModifyPhoto, call UserPhotoManager and redirect. On success the redirect
 * goes to the user's account page. On any failure an error is stored in GlobalMessages and the
 * redirect goes back to the form. Only a user who is not anonymous may change a photo, and only
 * with account_admin, or with account_admin_own for their own photo.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.UserPhotoManager;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

/**
 * This controller class supports user photo change of the profile page.
 */
@Controller
@RequestMapping("/updateUserPhoto.spr")
public class UserPhotoController {

	private static final Logger LOGGER = Logger.getLogger(UserPhotoController.class);

	/** The JSP URL for user photo change form. */
	private static final String JSP_URL = "/account/updateUserPhoto.jsp";
	@Autowired
	private UserDao userDao;

	@Autowired
	private UserPhotoManager userPhotoManager;

	/**
	 * Shows the photo change form for the requested user, or for the current user if the requested one is not found.
	 * 
	 * @return the view of the photo change form
	 */
	@RequestMapping(method = RequestMethod.GET)
	public String getExisting(HttpServletRequest request, @RequestParam("userId") Integer userId, Model model) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		UserDto requestedUser = userDao.findById(userId);
		boolean hasPhotoUploaded = false;
		boolean canModifyPhoto = false;
		// An unknown userId falls back to the current user. If both are null, the photo flag and
		// the permission flag stay false.
		UserDto otherUser =  requestedUser != null ? requestedUser : user;
		if(otherUser != null){
			hasPhotoUploaded = userPhotoManager.hasPhoto(otherUser.getId());
			canModifyPhoto = canModifyPhoto(otherUser, user);
		}
		model.addAttribute("contextPath", request.getContextPath());
		model.addAttribute("hasPhotoUploaded", hasPhotoUploaded);
		model.addAttribute("canModifyPhoto", canModifyPhoto);
		model.addAttribute("user", otherUser);
		return JSP_URL;
	}

	/**
	 * Chosen when the POST carries an "upload" parameter. The delete and cancel handlers share the
	 * same path and differ only by their parameter.
	 */
	@RequestMapping(params="upload", method = RequestMethod.POST)
	public void uploadPhoto(HttpServletRequest request, HttpServletResponse response, @RequestParam("userId") Integer userId, @RequestParam("file") MultipartFile file)
			throws IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		UserDto requestedUser = userDao.findById(userId);
		UserDto otherUser =  requestedUser != null ? requestedUser : user;
		// A user without permission gets the error message and is sent back to the form before
		// anything is saved.
		if(otherUser != null && !canModifyPhoto(otherUser, user)){
			GlobalMessages messages = GlobalMessages.getInstance(request);
			messages.error("user.upload.photo.invalid.image");
			redirectToUpdatePhotoPage(userId, request, response);
			return;
		}

		if (file != null) {
			LOGGER.info("Uploading a new user photo for "+userDao.findById(userId));
			try {
				// On success, the return skips the redirect to the form at the end of the method,
				// so the response is redirected only once.
				userPhotoManager.savePhoto(userId, file.getInputStream());
				redirectToUserAccountPage(userId, request, response);
				return;
			} catch (Exception e) {
				GlobalMessages messages = GlobalMessages.getInstance(request);
				messages.error("user.upload.photo.invalid.image", e.getMessage());
			}
		} else {
			GlobalMessages messages = GlobalMessages.getInstance(request);
			messages.error("user.upload.photo.invalid.image");
		}
		// Reached only after a failed save or when no file was sent.
		redirectToUpdatePhotoPage(userId, request, response);
	}

	@RequestMapping(params="delete", method = RequestMethod.POST)
	public void deletePhoto(HttpServletRequest request, HttpServletResponse response, @RequestParam("userId") Integer userId) throws IOException {
		LOGGER.info("Deleting user photo for "+userDao.findById(userId));
		UserDto user = ControllerUtils.getCurrentUser(request);
		UserDto requestedUser = userDao.findById(userId);
		UserDto otherUser =  requestedUser != null ? requestedUser : user;
		if(otherUser != null && !canModifyPhoto(otherUser, user)){
			GlobalMessages messages = GlobalMessages.getInstance(request);
			messages.error("user.upload.photo.invalid.image");
			redirectToUpdatePhotoPage(userId, request, response);
			return;
		}
		// Runs only after the permission check has passed.
		userPhotoManager.removePhoto(userId);
		redirectToUserAccountPage(userId, request, response);
	}

	@RequestMapping(params="cancel", method = RequestMethod.POST)
	public void handleCancel(HttpServletRequest request, HttpServletResponse response, @RequestParam("userId") Integer userId) throws IOException {
		redirectToUserAccountPage(userId, request, response);
	}

	/**
	 * For example, a user who has only account_admin_own may change their own photo but not
	 * another user's photo, while account_admin allows changing any user's photo. The anonymous
	 * user never gets permission.
	 */
	private boolean canModifyPhoto(UserDto otherUser, UserDto user) {
		if(!IdentifiableDto.equals(user, Config.getAnonymousUser())) {
			EntityCache cache = EntityCache.getInstance(user);
			return (cache.hasPermission(UserPermission.account_admin) || (IdentifiableDto.equals(user, otherUser) && cache.hasPermission(UserPermission.account_admin_own)));
		}
		return false;
	}

	/**
	 * Looks the user up again and calls getUrlLink on the result, so userId must match an existing
	 * user.
	 */
	private void redirectToUserAccountPage(Integer userId, HttpServletRequest request, HttpServletResponse response) throws IOException {
		UserDto user = userDao.findById(userId);
		response.sendRedirect(request.getContextPath()+user.getUrlLink());
	}

	private void redirectToUpdatePhotoPage(Integer userId, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Passes the id as the user_id query parameter.
		response.sendRedirect(request.getContextPath() + "/updateUserPhoto?user_id="+userId);
	}
}
