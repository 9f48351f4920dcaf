/*
 * Presents one user as a search result. The content comes from the user's properties and the
 * reference from the user name. getMetadata adds labelled entries for registration date, wiki
 * link, names, contact and company details to the base set. The email entry depends on whether the
 * EntityCache for the user field grants account_email_view, so the result depends on who is
 * looking.
 */
package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.taglib.search.SearchResultMeta.MetaDetailLevel;

import java.util.List;
import java.util.SortedSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

public class UserSearchResult extends BaseSearchResult<UserDto> implements SearchResultItem {
	/**
	 * Defines the order of the Metadata
	 */
	protected enum MetaOrder {
		REGISTEREDAT, REALNAME, FIRSTNAME, LASTNAME, EMAIL, PHONE, COUNTRY, CITY, COMPANY, WIKILINK
	};
	
	public UserSearchResult(UserDto userDto, HttpServletRequest request, PageContext context) {
		super(request, userDto);
	}

	@Override
	public List<String> getContent() {
		return getPropertyContent(getDto());
	}

	@Override
	public SortedSet<SearchResultMeta> getMetadata() {
		SortedSet<SearchResultMeta> metas = super.getMetadata();

		// The registration date entry has an empty label and a value formatted by
		// buildFormattedDate.
		metas.add(new SearchResultMeta(MetaOrder.REGISTEREDAT, "", buildFormattedDate(getDto().getRegistryDate()), 
				MetaDetailLevel.ESSENTIAL));
		// Unlike the other entries, the wiki link entry is built with the DTO itself in place of a
		// detail level.
		metas.add(new SearchResultMeta(MetaOrder.WIKILINK, "Wiki",
				getDto().getInterwikiLink(), getDto()));
		metas.add(new SearchResultMeta(MetaOrder.REALNAME, "Name", 
				getDto().getRealName(), MetaDetailLevel.ESSENTIAL));
		metas.add(new SearchResultMeta(MetaOrder.FIRSTNAME, "First name", 
				getDto().getFirstName(), MetaDetailLevel.ADVANCED));
		metas.add(new SearchResultMeta(MetaOrder.LASTNAME, "Last name", 
				getDto().getLastName(), MetaDetailLevel.ADVANCED));

		EntityCache cache = EntityCache.getInstance(user);
		// Without account_email_view no email entry is added at all, and getEmail repeats the same
		// check on its own.
		if (cache.hasPermission(UserPermission.account_email_view)) {
			metas.add(new SearchResultMeta(MetaOrder.EMAIL, "Email address", 
					getEmail(), MetaDetailLevel.ESSENTIAL));
		}
		metas.add(new SearchResultMeta(MetaOrder.PHONE, "Phone", 
				getDto().getPhone(), MetaDetailLevel.ADVANCED));
		metas.add(new SearchResultMeta(MetaOrder.COUNTRY, "Country", 
				getDto().getCountry(), MetaDetailLevel.ADVANCED));
		metas.add(new SearchResultMeta(MetaOrder.CITY, "City", 
				getDto().getCity(), MetaDetailLevel.ADVANCED));
		metas.add(new SearchResultMeta(MetaOrder.COMPANY, "Company", 
				getDto().getCompany(), MetaDetailLevel.ADVANCED));
		
		return metas;
	}

	@Override
	public String getReference(LuceneHighlighter highlighter) {
		return getReference(getDto(), getDto().getName(), highlighter);
	}

	@Override
	public String getReference() {
		return getReference(getDto(), getDto().getName());
	}

	private String getEmail() {
		// Returns null when there is no DTO, the permission is missing or the user has no email.
		// For an address x the result is a link to mailto:x with x as its text.
		if (getDto() != null) {
			EntityCache cache = EntityCache.getInstance(user);
			if (cache.hasPermission(UserPermission.account_email_view)) {
				String email = getDto().getEmail();
				if (email != null) {
					return buildLink("mailto:" + email, email);
				}
			}
		}
		return null;
	}

	@Override
	protected String getReferencePropertyValue() {
		return getDto().getName();
	}

}
