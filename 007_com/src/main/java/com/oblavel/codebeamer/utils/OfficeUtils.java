package com.oblavel.codebeamer.utils;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.SavedUserCredentials;

import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.BooleanUtils;

/**
 * Helpers for office-edit URIs: pulling document and user IDs out of path segments that follow an
 * edit-type marker, plus the login cookie and the shared timestamp format.
 */
public class OfficeUtils {
	public static final String OFFICE_EDIT_DOCUMENT = "d";
	public static final String OFFICE_EDIT_ISSUE_DESC = "i";
	public static final String OFFICE_EDIT_ADD_COMMENT = "c";
	public static final String OFFICE_EDIT_WIKI = "w";
	public static final List<String> EDIT_TYPES = Arrays.asList(OFFICE_EDIT_DOCUMENT, OFFICE_EDIT_ISSUE_DESC, OFFICE_EDIT_ADD_COMMENT, OFFICE_EDIT_WIKI);

	private static final String CB_LOGIN = "CB_LOGIN";
	private static final int COOKIE_MAX_AGE = 30 * 24 * 60 * 60; // 30 days

	/**
	 * SimpleDateFormat is not thread-safe, and this single static instance is shared by parseDate
	 * and formatDate across all callers.
	 */
	public static final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Normalize a string by removing the diacritical marks from its characters (e.g. ä -> a, é -> e)
	 * and replacing the german "ß" by "S".
	 * 
	 * The string is normalized to the NFD form (codepoints decomposed and combining marks are arranged according to a canonical order).
	 */
	public static final String normalizeString(String text) {
		// After NFD, an accented letter becomes its base letter followed by combining marks, so
		// stripping the marks leaves the base letter, e.g. "é" becomes "e" plus U+0301, then "e".
		final String nfdNormalizedText = Normalizer.normalize(text, Normalizer.Form.NFD);
		final Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
		
		// the german "ß" is not represented as combining diacritical marks in UNICODE, so it is replaced separately
		return pattern.matcher(nfdNormalizedText).replaceAll("").replaceAll("\u00DF", "S");
	}

	public static Integer getIdFromUri(Name path) throws NameNotFoundException {
		return getIdFromUri(path, Config.getOfficeEditConfig().isUrlAuthentication());
	}

	/**
	 * The document ID sits 2 segments after the first edit-type segment, or 1 with URL
	 * authentication. For example, ".../d/15/4711" yields 4711, and with URL auth ".../d/4711"
	 * yields 4711. A missing, blank or non-numeric segment throws NameNotFoundException.
	 */
	public static Integer getIdFromUri(Name path, Boolean isUrlAuth) throws NameNotFoundException {
		String idString;

		int documentIdPosition = 2; // by default the user ID follows the edit type, then comes the document ID

		// with url authentication there is no user ID part, the document ID follows the edit type directly
		if (BooleanUtils.isTrue(isUrlAuth)) {
			documentIdPosition = 1;
		}

		// iterate all the elements and find the one in which we expect the documentId (at a fixed offset after the EDIT_TYPES element)
		int i = 0;
		String documentId = null;
		while (i < path.size()) {
			// Edit types are matched case-insensitively, and only the first matching segment is
			// used; a later one is never looked at.
			if (!EDIT_TYPES.contains(path.get(i).toLowerCase())) {
				i++;
				continue;
			} else {
				// the document ID is documentIdPosition elements after the edit type
				if (path.size() > i + documentIdPosition) {
					documentId = path.get(i + documentIdPosition);
				}
				break;
			}
		}

		idString = documentId;

		if (StringUtils.isBlank(idString) || !StringUtils.isNumeric(idString)) {
			throw new NameNotFoundException(path.toString());
		}
		// isNumeric accepts any run of digits, so a value too large for an int makes valueOf throw
		// NumberFormatException instead of NameNotFoundException.
		return Integer.valueOf(idString);
	}

	public static Integer getUserIdFromUri(String requestUri) {
		return getUserIdFromUri(requestUri, Config.getOfficeEditConfig().isUrlAuthentication());
	}

	/**
	 * With URL authentication the URI has no user segment, so null is returned without parsing.
	 * Without it, the segment right after the first edit type is returned if it is numeric,
	 * otherwise null.
	 */
	public static Integer getUserIdFromUri(String requestUri, Boolean isUrlAuth) {
		if (BooleanUtils.isTrue(isUrlAuth)) {
			return null;
		}

		// String.split keeps the empty first element from a leading "/", and that element never
		// matches an edit type.
		String[] requestUriParts = requestUri.split("/");
		for (int i=0; i<requestUriParts.length; i++) {
			if (EDIT_TYPES.contains(requestUriParts[i].toLowerCase())) {
				// next element after the edit type is the user ID
				if (requestUriParts.length > i+1) {
					String userId = requestUriParts[i+1];
					if (userId != null && StringUtils.isNotBlank(userId) && StringUtils.isNumeric(userId)) {
						return Integer.valueOf(userId);
					}
				}
				// no userId part
				return null;
			}
		}

		return null;
	}

	public static void loginUser(UserDto user, HttpServletRequest request, HttpServletResponse response) {
		String userName = StringUtils.trimToNull(user.getName());
		String password = CookieUtils.getUserPassword(user);

		// This second trim does nothing, because userName is already trimmed-to-null above.
		userName = StringUtils.trimToNull(userName);
		String token = SavedUserCredentials.getToken(userName, password, null);

		addCookie(CB_LOGIN, token, request, response);
	}

	public static void addCookie(String name, String value, HttpServletRequest request, HttpServletResponse response) {
		addCookie(name, value, COOKIE_MAX_AGE, request, response);
	}

	public static void addCookie(String name, String value, int maxAge, HttpServletRequest request, HttpServletResponse response) {
		final Cookie cookie = new Cookie(name, value);
		String contextPath = request.getContextPath();
		// An application deployed at the root has an empty context path; "/" is used instead so
		// the cookie still covers the whole site.
		if (contextPath.length() == 0) {
			contextPath = "/";
		}
		cookie.setPath(contextPath);
		cookie.setMaxAge(maxAge);
		response.addCookie(cookie);
	}

	/**
	 * Returns the third segment after "officeedit", e.g. "/x/officeedit/a/b/ENC/f" gives "ENC", or
	 * null if the URI is too short or lacks that segment. The match is case-sensitive, unlike the
	 * edit-type matching.
	 */
	public static String getEncodedPart(String requestURI) {
		String[] split = StringUtils.split(requestURI, "/");
		for (int i = 0; i < split.length; i++) {
			if ("officeedit".equals(split[i])) {
				if (split.length > i + 3) {
					return split[i + 3];
				} else {
					return null;
				}
			}
		}
		return null;
	}

	public static Date parseDate(String date) throws ParseException {
		synchronized (format) {
			return format.parse(date);
		}
	}

	public static String formatDate(Date date) {
		synchronized (format) {
			return format.format(date);
		}
	}

	/**
	 * A URI with no non-empty segments, such as "/", leaves parts empty, and the index then throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String getNameFromUri(String requestURI) {
		String[] parts = StringUtils.split(requestURI, "/");
		return parts[parts.length - 1];
	}
}
