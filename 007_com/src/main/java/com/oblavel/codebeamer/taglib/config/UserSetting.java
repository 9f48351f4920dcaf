/*
 * Looks up one preference value for a user and either stores it under a page attribute or prints
 * it into the page. The user id comes from the tag attribute or, if that is absent, from the
 * current user. The setting may be given as a number or as a name, which is resolved through the
 * controller's UserSetting type. Any missing or unreadable value falls back to the default. All
 * attributes are reset after each use.
 */
package com.oblavel.codebeamer.taglib.config;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.tags.RequestContextAwareTag;

/**
 * Returns an user preferences setting.
 *
 */
public class UserSetting extends RequestContextAwareTag {

	private String userId = null;
	private String setting = null;
	private String varName = null;
	private String defaultValue = "";
	
	/** The user dao. */
	@Autowired
    private transient UserDao userDao;

    /**
     * Constructor
     */
	public UserSetting() {
        // Starts from the same cleared state that each tag use ends with.
        init();
	}

	public void setUserId(String uid) {
		this.userId = StringUtils.trimToNull(uid);
	}
	
	public void setSetting(String s) {
		this.setting = StringUtils.trimToNull(s);
	}
	
	public void setVar(String v) {
		this.varName = StringUtils.trimToNull(v);
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
	

	@Override
	public int doStartTagInternal() throws JspException {
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		// The DAO is wired on first use if it was not injected when the tag instance was created.
		if (userDao == null) {
			ControllerUtils.autoWire(this, request);
		}
		
		String userSetting = null;
		
		try {
			int uid = -1;
			if (StringUtils.isEmpty(userId)) {
				UserDto currentUser = ControllerUtils.getCurrentUser(request);
				if ((currentUser != null) && (currentUser.getId() != null)) {
					uid = currentUser.getId();
				}
			} else {
				// NumberUtils.toInt gives 0 for non-numeric text, so for example "abc" leaves uid
				// at 0 and the lookup below is skipped.
				uid = NumberUtils.toInt(userId);
			}
			
			// A numeric setting such as "12" is used directly. Text such as "foo" converts to 0
			// and is looked up by its upper-cased name. A null setting throws here and becomes the
			// JspException below.
			int st = NumberUtils.toInt(setting);
			if (st <= 0) {
				final com.oblavel.codebeamer.controller.usersettings.UserSetting settingByName = com.oblavel.codebeamer.controller.usersettings.UserSetting
						.valueOf(setting.toUpperCase());
				if (settingByName != null) {
					st = settingByName.getId();
				}
			}

			// Both ids must be positive. Otherwise userSetting stays null and the default is
			// written.
			if ((uid > 0) && (st > 0)) {
				Integer userSettingKey = st;

				try {
					final Map<Integer, String> userPreferences = userDao.getUserPreferences(Integer.valueOf(uid), Collections.singletonList(userSettingKey));
					if (userPreferences != null) {
						userSetting = userPreferences.get(userSettingKey);
					}
				} catch(Throwable e) {
					logger.info("Can not get UserSetting value <" + userSetting + ">", e);
				}
			}				
		} catch (Throwable ex) {
			throw new JspException("Error: " + ex.getMessage(), ex);
		} finally {
			// This runs even when a JspException is thrown. Only a null value is replaced by
			// defaultValue; an empty stored preference is kept.
			userSetting = StringUtils.defaultString(userSetting, defaultValue);
			if (varName != null) {
				pageContext.setAttribute(varName, userSetting);
			} else {
				try {
					pageContext.getOut().print(userSetting);
				} catch (IOException ex) {
					throw new JspException(ex);
				}
			}
			
			// Clears the attributes so a reused tag instance starts without values from its
			// previous use.
			init();
		}

		return SKIP_BODY;
	}

	/**
	 * Initialize the object variables.
	 */
	private void init() {
		userId = null;
		setting = null;
		varName = null;
		defaultValue = "";
	}
}
