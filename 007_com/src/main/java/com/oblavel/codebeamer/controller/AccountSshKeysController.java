/*
 * Lets the signed-in user view, upload and replace the SSH public keys of their account, with
 * requests dispatched by GET or by the upload, save and cancel parameters. Keys arrive as
 * sshkey_0, sshkey_1, ... plus sshkey_new. validate checks them against reserved keys, other
 * active users' keys and each other, and any error re-renders the page from the request through
 * the three-argument updateView. A successful save replaces all of the user's keys in one
 * transaction and then calls SshAuthorizedKeyWriter.write.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.support.SshAuthorizedKeyWriter;
import com.oblavel.codebeamer.persistence.dao.UserKeyDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserKeyDto;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.scm.ssh.SSHPublicKeyEncoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

/**
 * This controller lets the user change his/her SSH keys to be used
 * by remote users to authorize to the server.
 * 
 */
@Controller
@RequestMapping("/updateaccountsshkeys.spr")
public class AccountSshKeysController {

	private static final Logger LOGGER = Logger.getLogger(AccountSshKeysController.class);

	@Autowired
	private UserKeyDao userKeyDao;
	
	@Autowired
	private SshAuthorizedKeyWriter sshAuthorizedKeyWriter;

	@Autowired
	private TransactionSupport transactionSupport;

	private final String JSP_URL = "/account/sshKeys.jsp";

	@RequestMapping(method = RequestMethod.GET)
	public ModelAndView getCurrentKeys(HttpServletRequest request) {
		return updateView(null, ControllerUtils.getCurrentUser(request));
	}
	
