package com.oblavel.codebeamer.wiki.test;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.test.AbstractPrepopulatedDataTests;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;

import org.apache.commons.lang.StringUtils;

/**
 * Base class for tests of the wiki: wiki contexts of the pre-populated user and pages.
 */
public abstract class AbstractWikiTests extends AbstractPrepopulatedDataTests {

	/**
	 * @return the context of the pre-populated project wiki page, rendered for the pre-populated user
	 */
	protected CodeBeamerWikiContext createWikiContext() {
		return createWikiContext(findPopulatedProjectWikiPage());
	}

	/**
	 * @return the context of the wiki page, rendered for the pre-populated user
	 */
	protected CodeBeamerWikiContext createWikiContext(WikiPageDto wikiPage) {
		// The context takes its project from the page, and its request is a mock for the
		// pre-populated user.
		UserDto user = findPopulatedUser();
		return new CodeBeamerWikiContext(MockObjectFactory.createHttpServletRequest(user), wikiPage.getProject(), wikiPage, user);
	}

	/**
	 * @return the interwiki link without its enclosing square brackets, e.g. "PROJ:12" of "[PROJ:12]"
	 */
	protected String trimInterwikiLinkSquareBrackets(String interwikiLink) {
		// This removes at most one bracket at each end, and only if present: "[PROJ:12" gives
		// "PROJ:12". A null link stays null.
		return StringUtils.removeEnd(StringUtils.removeStart(interwikiLink, "["), "]");
	}
}
