/*
 * Lets a user edit their public SSH keys on a Wicket page. The constructor finds the user from the
 * page parameters and loads their stored keys plus blank rows into `userKeys`, a list that the key
 * `ListView` shares. It also reads the lines of the authorized keys file that come before the
 * managed marker. Each row's text area shows its key in encoded form and parses edited text into a
 * new key object. Saving drops duplicates by encoded form, replaces all of the user's stored keys,
 * then has the writer regenerate the file.
 */
package com.oblavel.codebeamer.wicket.pages.account;

import com.oblavel.codebeamer.manager.support.SshAuthorizedKeyWriter;
import com.oblavel.codebeamer.persistence.dao.UserKeyDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserKeyDto;
import com.oblavel.codebeamer.scm.ssh.SSHPublicKeyEncoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.PageParameters;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextArea;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.ComponentFeedbackPanel;
import org.apache.wicket.model.Model;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.validator.AbstractValidator;

public class AccountSshKeys extends AbstractUserAccountPage {
	
	
	private static final Logger logger =  Logger.getLogger(AccountSshKeys.class);

	/**
	 * Number of blank rows added when the page loads and on each "add more" press.
	 */
	protected static final int EXTRA_ENTRIES = 2;
	
	@SpringBean
    private UserKeyDao userKeyDao;
	
	@SpringBean 
	private SshAuthorizedKeyWriter sshAuthorizedKeyWriter;
	
	private UserDto user;
	
	/**
	 * Backing list of the key `ListView`: `setObject` replaces a row's entry with a newly parsed
	 * key, or with null when the text is cleared.
	 */
	private List<UserKeyDto> userKeys; 
	
	/**
	 * Stays null when the user is invalid, since the file is never read then, so the validator
	 * skips its duplicate check.
	 */
	private List<String> authorizedKeys;
	
	public AccountSshKeys(PageParameters parameters) {
		this.user = getUserByParameters(parameters);
		
		
		Form form = new Form("form");
		
		Button saveButton = new Button("saveButton") {
	    	@Override
			public void onSubmit() {
	    		saveKeys();
	    		goBackToUserAccountInfoPage(user);
	        }
		}; 
		form.add(saveButton);
		
		Button addMoreButton = new Button("addMoreButton") {
			@Override
			public void onSubmit() {
	    		addMoreUserKeys();
	        }
		}.setDefaultFormProcessing(false);
		
		form.add(addMoreButton);
		
		Button cancelButton = new Button("cancel") {
			@Override
			public void onSubmit() {
				goBackToUserAccountInfoPage(user);
	        }
		};
		// Skips validation so that invalid key text does not stop the user from leaving the page.
		cancelButton.setDefaultFormProcessing(false);
		form.add(cancelButton);
		
		body.add(form);
		
		if (user == null) {
			// if the user is invalid
			this.userKeys = Collections.emptyList();
			getGlobalMessages().error("account.sshkeys.error.invalid.user.id",
					parameters.get("user_id"));
			form.setVisible(false);
		} else {
			// Copied into an `ArrayList` so that `addMoreUserKeys` can append rows to it.
			this.userKeys = new ArrayList<UserKeyDto>(userKeyDao.findAll(user));	
			addMoreUserKeys();
			// Must run before any submit is validated, because `SshKeyValidator` checks keys
			// against the lines read here.
			readKeysFromAuthorizedFiles();
		}
		
		SshKeyValidator sshKeyValidator = new SshKeyValidator();
		ListView<UserKeyDto> sshKeysList = new ListView<UserKeyDto>("keys", userKeys) {
			public void populateItem(final ListItem item) {
				final UserKeyDto key = (UserKeyDto) item.getModelObject();
				// On submit, the text is trimmed and parsed into a fresh `UserKeyDto` that
				// replaces the row's object. If parsing throws, the exception is only logged and
				// the row keeps its previous key.
				Model<String> keyModelObject = new Model<String>() {
					@Override
					public String getObject() {
						return SSHPublicKeyEncoder.encodePublicSSHKey(key);
					}

					@Override
					public void setObject(String object) {
						try {
							String sshKey = StringUtils.trimToNull(object);
							if (sshKey != null) {
								UserKeyDto uk = SSHPublicKeyEncoder.parsePublicSSHKey(sshKey);
								// The parsed key carries no owner, so the owner of the row it
								// replaces is copied over.
								uk.setUser(key.getUser());
								item.setModelObject(uk);
							} else {
								// blank entry: clear the model object, null entries are skipped on save
								item.setModelObject(null);
							}
						} catch (Throwable ex) {
							logger.warn(ex.toString(), ex);
						}
					}
				};
				TextArea userKey = new TextArea("key", keyModelObject);
				userKey.add(sshKeyValidator);
				item.add(userKey);
				ComponentFeedbackPanel errors = new ComponentFeedbackPanel("keyValidationErrors", userKey);
				item.add(errors);
			}
		};
		// Keeping the items across requests keeps each text area's entered input and its
		// validation errors when the page renders again.
		sshKeysList.setReuseItems(true);
		form.add(sshKeysList);
	}
	
