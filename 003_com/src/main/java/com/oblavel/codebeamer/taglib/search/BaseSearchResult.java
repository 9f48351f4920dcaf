/*
 * Shared helpers for search result items, with per-request state (current user, context path,
 * request) captured at construction. It provides HTML link, image and date builders, and it
 * extracts a DTO's indexed property values as text. Subclasses combine these in their reference,
 * metadata and content methods. They start their metadata from the empty sorted map returned here
 * and override getReferencePropertyValue to keep the title out of the content list.
 */
package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.UserManager;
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
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.highlight.Highlighter;
import org.displaytag.util.Anchor;
import org.displaytag.util.DefaultHref;
import org.displaytag.util.Href;

public abstract class BaseSearchResult {
	private String contextPath;
	private UserDto user;
	private HttpServletRequest request;

	/**
	 * The request must be non-null. The user and context path are read once and reused for every
	 * link and date built later.
	 */
	protected BaseSearchResult(HttpServletRequest request) {
		user = ControllerUtils.getCurrentUser(request);
		contextPath = request.getContextPath();
		this.request = request;
	}

	public String getContextPath() {
		return contextPath;
	}

	public UserDto getUser() {
		return user;
	}

	/**
	 * Escapes the text before highlighting, joins the fragments without a separator, and falls
	 * back to the plain link when the list is empty.
	 */
	public String getReference(ReferableDto dto, String text, Highlighter highlighter) {
		List<String> highlights = AbstractSearchResultItemTag.getHighlights(StringEscapeUtils.escapeHtml(text), highlighter);
		if (!highlights.isEmpty()) {
			String highlightedText = StringUtils.join(highlights, "");
			return buildLink(contextPath + dto.getUrlLink(), highlightedText);
		}
		return getReference(dto, text);
	}

	public String getReference(ReferableDto dto, String text) {
		return buildLink(contextPath + dto.getUrlLink(), StringEscapeUtils.escapeHtml(text));
	}

	public String getWikilink(ReferableDto dto) {
		return dto.getInterwikiLink();
	}

	public String getIcon(ReferableDto dto) {
		return contextPath + dto.getIconUrl();
	}

	/**
	 * Builds an anchor with the displaytag helpers. Parameters are added only when a map is given,
	 * and class and title only when non-empty, so the shorter overloads produce a bare link.
	 */
	protected String buildLink(String href, Map<String, String> param, String title, String htmlClass, String text) {
		Href ref = new DefaultHref(href);
		if (param != null) {
			ref.addParameterMap(param);
		}
		Anchor a = new Anchor(ref, text);
		if (!StringUtils.isEmpty(htmlClass)) {
			a.setClass(htmlClass);
		}
		if (!StringUtils.isEmpty(title)) {
			a.setTitle(title);
		}
		return a.toString();
	}

	protected String buildLink(String href, Map<String, String> param, String text) {
		return buildLink(href, param, null, null, text);
	}

	protected String buildLink(String href, String title, String text) {
		return buildLink(href, null, title, null, text);
	}

	protected String buildLink(String href, String text) {
		return buildLink(href, null, null, null, text);
	}

	/**
	 * Formats the date with FancyDate for the current user, in HTML form. A null date gives null,
	 * which callers pass on as the metadata value.
	 */
	protected String buildFormattedDate(Date date) {
		if (date != null) {
			FancyDate formattedDate = new FancyDate(date, user, false).setHtmlFormat();
			return formattedDate.toString();
		}
		return null;
	}

	/**
	 * The image URL is appended directly to the context path, so it must bring its own leading
	 * slash; only the title is escaped. A null URL gives null.
	 */
	protected String buildImageLink(String imageUrl, String title) {
		if (imageUrl != null) {
			StringBuilder image = new StringBuilder("<img src=\"" + contextPath + imageUrl + "\" ");
			if (title != null) {
				image.append("title=\"" + StringEscapeUtils.escapeHtml(title) + "\"");
			}
			image.append("></img>");
			return image.toString();
		}
		return null;
	}

	protected String buildImageLink(String imageUrl) {
		return buildImageLink(imageUrl, null);
	}

	/**
	 * Returns a new TreeMap on each call, so integer keys iterate in ascending order and
	 * overriding methods can add to it freely.
	 */
	public Map<Integer, SearchResultMeta> getMetadata() {
		Map<Integer, SearchResultMeta> metas = new TreeMap<Integer, SearchResultMeta>();
		return metas;
	}

	/**
	 * Collects a text value for each indexed property of the DTO's class, in the collector's
	 * order. For project-aware DTOs, the project text is added last.
	 */
	protected List<String> getPropertyContent(BaseDto dto) {
		PropertiesToFieldsCollector collector = new PropertiesToFieldsCollector();
		List<PropertyFieldAssignment> pfaList = collector.getPropertiesToFieldsForDto(dto.getClass());
		List<String> contents = new LinkedList<String>();
		for (PropertyFieldAssignment pfa : pfaList) {
			try {
				Object object = PropertyUtils.getProperty(dto, pfa.getProperty());
				// A user contributes its id, first name and last name. Company and email are added
				// only when the current request's user has the matching view role.
				if (object instanceof UserDto) {
					UserDto userDto = (UserDto) object;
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
					if (request.isUserInRole("account_company_view") && (userDto.getCompany() != null)) {
						contents.add(userDto.getCompany());
					}
					if (request.isUserInRole("account_email_view") && (userDto.getEmail() != null)) {
						contents.add(userDto.getEmail());
					}
				} else if (object instanceof NamedDto) {
					NamedDto namedDto = (NamedDto) object;
					if (namedDto.getName() != null) {
						contents.add(namedDto.getName());
					}
				} else if (object instanceof Date) {
					String date = IdentifiableDtoIndexer.dateToString((Date) object);
					contents.add(date);
				} else {
					// A null property value throws here and is skipped by the catch below. Values
					// equal to getReferencePropertyValue are left out, such as a build's name in
					// BuildSearchResult.
					String value = object.toString();
					if (!StringUtils.equals(value, getReferencePropertyValue()))
						contents.add(value);
				}
			} catch (Throwable ex) {
				// unreadable or missing property, skip it
			}
		}
		if (dto instanceof ProjectAwareDto && ((ProjectAwareDto) dto).getProject() != null) {
			contents.add(String.valueOf(((ProjectAwareDto) dto).getProject().toString()));
		}
		return contents;
	}

	/**
	 * With a request, the user becomes a link built on that request's context path; without one,
	 * only the alias name is returned. A null user gives an empty string.
	 */
	protected String getUserLink(UserDto userDto, HttpServletRequest httpRequest) {
		if (userDto != null) {
			return (httpRequest != null) ? UserManager.getInstance().getReference(httpRequest.getContextPath(), userDto) : UserManager.getInstance().getAliasName(userDto);
		}
		return "";
	}

	/**
	 * The default null excludes nothing, because StringUtils.equals never matches a non-null value
	 * against null.
	 */
	protected String getReferencePropertyValue() {
		return null;
	}
}
