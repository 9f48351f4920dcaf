/*
 * Page where a user edits their public SSH keys: the loaded keys plus blank rows appear as text
 * areas, each backed by a key DTO, and uploaded key files fill the first empty row. Each text area
 * converts between the DTO and its encoded text through SSHPublicKeyEncoder. A field validator
 * checks that each entry parses, then a form validator rejects reserved keys, keys of other active
 * users and duplicates inside the form. Saving replaces all of the user's stored keys in one
 * transaction and rewrites the authorized-keys output.
 */
package com.oblavel.codebeamer.wicket.pages.account;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.manager.support.SshAuthorizedKeyWriter;
import com.oblavel.codebeamer.persistence.dao.UserKeyDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserKeyDto;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.scm.ssh.SSHPublicKeyEncoder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.PageParameters;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.form.TextArea;
import org.apache.wicket.markup.html.form.upload.FileUpload;
import org.apache.wicket.markup.html.form.upload.FileUploadField;
import org.apache.wicket.markup.html.form.validation.AbstractFormValidator;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.ComponentFeedbackPanel;
import org.apache.wicket.model.Model;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.apache.wicket.util.collections.MicroMap;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.validator.AbstractValidator;
import org.springframework.transaction.TransactionStatus;

public class AccountSshKeys extends AbstractUserAccountPage {
	
	private static final Logger logger = Logger.getLogger(AccountSshKeys.class);
	
	@SpringBean
	private UserKeyDao userKeyDao;
	@SpringBean
	private SshAuthorizedKeyWriter sshAuthorizedKeyWriter;
	@SpringBean
	private TransactionSupport transactionSupport;
	
	/**
	 * Null when the request parameters name no valid user; in that case the form is hidden so none
	 * of its handlers or validators run.
	 */
	private UserDto user;
	
	/**
	 * Backing list for the ListView: one entry per text area row, in display order.
	 */
	private List<UserKeyDto> userKeys;
	
	/**
	 * Number of blank rows added on load and on each "add more" click.
	 */
	protected static final int EXTRA_ENTRIES = 2;

	public AccountSshKeys(PageParameters parameters) {
		user = getUserByParameters(parameters);
		
		final Form form = new Form("form");
		form.add(new Button("saveButton") {
			@Override
			public void onSubmit() {
				if(AccountSshKeys.this.saveKeys()){			
					goBackToUserAccountInfoPage(user);
				}
			}
		});
		// Skips validation and model updates, so text already typed into the rows is not written
		// back before the new rows are added.
		form.add(new Button("addMoreButton") { 
			@Override
			public void onSubmit() {
				AccountSshKeys.this.addMoreUserKeys();
			}
		}.setDefaultFormProcessing(false));
		Button cancel = new Button("cancel") {
			@Override
			public void onSubmit() {
				goBackToUserAccountInfoPage(user);
			}
		};
		cancel.setDefaultFormProcessing(false);
		form.add(cancel);
		
		body.add(form);

		// With no user the list is immutable and empty, and hiding the form keeps every handler
		// that changes the list from being called.
		if(user == null){
			userKeys = Collections.emptyList();

			getGlobalMessages().error("account.sshkeys.error.invalid.user.id", parameters.get("user_id"));
			form.setVisible(false);
		}else{
			userKeys = new ArrayList<UserKeyDto>(userKeyDao.findAll(user));
			
			addMoreUserKeys();
		}
		
		final SshKeyValidator sshKeyValidator = new SshKeyValidator();
		
		final ListView<UserKeyDto> sshKeysList = new ListView<UserKeyDto>("keys", userKeys) {
		    @Override public void populateItem(final ListItem item) {
		        // The model converts on both sides: reading encodes the row's DTO as key text, and
		        // writing parses the submitted text and puts the result, or null if parsing fails,
		        // into the list item.
		        final TextArea userKey = new TextArea("key", new Model<String>() {

					@Override
					public String getObject() {
						final UserKeyDto key = (UserKeyDto) item.getModelObject();
						final String sshKey = SSHPublicKeyEncoder.encodePublicSSHKey(key);
						return sshKey;
					}

					@Override
					public void setObject(final String object) {
						final UserKeyDto uk = convertStringKeyToUserKeyDto(object);
						item.setModelObject(uk);
					}
		        	
		        });

		        userKey.add(sshKeyValidator);
		        item.add(userKey);
		        item.add(new ComponentFeedbackPanel("keyValidationErrors", userKey));
		    }
		};
		//this is needed for the model update
        sshKeysList.setReuseItems(true);
		form.add(sshKeysList);
		// A form-level validator, so it runs after the field validators have passed and sees every
		// key text area at once.
		form.add(new ShhKeyDuplicatesValidator());
		addUploadKeyControls(form);
		
	}

