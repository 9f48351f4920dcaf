/*
 * Formats the columns of a user search results table. Each getter casts the current row item to
 * UserDto and returns either the plain value when exporting or an HTML fragment passed through
 * highlight when displaying. Email, company, phone, mobile and skills are masked with asterisks
 * unless the viewing user's cached permissions allow them. A missing item yields nullString, which
 * is empty for export and "--" on screen.
 */
package com.oblavel.codebeamer.ui.view.table.search;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;

import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.displaytag.model.TableModel;

public class UserSearchDecorator extends AbstractSearchDecorator {

	private static final Logger log = Logger.getLogger(UserSearchDecorator.class);

	@Override
	public void init(PageContext context, Object decorated, TableModel tblModel) {
		super.init(context, decorated, tblModel);
		log.debug("Initialized.");
	}

	public String getName() {
		UserDto item = (UserDto)getItem();
		// A missing item is logged with a stack trace so the caller can be located, but rendering
		// goes on with the placeholder instead of failing the whole table.
		if (item == null) {
			Exception ex = new RuntimeException("Unset user");
			log.error(ex.getMessage(), ex);
			return nullString();
		}

		// Export gets the raw name, while display delegates to convertUsersToString with the
		// current highlighter.
		if (export) {
			return item.getName();
		} else {
			return convertUsersToString(item, getHighlighter());
		}
	}

	@SuppressWarnings("squid:S1764")
	public String getRealName() {
		UserDto item = (UserDto)getItem();
		if (item == null) {
			return nullString();
		}

		String name = item.getRealName();
		if (export) {
			return name;
		} else {
			return highlight(name);
		}
	}

	public String getEmail() {
		UserDto item = (UserDto)getItem();
		if (item == null) {
			return nullString();
		}

		// The check uses the viewing user (the inherited user field), not the listed one, so the
		// whole column is masked for every row when the viewer lacks account_email_view.
		if (!EntityCache.getInstance(user).hasPermission(UserPermission.account_email_view)) {
			return "********";
		}

		String email = item.getEmail();
		if (export) {
			return (email!=null?email:"--");
		} else {
			if (email != null) {
				email = "<A HREF=\"mailto:" + StringEscapeUtils.escapeHtml(email) + "\">" + highlight(email) + "</A>";
			} else {
				email = "--";
			}
			return email;
		}
	}

	public String getCompany() {
		UserDto item = (UserDto)getItem();
		if (item == null) {
			return nullString();
		}

		if (!EntityCache.getInstance(user).hasPermission(UserPermission.account_company_view)) {
			return "********";
		}

		String company = item.getCompany();
		if (export) {
			return (company!=null?company:"--");
		} else {
			// A blank company, not only a null one, falls back to "--" on screen, whereas export
			// returns an empty string unchanged.
			if (StringUtils.isBlank(company)) {
				company = "--";
			}

			return highlight(company);
		}
	}

	public String getPhone() {
		UserDto item = (UserDto)getItem();
		if (item == null) {
			return nullString();
		}

		if (!EntityCache.getInstance(user).hasPermission(UserPermission.account_phone_view)) {
			return "********";
		}

		String phone = item.getPhone();
		if (export) {
			return (phone!=null?phone:"--");
		} else {
			// A blank number renders as emptyString rather than as a link, while export
			// substitutes "--" only for null.
			if (StringUtils.isNotBlank(phone)) {
				phone = "<A HREF=\"callto://" + StringEscapeUtils.escapeHtml(phone) + "\">" + highlight(phone) + "</A>";
			} else {
				phone = emptyString();
			}
			return phone;
		}
	}

	public String getMobile() {
		UserDto item = (UserDto)getItem();
		if (item == null) {
			return nullString();
		}

		// Mobile reuses account_phone_view, so one permission governs both phone columns.
		if (!EntityCache.getInstance(user).hasPermission(UserPermission.account_phone_view)) {
			return "********";
		}

		String phone = item.getMobile();
		if (export) {
			return (phone!=null?phone:"--");
		} else {
			if (StringUtils.isNotBlank(phone)) {
				phone = "<A HREF=\"callto://" + StringEscapeUtils.escapeHtml(phone) + "\">" + highlight(phone) + "</A>";
			} else {
				phone = emptyString();
			}
			return phone;
		}
	}

	public String getSkills() {
		UserDto item = (UserDto)getItem();
		if (item == null) {
			return nullString();
		}

		if (!EntityCache.getInstance(user).hasPermission(UserPermission.account_skills_view)) {
			return "********";
		}

		String skills = item.getSkills();
		if (export) {
			// Skills fall back to emptyString rather than "--" in both modes.
			return (skills!=null?skills:emptyString());
		} else {
			if(StringUtils.isBlank(skills)) {
				skills = emptyString();
			}

			return highlight(skills);
		}
	}

	/**
	 * Export leaves cells blank, while screen display shows "--".
	 */
	private String nullString() {
		return export ? "" : "--";
	}
}
