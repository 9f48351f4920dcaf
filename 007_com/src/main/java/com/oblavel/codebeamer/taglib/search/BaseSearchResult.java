/*
 * Builds the HTML pieces for one search hit that wraps a DTO: links, icon URL and colour, dates,
 * image tags and the list of searchable property text. The constructor captures the current user,
 * context path and request once, and every builder puts that context path in front of relative
 * URLs. The getReference overloads all end in the fullest buildLink overload, which renders a
 * displaytag Anchor. getPropertyContent reads the current user's permissions from EntityCache,
 * walks the annotated properties of a DTO, and drops email, company and the value a subclass
 * returns from getReferencePropertyValue.
 */
package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.search.IdentifiableDtoIndexer;
import com.oblavel.codebeamer.search.PropertiesToFieldsCollector;
import com.oblavel.codebeamer.search.PropertyFieldAssignment;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;
import com.oblavel.codebeamer.utils.FancyDate;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.displaytag.util.Anchor;
import org.displaytag.util.DefaultHref;
import org.displaytag.util.Href;

/**
 * Base class for result items
 *
 */
public abstract class BaseSearchResult<T extends BaseDto> implements SearchResultItem {

	/**
	 * Captured once in the constructor, so every link built by this item shares the same context
	 * path and user.
	 */
	protected final String contextPath;
	protected final UserDto user;
	protected final HttpServletRequest request;
	
	/**
	 * Not final, so subclasses may replace the wrapped DTO after construction; getIconUrl and
	 * getIconBgColor read it on each call.
	 */
	protected T dto;
	
	protected BaseSearchResult(HttpServletRequest request, T dto) {
		this.user = ControllerUtils.getCurrentUser(request);
		this.contextPath = request.getContextPath();
		this.request = request;
		this.dto = dto;
	}
	
	public T getDto() {
		return dto;
	}
	
	public String getContextPath() {
		return this.contextPath;
	}
	
	public UserDto getUser() {
		return this.user; 
	}
	
	/**
	 * Return the reference line with highlighted changes
	 * 
	 * @param _dto - DTO to display link to
	 * @param keyAndId - will be placed before the link
	 * @param text
	 * @param highlighter
	 * @return
	 */
	public String getReference(ReferableDto _dto, String keyAndId, String text, LuceneHighlighter highlighter) {
		// The highlighter output decides the path: any fragment gives the highlighted link, while
		// none falls back to the plain reference with escaped text.
		List<String> highlights = highlighter.getHighlights(text, false);
		if (!highlights.isEmpty()) {
			// Fragments are joined with no separator. The link then gets escaping turned off, so
			// the fragments and keyAndId reach the page as they are.
			String highlightedText = StringUtils.join(highlights, "");
			return buildLink(contextPath + _dto.getUrlLink(), insertKeyAndId(keyAndId, highlightedText), false);
		}
		
		return getReference(_dto, insertKeyAndId(keyAndId,text));
	}

	/**
	 * @param keyAndId
	 * @param text
	 * @return
	 */
	private String insertKeyAndId(String keyAndId, String text) {
		String result = text;
		// A null or empty key leaves the text unchanged. For example, key "BUG-12" and text "Login
		// fails" give "BUG-12 Login fails".
		if (StringUtils.isNotEmpty(keyAndId)) {
			result = String.format("%s %s", keyAndId, text);
		}
		return result;
	}
	
	/**
	 * Return the reference line with highlighted changes
	 * 
	 * @param _dto - DTO to display link to
	 * @param text
	 * @param highlighter
	 * @return
	 */
	public String getReference(ReferableDto _dto, String text, LuceneHighlighter highlighter) {
		return getReference(_dto, null, text, highlighter);
	}
	
	/**
	 * @param _dto - DTO to get link to
	 * @return default reference
	 */
	public String getReference(ReferableDto _dto, String text) {
		// With no text, the interwiki link becomes the label. This happens when both key and text
		// reach here as null.
		if (text==null) {
			text = _dto.getInterwikiLink();
		}
		return buildLink(contextPath + _dto.getUrlLink(), text);
	}

	/**
	 * @param _dto
	 * @return
	 */
	public String getWikilink(ReferableDto _dto) {
		return _dto.getInterwikiLink();
	}
	
	/**
	 * @return URL to the icon of this dto
	 */
	public String getIconUrl() {
		return contextPath + ColoredEntityIconProvider.getInstance().getIconUrl(dto);
		
	}
	
	/**
	 * @return Background color of the icon
	 */
	public String getIconBgColor() {
		return ColoredEntityIconProvider.getInstance().getIconBgColor(dto);
	}
	