	/**
	 * Returns null when no file was sent or its UTF-8 content does not parse as a key.
	 */
	private UserKeyDto getUploadedUserKey(FileUpload uploadedKey) {
		if (uploadedKey != null) {
			try {
				final String key = new String(uploadedKey.getBytes(), "UTF-8");
				final UserKeyDto uk = convertStringKeyToUserKeyDto(key);
				return uk;
			} catch (UnsupportedEncodingException neverHappens) {
				// UTF-8 is always available on the Java platform, so this is not expected to be
				// thrown.
				throw new RuntimeException(neverHappens);
			}
		}
		return null;
	}

	/**
	 * Reuses the first row whose DTO is null or has no encoded value, otherwise appends one.
	 * Example: rows [k1, empty, empty] put the upload at index 1.
	 */
	private void addUserKey(UserKeyDto uk) {
		for (int i=0; i<userKeys.size(); i++) {
			final UserKeyDto key = userKeys.get(i);
			if (key == null || key.getEncoded() == null) {
				userKeys.set(i, uk);
				return;
			}
		}
		userKeys.add(uk);
	}

	private void addUploadKeyControls(final Form form) {
		final FileUploadField uploadFile = new FileUploadField("uploadFile");
		uploadFile.add(new AbstractValidator<FileUpload>() {
			@Override
			protected void onValidate(IValidatable<FileUpload> validatable) {
				final UserKeyDto key = getUploadedUserKey(validatable.getValue());
				// Only posts a global warning and does not mark the field invalid, so submission
				// still goes on and onSubmit skips the null result.
				if (key == null) {
					getGlobalMessages().warn("user.AccountSshKeys.validate.invalid.uploaded.key");
				}

			}
		});
		form.add(uploadFile);
		
		final Button uploadSubmit = new Button("uploadSubmit") {
			@Override
			public void onSubmit() {
				final FileUpload uploadedKey = uploadFile.getFileUpload();
				final UserKeyDto uk = getUploadedUserKey(uploadedKey);
				if (uk!=null) {
					addUserKey(uk);
				}
			}
		};
		uploadSubmit.setMarkupId("uploadSubmit");
		form.add(uploadSubmit);
	}
	
	/**
	 * Trims the text and returns null for blank input. Any Throwable from parsing is logged and
	 * also turns into null, so callers test for null instead of catching exceptions. A parsed key
	 * is tied to the page's user.
	 */
	public UserKeyDto convertStringKeyToUserKeyDto(final String key) {
		try{
			final String sshKey = StringUtils.trimToNull(key);
			if (sshKey != null) {
				final UserKeyDto uk = SSHPublicKeyEncoder.parsePublicSSHKey(sshKey);
				uk.setUser(user);
				return uk;
			}
		}catch(Throwable ex){
			logger.warn(ex.toString(), ex);
		}
		return null;
	}
	
	class ShhKeyDuplicatesValidator extends AbstractFormValidator {

		/**
		 * Collects text areas with id "key" and does not descend into them, which matches the rows
		 * created by the ListView.
		 */
		private List<TextArea> findAllUserKeyTextAreas(Form form) {
			final List<TextArea> textareas = new ArrayList();
			form.visitChildren(TextArea.class, new IVisitor<TextArea>() {
				@Override
				public Object component(TextArea component) {
					if (component.getId().equals("key")) {
						textareas.add(component);
					}

					return IVisitor.CONTINUE_TRAVERSAL_BUT_DONT_GO_DEEPER;
				}
			});

			return textareas;
		}

		@Override
		public FormComponent<?>[] getDependentFormComponents() {
			return null;
		}

