/*
 * Tests the hook that turns wiki page name references into id references. In every case mutate
 * returns its input unchanged. The change the hook records is checked through the base class
 * helpers. A known page name must be recorded as "name|WIKIPAGE:id", e.g. page "Home" with id 7
 * gives "Home|WIKIPAGE:7". An unknown name must record no change. The id reference case checks
 * only the returned string.
 */
package com.oblavel.codebeamer.wiki.test;

import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.hook.PageNameReferenceToPageIdReferenceConverterHook;

public class PageNameReferenceToPageIdReferenceConverterHookTests extends AbstractWikiHookTests {
	public void testIdReference() {
		CodeBeamerWikiContext codeBeamerWikiContext = createWikiContext();
		PageNameReferenceToPageIdReferenceConverterHook hook = new PageNameReferenceToPageIdReferenceConverterHook();
		String reference = "WIKIPAGE:123";
		assertEquals(reference, hook.mutate(codeBeamerWikiContext, reference));
	}

	public void testNameReference() {
		CodeBeamerWikiContext codeBeamerWikiContext = createWikiContext();
		PageNameReferenceToPageIdReferenceConverterHook hook = new PageNameReferenceToPageIdReferenceConverterHook();
		WikiPageDto wikiPage = (WikiPageDto) codeBeamerWikiContext.getOwner();
		String reference = wikiPage.getName();
		assertEquals(reference, hook.mutate(codeBeamerWikiContext, reference));
		assertSingleChange(hook, wikiPage.getName() + "|WIKIPAGE:" + wikiPage.getId());
	}

	public void testNoSuchNameReference() {
		CodeBeamerWikiContext codeBeamerWikiContext = createWikiContext();
		PageNameReferenceToPageIdReferenceConverterHook hook = new PageNameReferenceToPageIdReferenceConverterHook();
		String reference = "There is no page with this name";
		assertEquals(reference, hook.mutate(codeBeamerWikiContext, reference));
		assertNoChange(hook);
	}
}