	/**
	 * Build Anchor element according to the given parameters
	 * 
	 * @param href
	 * @param param
	 * @param title
	 * @param htmlClass
	 * @param text
	 * @param escape
	 * @return
	 */
	protected String buildLink(String href, Map<String, String> param, String title, String htmlClass, String text, boolean escape) {
		// Handles null parameters, class and title: it adds each one only when it is present. The
		// title is escaped under the same flag as the text.
		Href ref = new DefaultHref(href);
		if (param != null) {
			ref.addParameterMap(param);
		}
		
		Anchor a = new Anchor(ref, escape ? StringEscapeUtils.escapeHtml(text) : text);
		
		if (!StringUtils.isEmpty(htmlClass)) {
			a.setClass(htmlClass);
		}
		
		if (!StringUtils.isEmpty(title)) {
			a.setTitle(escape ? StringEscapeUtils.escapeHtml(title) : title);
		}
		
		return a.toString();
	}
	
	/**
	 * Build anchor element according to the given parameters
	 * 
	 * @param href
	 * @param param
	 * @param text
	 * @param escape
	 * @return
	 */
	protected String buildLink(String href, Map<String, String> param, String text, boolean escape) {
		return buildLink(href, param, null, null, text, escape);
	}
	
	/**
	 * Build anchor element with escaped text and without a style
	 * 
	 * @param href
	 * @param param
	 * @param text
	 * @return
	 */
	protected String buildLink(String href, Map<String, String> param, String text) {
		return buildLink(href, param, null, null, text, true);
	}
	
	/**
	 * Build anchor element with escaped text without a style
	 * 
	 * @param href
	 * @param title
	 * @param text
	 * @return
	 */
	protected String buildLink(String href, String title, String text) {
		return buildLink(href, null, title, null, text, true);
	}
	
	/**
	 * Build anchor element with or without text escape and without a style
	 *  
	 * @param href
	 * @param text
	 * @param escapeText
	 * @return
	 */
	protected String buildLink(String href, String text, boolean escapeText) {
		return buildLink(href, null, null, null, text, escapeText);
	}
	
	/**
	 * Build anchor element with escaped text and without a style
	 * 
	 * @param href
	 * @param text
	 * @return
	 */
	protected String buildLink(String href, String text) {
		return buildLink(href, null, null, null, text, true);
	}
	
	
	/**
	 * @param date
	 * @return formatted date according to the user's timeZone or null if param date is null
	 */
	protected String buildFormattedDate(Date date) {
		// Uses the user captured at construction, so the formatting follows the viewer rather than
		// the DTO's owner.
		if (date!=null) {
		    FancyDate formattedDate = new FancyDate(date, user, false).setHtmlFormat();
			return formattedDate.toString();
		}
		else {
			return null;
		}
	}
	
	/**
	 * Build a HTML image element
	 * @param imageUrl
	 * @param title
	 * @return null if imageUrl is null
	 */
	protected String buildImageLink(String imageUrl, String title) {
		if (imageUrl!=null) {
			// The URL is taken as relative to the context path. For example, "/img/a.png" under
			// "/cb" gives src "/cb/img/a.png". The title attribute is written only when a title is
			// given.
			StringBuilder image = new StringBuilder("<img src=\"" + contextPath + imageUrl + "\" ");
			if (title!=null) {
				image.append("title=\"" + title + "\"");
			}
			image.append("></img>");
			return image.toString();
		}
		else {
			return null;
		}
	}
	
	/**
	 * Build a HTML image element without a title
	 * @param imageUrl
	 * @return null if imageUrl is null
	 */
	protected String buildImageLink(String imageUrl) {
		return buildImageLink(imageUrl, null);
	}

	/**
	 * Derived classes should override
	 */
	@Override
	public SortedSet<SearchResultMeta> getMetadata() {
		// Returns a new empty set on each call, so callers can add to it without affecting other
		// items.
		return new TreeSet<SearchResultMeta>();
	}
	
