package com.oblavel.codebeamer.wiki.plugins.word;

import javax.servlet.http.HttpServletRequest;

import com.oblavel.codebeamer.persistence.dto.UserDto;

/**
 * What a Word to HTML conversion runs for: the request and the user (its images are stored for them).
 */
public class WordToHtmlConversionConfig {

	private final HttpServletRequest request;
	private final UserDto user;

	/**
	 * Both values are kept as given; neither is checked for null here.
	 */
	public WordToHtmlConversionConfig(HttpServletRequest request, UserDto user) {
		this.request = request;
		this.user = user;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public UserDto getUser() {
		return user;
	}
}