	private void addMoreUserKeys() {
		// Every extra row holds this same blank instance; an edit replaces the row's object, so
		// the instance itself is never changed.
		UserKeyDto newUserKey = new UserKeyDto(user, "", "", "", null);
		for (int i = 0; i < EXTRA_ENTRIES; ++i) {
			userKeys.add(newUserKey);
		}
	}

	/**
	 * Since the title contains html codes, actionMenuBarEscapeModelStrings is set to false
	 */
	@Override
	protected Model<String> getActionMenuBarContent() {
		actionMenuBarEscapeModelStrings = false;
		return new Model<String>() {
			@Override
			public String getObject() {
				return String.format("Public SSH Keys - Account&nbsp;&nbsp;<span class=\"titlenormal\" >%s</span>",
					user == null ? "#" : StringEscapeUtils.escapeHtml(user.getName()));
			}
		};
	}

	class SshKeyValidator  extends AbstractValidator {
		@Override
		protected void onValidate(IValidatable validatable) {
			String key = validatable.getValue().toString();
			
			if (StringUtils.isNotBlank(key)) {
				try {
					SSHPublicKeyEncoder.parsePublicSSHKey(key);
				} catch (Throwable ex) {
					error(validatable);
				}
			}
			
			// check if the key is already in the authorized keys file
			if (authorizedKeys != null) {
				String strippedKey = null;
				// For "ssh-rsa AAAAB3 me@host" (two spaces) the last word is cut, leaving "ssh-rsa
				// AAAAB3", which is then matched as a substring of each file line. With a single
				// space the whole trimmed text is used.
				if (StringUtils.countMatches(key, " ") > 1) {
					/* correct keys have the format "ssh-rsa <key> <user>" or "ssh-rsa <key> <rest-of-the-keyline>", 
					 * take only the first two */
					strippedKey = StringUtils.trimToEmpty(StringUtils.substringBeforeLast(key, " "));
				} else {
					strippedKey = StringUtils.trimToEmpty(key);
				}
				for (String keyline : authorizedKeys) {
					if (StringUtils.contains(keyline, strippedKey)) {
						error(validatable);
					}
				}
			}
		}
	}
	
	@Override
    public String getModule() {
		return "account_info";
	}

	@Override
    public String getPageTitle() {
		return "Public SSH Keys";
	}

	private void saveKeys() {
		// duplicated keys are filtered out;
		// SSHPublicKeyEncoder.encodePublicSSHKey() provides the key for comparison
		Set<String> uniqueKeys = new HashSet<String>();
		
		List<UserKeyDto> newUserKeys = new ArrayList<UserKeyDto>();
		for (UserKeyDto userKey : userKeys) {
			if (userKey != null) {
				try {
					// The encoded form is the comparison key, so when two rows hold the same key
					// only the first is kept.
					String sshKey = SSHPublicKeyEncoder.encodePublicSSHKey(userKey);
					if (sshKey != null && !uniqueKeys.contains(sshKey)) {
						uniqueKeys.add(sshKey);
						newUserKeys.add(userKey);
					}
				} catch (Throwable ex) {
					logger.warn(ex.toString(), ex);
				}
			}
		}
		// Deletes everything and then recreates, so the saved set exactly matches the rows; if
		// every row is blank, the user ends up with no keys.
		userKeyDao.deleteAll(user);
		if (!newUserKeys.isEmpty()) {
			userKeyDao.create(newUserKeys);
		}
		
		// Regenerates the authorized keys file so that it reflects the database change just made.
		sshAuthorizedKeyWriter.write();
	}
	
	/**
	 * Read public SSH keys from the authorized keys file
	 * except the codebeamer managed part
	 */
	private void readKeysFromAuthorizedFiles() {
		File authorized_keys = sshAuthorizedKeyWriter.getFile();
		authorizedKeys = new ArrayList<String>(5);
		if (authorized_keys.isFile()) {
			// just go until the codebeamer mark
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(authorized_keys));
				String line = null;
				while ((line = reader.readLine()) != null) {
					line = StringUtils.trim(line);
					// Comment lines are skipped. Reading stops at the first line starting with
					// "#CodeBeamer", so keys in the managed part after it are never treated as
					// existing duplicates.
					if (!StringUtils.startsWith(line, "#")) {
						authorizedKeys.add(line);
					}
					if (StringUtils.startsWith(line, "#CodeBeamer")) {
						break;
					}
				}
			} catch (IOException ex) {
				logger.warn(ex.toString(), ex);
			} finally {
				// Closed in `finally` so the file handle is released even when reading fails
				// part-way.
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException ex) {
						logger.warn(ex.toString(), ex);
					}
				}
			}
		}
	}
}
