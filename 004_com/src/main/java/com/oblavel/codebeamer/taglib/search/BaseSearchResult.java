/*
 * Holds the request, current user, context path and DTO for a search result, plus helpers that
 * build anchors, image tags, formatted dates and user links. getPropertyContent turns the DTO's
 * mapped properties into text lines. It hides email and company values unless the request has the
 * matching role, and skips the value from getReferencePropertyValue. getMetadata returns an empty
 * sorted set.
 */
package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.search.IdentifiableDtoIndexer;
import com.oblavel.codebeamer.search.PropertiesToFieldsCollector;
import com.oblavel.codebeamer.search.PropertyFieldAssignment;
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

public abstract class BaseSearchResult<T extends BaseDto> implements SearchResultItem {
	protected final String contextPath;
	protected final UserDto user;
	protected final HttpServletRequest request;

	protected T dto;

	/**
	 * The request must be non-null: its context path and current user are read once here and kept
	 * for the object's lifetime.
	 */
	protected BaseSearchResult(final HttpServletRequest request, final T dto) {
		this.user = ControllerUtils.getCurrentUser(request);
		this.contextPath = request.getContextPath();
		this.request = request;

		this.dto = dto;
	}

	protected T getDto() {
		return dto;
	}

	public String getContextPath() {
		return contextPath;
	}

	public UserDto getUser() {
		return user;
	}

	/**
	 * Highlighted fragments are joined with no separator and linked unescaped so their markup
	 * stays; an empty highlight list falls back to the escaped plain text link.
	 */
	public String getReference(ReferableDto _dto, String text, LuceneHighlighter highlighter) {
		// show the referencing text -> highlighted it
		List<String> highlights = highlighter.getHighlights(text, false);
		if (!highlights.isEmpty()) {
			String joinedStrongTags = StringUtils.join(highlights, "");
			return buildLink(contextPath + _dto.getUrlLink(), joinedStrongTags, false);
		} else {
			return getReference(_dto, text);
		}
	}

	public String getReference(ReferableDto _dto, String text) {
		return buildLink(contextPath + _dto.getUrlLink(), text);
	}

	public String getWikilink(ReferableDto _dto) {
		return _dto.getInterwikiLink();
	}

	public String getIcon(ReferableDto _dto) {
		return contextPath + _dto.getIconUrl();
	}

	/**
	 * Creates an anchor tag with the given url and text.
	 * @param href the url.
	 * @param param optional request parameters appended to the url.
	 * @param title optional title of the anchor.
	 * @param htmlClass optional css class of the anchor.
	 * @param text the text.
	 * @param escape whether the text and title are html-escaped.
	 * @return an &lt;a&gt; tag.
	 */
	protected String buildLink(final String href, Map<String, String> param, final String title, final String htmlClass, final String text, final boolean escape) {
		final Href ref = new DefaultHref(href);
		if (null != param) {
			ref.addParameterMap(param);
		}
		// Example: buildLink("/cb/x", "a<b") escapes the text to "a&lt;b", while the overload with
		// escapeText false writes it as given.
		Anchor a = new Anchor(ref, escape ? StringEscapeUtils.escapeHtml(text) : text);
		// A null or empty class or title leaves that attribute off the anchor.
		if (!StringUtils.isEmpty(htmlClass)) {
			a.setClass(htmlClass);
		}

		if (!StringUtils.isEmpty(title)) {
			a.setTitle(escape ? StringEscapeUtils.escapeHtml(title) : title);
		}

		return a.toString();
	}

	protected String buildLink(final String href, Map<String, String> param, final String text, final boolean escape) {
		return buildLink(href, param, null, null, text, escape);
	}

	protected String buildLink(final String href, Map<String, String> param, final String text) {
		return buildLink(href, param, null, null, text, true);
	}

	protected String buildLink(final String href, final String title, final String text) {
		return buildLink(href, null, title, null, text, true);
	}

	protected String buildLink(final String href, final String text, final boolean escapeText) {
		return buildLink(href, null, null, null, text, escapeText);
	}

	protected String buildLink(final String href, final String text) {
		return buildLink(href, null, null, null, text, true);
	}

	/**
	 * @param date A date to be formatted. It can be <code>null</code>.
	 * @return the formatted date with markup, when <code>date</code> is not null.
	 */
	protected String buildFormattedDate(final Date date) {
		if (date != null) {
			FancyDate formattedDate = new FancyDate(date, user, false).setHtmlFormat();
			return formattedDate.toString();
		} else {
			return null;
		}
	}