	@RequestMapping(params = "upload", method = RequestMethod.POST)
	public ModelAndView handleFileUpload(HttpServletRequest request, @RequestParam("file") MultipartFile file) {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		UserKeyDto newValue = null;
		try {
			String key = new String(file.getBytes(), "UTF-8");
			newValue = convertStringKeyToUserKeyDto(key, currentUser);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (newValue == null) {
			GlobalMessages.getInstance(request).warn("user.AccountSshKeys.validate.invalid.uploaded.key");
		}
		HashMap<String, String> invalidFields = validate(request, currentUser);
		if (invalidFields.size() > 0)  {
			return updateView(newValue, invalidFields, request);
		}
		return updateView(newValue, currentUser);
	}

	@RequestMapping(params = "save", method = RequestMethod.POST)
	public ModelAndView handleSave(HttpServletRequest request) {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		// validate covers the same non-blank sshkey_ parameters, sshkey_new included, and flags
		// each one that fails to parse. saveKeys therefore runs only when this list holds no null
		// entries.
		List<UserKeyDto> userKeys = getKeysFromRequest(request, currentUser);
		
		HashMap<String, String> invalidFields = validate(request, currentUser);
		if (invalidFields.size() > 0)  {
			return updateView(null, invalidFields, request);
		}
		// On failure, saveKeys has already queued an error message, and the stored keys are shown
		// again.
		if (saveKeys(currentUser, userKeys, GlobalMessages.getInstance(request))) {
			return new ModelAndView("redirect:" + currentUser.getUrlLink());
		}
		return updateView(null, currentUser);
	}

	/*
	 * Rebuilds the key list from the submitted sshkey_0, sshkey_1, ... parameters,
	 * dropping blank entries and re-indexing the error messages accordingly.
	 * The uploaded key and the sshkey_new value are appended at the end.
	 */
	private ModelAndView updateView(UserKeyDto uploadedKey, HashMap<String, String> invalidFields, HttpServletRequest request) {
		HashMap<String, Object> model = new HashMap<String, Object>();
		ArrayList<String> values = new ArrayList<String>();
		// Scanning stops at the first missing index, so parameters after a gap are not shown.
		// Example: a blank sshkey_0 and an invalid sshkey_1 give one value at position 0, and the
		// error moves from sshkey_1 to sshkey_0. The caller's map is changed in place.
		for (int index = 0; ; index++) {
			String id = "sshkey_" + index;
			if (!request.getParameterMap().containsKey(id)) {
				break;
			}
			String value = request.getParameter(id);
			// empty values removed
			if (StringUtils.isNotBlank(value)) {
				values.add(value);

				int valueIndex = values.size() - 1;
				if (index != valueIndex &&  invalidFields.containsKey(id)) {
					invalidFields.put("sshkey_" + valueIndex, invalidFields.get(id));
					invalidFields.remove(id);
				}
			}
		}
		
		if( uploadedKey != null ) {
			final String key = SSHPublicKeyEncoder.encodePublicSSHKey(uploadedKey);
			values.add(key);
		}
		
		// move sshkey_new to end
		{
			String value = request.getParameter("sshkey_new");
			if (StringUtils.isNotBlank(value)) {
				values.add(value);
			}
			// validate never flags a blank field, so an error here belongs to the non-blank
			// sshkey_new that was just appended at the last index.
			if (invalidFields.containsKey("sshkey_new")) {
				String newSSHValue = invalidFields.get("sshkey_new");
				invalidFields.remove("sshkey_new");
				invalidFields.put("sshkey_" + (values.size() - 1), newSSHValue);
			}

		}
		model.put("sshKeys",values);
		model.put("invalidFields",invalidFields);

		return new ModelAndView(JSP_URL, model);
	}
	
	/**
	 * Checks each non-blank sshkey_ parameter in this order: unparseable, reserved by the manually
	 * maintained keys, used by another activated user, then duplicated among the submitted texts.
	 * Only the first failing check sets a message. Key matches use Set.contains on UserKeyDto,
	 * while duplicates compare the raw strings.
	 */
	private HashMap<String, String> validate(HttpServletRequest request, UserDto user) {
		HashMap<String, String> invalidFields = new HashMap<String, String>();
		Set keySet = request.getParameterMap().keySet();
		Set<UserKeyDto> manuallyMaintainedKeys = sshAuthorizedKeyWriter.getManuallyMaintainedKeys();
		
		Set<UserKeyDto> otherUsersSSHKeys = new HashSet<UserKeyDto>();
		for ( UserKeyDto userKey : userKeyDao.findAll(null, null, null, "SSH" )) {
			UserDto u = userKey.getUser();
			if (! user.getId().equals(u.getId()) && u.isActivated()) {
				otherUsersSSHKeys.add(userKey);
			}
		}

		SimpleMessageResolver simpleMessageResolver = SimpleMessageResolver.getInstance(request);	
		int idx=0;
		HashMap<String, String> sshKeys = new HashMap<String, String>();
		for (Object key : keySet) {
			if (key.toString().startsWith("sshkey_")) {
				String value = request.getParameter(key.toString());
				if( StringUtils.isNotBlank(value) ) {
					UserKeyDto userKeyDto = convertStringKeyToUserKeyDto( value, user );
					if(userKeyDto == null) {
						invalidFields.put(key.toString(), simpleMessageResolver.getMessage("user.AccountSshKeys.validate.invalid.key"));
					} else if (manuallyMaintainedKeys.contains(userKeyDto)) {
						invalidFields.put(key.toString(), simpleMessageResolver.getMessage("user.AccountSshKeys.validate.reserved.key"));					
					} else if (otherUsersSSHKeys.contains(userKeyDto)) {
						invalidFields.put(key.toString(), simpleMessageResolver.getMessage("user.AccountSshKeys.already.used.key") );
					} else {
						// Both copies get the same numbered message. Example: equal values a, b, c
						// visited in that order give b and a the number 1, then c and a the number
						// 2, because a's message is overwritten. Which copy counts as first
						// follows the parameter map's iteration order.
						if (sshKeys.containsKey(value)) {
							String message = simpleMessageResolver.getMessage("user.AccountSshKeys.validate.duplicated.key", ++idx);
							invalidFields.put(key.toString(), message);
							invalidFields.put(sshKeys.get(value), message);
						} else {
							sshKeys.put(value, key.toString());
						}	
					}
				}
			}
		}
		return invalidFields;
	}

	/**
	 * Adds a parsed key for each non-blank sshkey_ parameter; an unparseable text adds null.
	 */
	private List<UserKeyDto> getKeysFromRequest(HttpServletRequest request, UserDto user) {
		List<UserKeyDto> userKeyDtos = new ArrayList<UserKeyDto>(); 
		
		Set keySet = request.getParameterMap().keySet();
		for (Object key : keySet) {
			if (key.toString().startsWith("sshkey_")) {
				String value = request.getParameter(key.toString());
				if( StringUtils.isNotBlank(value) ) {
					userKeyDtos.add(convertStringKeyToUserKeyDto(request.getParameter(key.toString()), user));
				}
			}
		}
		return userKeyDtos;
	}
	
	@RequestMapping(params = "cancel", method = RequestMethod.POST)
	public void handleCancel(HttpServletRequest request, HttpServletResponse response) throws IOException {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		// sendRedirect resolves a leading slash from the server root, so the context path is
		// prepended.
		response.sendRedirect(request.getContextPath() + currentUser.getUrlLink());
	}
	
	/**
	 * Shows the stored keys encoded back to text, followed by newValue when it is not null, with
	 * an empty error map. It ignores the request's fields.
	 */
	protected ModelAndView updateView(UserKeyDto newValue, UserDto currentUser) {
		HashMap<String, Object> model = new HashMap<String, Object>();
		ArrayList<String> values = new ArrayList<String>();
		List<UserKeyDto> userKeys = Collections.emptyList();
		userKeys = new ArrayList<UserKeyDto>( userKeyDao.findAll(currentUser) );

		for( final UserKeyDto userKeyDto : userKeys ) {
			final String key = SSHPublicKeyEncoder.encodePublicSSHKey(userKeyDto);
			values.add(key);
		}

		if( newValue != null ) {
			final String key = SSHPublicKeyEncoder.encodePublicSSHKey(newValue);
			values.add(key);
		}

		model.put("sshKeys",values);
		model.put("invalidFields",new HashMap<String, String>());

		return new ModelAndView(JSP_URL, model);
	}
	
	/**
	 * Blank or null input gives null. Anything thrown while parsing is logged as a warning and
	 * also gives null, so callers need only a null check.
	 */
	public UserKeyDto convertStringKeyToUserKeyDto(String key, UserDto user) {
		try {
			String sshKey = StringUtils.trimToNull(key);
			if (sshKey == null ) { 
				return null;
			}
			final UserKeyDto uk = SSHPublicKeyEncoder.parsePublicSSHKey(sshKey);
			uk.setUser(user);
			return uk;
		} catch (Throwable ex) {
			AccountSshKeysController.LOGGER.warn(ex.toString(), ex);
			return null;
		}
	}

	private boolean saveKeys(final UserDto user, final List<UserKeyDto> userKeys,  final GlobalMessages messages ) {
		// Deletion, insertion and the writer call share one transaction, so a writer failure also
		// rolls back the key changes. Saving an empty list removes every key. Any exception marks
		// rollback, queues error.database and yields FALSE.
		Boolean result = transactionSupport.doInTransaction(new TransactionCallback<Boolean>() {
			@Override
			public Boolean doInTransaction(TransactionStatus transaction) throws Exception {
				try {
					userKeyDao.deleteAll(user);
					if (!userKeys.isEmpty()) {
						userKeyDao.create(userKeys);
					}
					
					sshAuthorizedKeyWriter.write();

					return Boolean.TRUE;
				} catch (Exception ex) {
					transaction.setRollbackOnly();
					LOGGER.info("Exception in save", ex);
					messages.error("error.database", ex.toString());
				}
				return Boolean.FALSE;
			}
		});

		return result;
	}

}