		@Override
		public void validate(Form<?> form) {
			// Keys are checked in order: reserved (manually maintained) first, then in use by
			// another activated user, then repeated in this form; only the first match is reported
			// for a row.
			final Set<UserKeyDto> manuallyMaintainedKeys = sshAuthorizedKeyWriter.getManuallyMaintainedKeys();
			/* find all SSH keys for User wich have different id than self id and wich are active */
			final Set<UserKeyDto> otherUsersSSHKeys = new HashSet<UserKeyDto>();
			for (UserKeyDto userKey: userKeyDao.findAll(null, null, null, "SSH")) {
				final UserDto u = userKey.getUser();
				// Keys of deactivated users are left out, so their keys can be claimed again here.
				if (!user.getId().equals(u.getId()) && u.isActivated()) {
					otherUsersSSHKeys.add(userKey);
				}
			}

			final List<TextArea> keyTextAreas = findAllUserKeyTextAreas(form);
			final Map<String, TextArea> keysToTextAreas = new HashMap<String, TextArea>();
			int idx = 0;
			for (TextArea ta : keyTextAreas) {				
				// Raw input is used because models are updated only after validation succeeds.
				final String key = ((String) ta.getInput()).trim();
				if (key.length() > 0) {
					final UserKeyDto uk = convertStringKeyToUserKeyDto(key);
					if (uk != null) {
						if (manuallyMaintainedKeys.contains(uk)) {
							error(ta, "user.AccountSshKeys.validate.reserved.key");
						}else if (otherUsersSSHKeys.contains(uk)) {
							error(ta, "user.AccountSshKeys.already.used.key");
						} else {
							// Duplicates are found by matching trimmed text, not parsed DTOs. Each
							// duplicate found takes the next number: the first pair gets idx 1,
							// and a third copy of the same key matches the first row again and
							// gets 2.
							final TextArea otherTextAreaWithSameKey = keysToTextAreas.get(key);
							if (otherTextAreaWithSameKey != null) {
								final MicroMap<String, Object> args = new MicroMap<String, Object>("idx", ++idx);
								error(ta, "user.AccountSshKeys.validate.duplicated.key", args);
								error(otherTextAreaWithSameKey, "user.AccountSshKeys.validate.duplicated.key", args);
							} else {
								keysToTextAreas.put(key, ta);
							}
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Adds the same DTO object EXTRA_ENTRIES times.
	 */
	private void addMoreUserKeys(){
		final UserKeyDto newUserKey = new UserKeyDto(user, "", "", "", null);
		for(int index=0; index<EXTRA_ENTRIES; ++index){
			userKeys.add(newUserKey);
		}
	}
	
	@Override
	protected Model<String> getActionMenuBarContent() {
		// Escaping is turned off, so the message text is rendered as markup; "#" stands in for the
		// name when there is no user.
		actionMenuBarEscapeModelStrings = false;
		return new Model<String>() {
			@Override
			public String getObject() {
				String userName = user == null ? "#" : user.getName();
				return getMessage("user.AccountSshKeys.page.actionmenubar", new Object[] {userName});
			}
		};
	}

	class SshKeyValidator extends AbstractValidator {

		@Override
		protected void onValidate(IValidatable validatable) {
			final String key = validatable.getValue().toString();
			final UserKeyDto uk = convertStringKeyToUserKeyDto(key);
			if (uk == null) {
				error(validatable, "user.AccountSshKeys.validate.invalid.key");
			}
		}
		
	}

	@Override
	public String getModule() {
		// Matches the module name MY_START is registered under in SitemeshModuleDefaults.
		return "mystart";
	}
	
	@Override
	public String getPageTitle() {
		return getMessage("user.AccountSshKeys.page.title", null, new Object[] {"Public SSH Keys"});
	}

	/**
	 * Deleting and then recreating all of the user's keys happens in a single transaction. Any
	 * exception, including one from writing the authorized keys, marks it rollback-only and shows
	 * a database error, so the stored keys stay as they were and the save button does not leave
	 * the page.
	 */
	private boolean saveKeys() {
		final Boolean result = transactionSupport.doInTransaction(new TransactionCallback<Boolean>() {
			@Override
			public Boolean doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
				try {
					userKeyDao.deleteAll(user);
					if(!userKeys.isEmpty()){
						userKeyDao.create(userKeys);
					}
					sshAuthorizedKeyWriter.write();
					return Boolean.TRUE;
				} catch (Exception ex) {
					transactionStatus.setRollbackOnly();
					getGlobalMessages().error("error.database", ex.toString());
				}
				return Boolean.FALSE;
			}
		});
		
		return result;
	}
}