	protected String buildImageLink(final String imageUrl, final String title){
		if(imageUrl != null){
			// The image URL is prefixed with the context path and the title is escaped; a null URL
			// yields null instead of a tag.
			StringBuilder image = new StringBuilder("<img src=\"" + contextPath + imageUrl + "\" ");

			if(title != null){
				image.append("title=\"" + StringEscapeUtils.escapeHtml(title) + "\"");
			}

			image.append("></img>");

			return image.toString();
		} else {
			return null;
		}
	}

	protected String buildImageLink(final String imageUrl){
		return buildImageLink(imageUrl, null);
	}

	public SortedSet<SearchResultMeta> getMetadata() {
		// A TreeSet does not add an entry that compares equal to one already present.
		final SortedSet<SearchResultMeta> metas = new TreeSet<>();

		// do nothing in the base class

		return metas;
	}

	protected List<String> getPropertyContent(BaseDto _dto) {
		// The roles are read once; they decide below whether company and email values go into the
		// content, both from a referenced user and from the DTO itself.
		boolean canViewCompany = request.isUserInRole("account_company_view");
		boolean canViewEmail = request.isUserInRole("account_email_view");

		PropertiesToFieldsCollector collector = new PropertiesToFieldsCollector();
		List<PropertyFieldAssignment> pfaList = collector.getPropertiesToFieldsForDto(_dto.getClass());
		final List<String> contents = new LinkedList<String>();

		for (PropertyFieldAssignment pfa : pfaList) {
			try {
				// A null property value falls through to the last branch, where toString throws
				// and the catch drops that property.
				Object object = PropertyUtils.getProperty(_dto, pfa.getProperty());
				
				// A referenced user adds its id, name and last name, and adds company and email
				// only with the matching role.
				if(object instanceof UserDto){
					final UserDto userDto = (UserDto) object;
					if (userDto.getId() != null) {
						contents.add(String.valueOf(userDto.getId()));
					}
					String name = userDto.getName();
					if (name != null) {
						contents.add(name);
					}
					String lastName = userDto.getLastName();
					if (lastName != null) {
						contents.add(lastName);
					}
					if (canViewCompany && userDto.getCompany() != null) {
						contents.add(userDto.getCompany());
					}
					if (canViewEmail && userDto.getEmail() != null) {
						contents.add(userDto.getEmail());
					}
				} else if(object instanceof NamedDto){
					final NamedDto namedDto = (NamedDto) object;
					if (namedDto.getName() != null) {
						contents.add(namedDto.getName());
					}
				} else if(object instanceof Date){
					String date = IdentifiableDtoIndexer.dateToString((Date)object);
					contents.add(date);
				} else {
					String value = object.toString();
					String prop = pfa.getProperty();
					if (prop.equals("email") && !canViewEmail) {
						continue;
					}
					if (prop.equals(IdentifiableDtoIndexer.COMPANY_PROPERTY) && !canViewCompany) {
						continue;
					}
					// Drops a value equal to getReferencePropertyValue; with the base class's null
					// no value matches.
					if (StringUtils.equals(value, getReferencePropertyValue())) {
						continue;
					}
					contents.add(value);
				}
				
			} catch (Throwable e) {
			}
		}
		// For a project-aware DTO the project's text is appended once, after all properties.
		if (_dto instanceof ProjectAwareDto && ((ProjectAwareDto) _dto).getProject() != null) {
			contents.add(String.valueOf(((ProjectAwareDto) _dto).getProject().toString()));
		}
		
		// The exact class is compared, so subclasses of TrackerItemDto add no attachment text.
		if(_dto.getClass().equals(TrackerItemDto.class)) {
			addCommentsToList(contents, (TrackerItemDto) _dto);
		}
		
		return contents;
	}
	
	/**
	 * Adds each attachment's non-blank description; a null or empty list adds nothing.
	 */
	private void addCommentsToList(List<String> contents, TrackerItemDto _dto){
		List<? extends ArtifactDto> attachments = _dto.getAttachments();
		if(attachments != null && attachments.size() > 0){
			for(ArtifactDto attachment : attachments) {
				if(StringUtils.isNotBlank(attachment.getDescription())){
					contents.add(attachment.getDescription());
				}
			}
		}
	}

	/**
	 * With a request the user becomes a reference built with its context path, without one the
	 * alias name; a null user gives an empty string.
	 */
	protected String getUserLink(final UserDto userDto, final HttpServletRequest httpRequest) {
		if (userDto != null) {
			return (httpRequest != null)
				? UserManager.getInstance().getReference(httpRequest.getContextPath(), userDto)
				: UserManager.getInstance().getAliasName(userDto);
		}
		return "";
	}

	/**
	 * ArtifactSearchResult and BuildSearchResult return the DTO name here, so getPropertyContent
	 * does not repeat the reference text.
	 */
	protected String getReferencePropertyValue() {
		return null;
	}
}
