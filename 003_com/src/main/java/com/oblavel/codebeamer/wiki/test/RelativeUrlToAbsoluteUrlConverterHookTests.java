/*
 * Tests a hook that leaves an absolute http URL unchanged. A relative path such as "/cb/wiki/123"
 * must come back prefixed with Config.getCodeBeamerHostUrl().
 */
package com.oblavel.codebeamer.wiki.test;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.hook.RelativeUrlToAbsoluteUrlConverterHook;

public class RelativeUrlToAbsoluteUrlConverterHookTests extends AbstractWikiHookTests {
	
	public void testAbsoluteUrl() {
		CodeBeamerWikiContext codeBeamerWikiContext = createWikiContext();
		RelativeUrlToAbsoluteUrlConverterHook hook = new RelativeUrlToAbsoluteUrlConverterHook();
		String url = "http://www.vendor.example";
		assertEquals(url, hook.mutate(codeBeamerWikiContext, url));
	}

	public void testRelativeUrl() {
		CodeBeamerWikiContext codeBeamerWikiContext = createWikiContext();
		RelativeUrlToAbsoluteUrlConverterHook hook = new RelativeUrlToAbsoluteUrlConverterHook();
		String url = "/cb/wiki/123";
		assertEquals(Config.getCodeBeamerHostUrl() + url, hook.mutate(codeBeamerWikiContext, url));
	}

}