	/**
	 * Extract all interesting content of a BaseDto taking the used PropertiesToFields annotation into account
	 * 
	 * @param _dto
	 * @return
	 */
	protected List<String> getPropertyContent(BaseDto _dto) {
		// Permissions belong to the viewing user, not to the DTO. They are read once per call and
		// apply to every property below.
		EntityCache cache = EntityCache.getInstance( user );
		int perm = cache.getUserPermissions();

		// lets check what permissions we have
		boolean canViewCompany = UserPermission.account_company_view.check(perm);
		boolean canViewEmail = UserPermission.account_email_view.check(perm);
		
		PropertiesToFieldsCollector collector = new PropertiesToFieldsCollector();
		// Which properties count is decided by the DTO's runtime class.
		List<PropertyFieldAssignment> pfaList = collector.getPropertiesToFieldsForDto( _dto.getClass() );
		List<String> contents = new LinkedList<String> ();
		for (PropertyFieldAssignment pfa : pfaList) {
			try {
				// Any failure reading or rendering a property is swallowed by the catch below, and
				// that property is skipped. A null value also ends there: it matches no instanceof
				// test and fails at toString.
				Object object = PropertyUtils.getProperty(_dto, pfa.getProperty());
				// The branch order decides how a value expands. A user adds its id, name and last
				// name, and adds company and email only with the matching permissions.
				if (object instanceof UserDto) {
					UserDto userDto = (UserDto) object;
					if (userDto.getId() != null) {
						contents.add(String.valueOf(userDto.getId()));
					}
					
					String name = userDto.getName();
					if ( name!=null) {
						contents.add(name);
					} 
					
					String lastName = userDto.getLastName();
					if (lastName != null) {
						contents.add(lastName);
					}
					
					// TODO: add aliasname of the user?
					if ( canViewCompany && userDto.getCompany() != null) {
						contents.add(userDto.getCompany());
					}
					
					if ( canViewEmail && userDto.getEmail() != null) {
						contents.add(userDto.getEmail());
					}
				} else if (object instanceof NamedDto) {
					NamedDto namedDto = (NamedDto)object;
					if ( namedDto.getName()!=null) {
						contents.add(namedDto.getName());
					}
				} else if (object instanceof Date) {
					// Dates are written with the indexer's own conversion, so the shown text
					// matches what was indexed.
					String date = IdentifiableDtoIndexer.dateToString((Date) object);
					contents.add(date);
				} else {
					
					// handle other properties
					String value = object.toString();
					String prop = pfa.getProperty();
					
					// Plain values are skipped in three cases: an "email" property without the
					// email permission, the company property without the company permission, and
					// any value equal to the reference value, which already appears in the link.
					if ( (prop.equals("email") && !canViewEmail) ||
					     (prop.equals(IdentifiableDtoIndexer.COMPANY_PROPERTY) && !canViewCompany) ||
					     // do not handle the value it is the same as the ref. 
					     (StringUtils.equals(value,getReferencePropertyValue())) ) {

						// do not display email or company without the privileges for that
						continue;
					}
					
					contents.add(value);
				}
			} catch (Throwable e) {
			}
		}
			
		// The project is appended after all properties, whatever the annotation list holds.
		if (ProjectAwareDto.class.isInstance(_dto) && ((ProjectAwareDto)_dto).getProject()!=null) {
			contents.add(String.valueOf(((ProjectAwareDto)_dto).getProject().toString()));
		}
		
		// Exact class equality is used, so subclasses of TrackerItemDto get no attachment
		// descriptions.
		if (_dto.getClass().equals(TrackerItemDto.class)) {
			addCommentsToList(contents, (TrackerItemDto)_dto);
		}
		
		return contents;
	}

	/**
	 * Adds the non-blank attachment descriptions of the item
	 * @param contents
	 * @param _dto
	 */
	private void addCommentsToList(List<String> contents, TrackerItemDto _dto) {
		// A null or empty attachment list adds nothing. Blank descriptions are skipped one by one.
		List<? extends ArtifactDto> attachments = _dto.getAttachments();
		if (attachments!=null && attachments.size()>0) {
			for (ArtifactDto attachment : attachments) {
				if (StringUtils.isNotBlank(attachment.getDescription())) {
					contents.add(attachment.getDescription());
				}
			}
		}
	}
	
	/**
	 * @param userDto
	 * @param httpRequest
	 * @return formatted reference according to user's visibility level
	 */
	protected String getUserLink(UserDto userDto, HttpServletRequest httpRequest) {
		if (userDto!=null) {
			// With a request, the user manager builds a linked reference. Without one, only the
			// alias name is returned. A null user gives an empty string, never null.
			return httpRequest!=null ? UserManager.getInstance().getReference(httpRequest, userDto) : UserManager.getInstance().getAliasName(userDto);
		} else {
			return "";
		}
	}
	

	/**
	 * Return the string value which will never be evaluated.
	 * The getReference() will return this string therefore no
	 * property field should contain this value to avoid duplications.
	 * Redundancy in the hit list does not help the end user.
	 * 
	 * @return
	 */
	protected String getReferencePropertyValue() {
		// By default this returns null. StringUtils.equals with a non-null value and null is
		// false, so no plain value is filtered until a subclass overrides this.
		return null;
	}
}
