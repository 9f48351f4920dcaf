package com.oblavel.codebeamer.wiki.test;

import com.calsanix.jspwiki.WikiException;
import com.oblavel.codebeamer.persistence.dao.impl.WikiPageCommentDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageCommentDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiInlinedResourceProvider;

/**
 * Test for WikiInlinedResourceProvider.
 */
public class WikiInlinedResourceProviderTests extends AbstractWikiTests {

    /**
     * All tests share the instance returned by getInstance().
     */
    public static final WikiInlinedResourceProvider testSubject = WikiInlinedResourceProvider.getInstance();

    /** Test the different ways a file attachment can be referenced on a wiki page. */
    public void testWikiPageAttachmentReferencesInPersonalPages() throws Exception {
        testWikiPageAttachmentReferences(findPopulatedPersonalWikiPage());
    }

    /** Test the different ways a file attachment can be referenced on a wiki page. */
    public void testWikiPageAttachmentReferencesInProjectPages() throws Exception {
        testWikiPageAttachmentReferences(findPopulatedProjectWikiPage());
    }

    /** Test the different ways a document can be referenced on a wiki page. */
    public void testArtifactReferencesInPersonalPages() throws Exception {
        testArtifactReferences(findPopulatedPersonalWikiPage());
    }

    /** Test the different ways a document can be referenced on a wiki page. */
    public void testArtifactReferencesInProjectPages() throws Exception {
        testArtifactReferences(findPopulatedProjectWikiPage());
    }


    protected void testWikiPageAttachmentReferences(WikiPageDto wikiPage) throws Exception {
        CodeBeamerWikiContext codeBeamerWikiContext = createWikiContext(wikiPage);
        // Calling get(0) requires the populated page to have at least one attachment; otherwise
        // this line throws before any reference is tested.
        WikiPageCommentDto wikiPageAttachment = (WikiPageCommentDto) WikiPageCommentDaoImpl.getInstance().findByWikiPageId(null, wikiPage.getId()).get(0);

        // Non-existing attachment ID reference
        try {
            // "!<number>!" refers to an attachment by id; 123456789 is expected to match no
            // attachment.
            testSubject.getArtifactOrAttachmentByReference(codeBeamerWikiContext, "!123456789!");
            fail("WikiException is expected for non-existing attachment ID reference");
        } catch (WikiException ex) {
            // Ignored on purpose
        }
        try {
            // The URL lookup must reject the same references as the object lookup, so every case
            // checks both methods.
            testSubject.getArtifactOrAttachmentUrlByReference(codeBeamerWikiContext, "!123456789!");
            fail("WikiException is expected for non-existing attachment ID reference");
        } catch (WikiException ex) {
            // Ignored on purpose
        }

        // Existing attachment ID reference
        String attachmentReference = "!" + wikiPageAttachment.getId() + "!";
        assertNotNull(testSubject.getArtifactOrAttachmentByReference(codeBeamerWikiContext, attachmentReference));
        assertNotNull(testSubject.getArtifactOrAttachmentUrlByReference(codeBeamerWikiContext, attachmentReference));

        // Non-existing attachment name reference
        try {
            testSubject.getArtifactOrAttachmentByReference(codeBeamerWikiContext, "!nosuchattachment.jpg!");
            fail("WikiException is expected for non-existing attachment name reference");
        } catch (WikiException ex) {
            // Ignored on purpose
        }
        try {
            testSubject.getArtifactOrAttachmentUrlByReference(codeBeamerWikiContext, "!nosuchattachment.jpg!");
            fail("WikiException is expected for non-existing attachment name reference");
        } catch (WikiException ex) {
            // Ignored on purpose
        }

        // Existing attachment name reference
        attachmentReference = "!" + wikiPageAttachment.getFilename() + "!";
        assertNotNull(testSubject.getArtifactOrAttachmentByReference(codeBeamerWikiContext, attachmentReference));
        assertNotNull(testSubject.getArtifactOrAttachmentUrlByReference(codeBeamerWikiContext, attachmentReference));

        // Reference to attachment in another non-existing wiki page
        try {
            testSubject.getArtifactOrAttachmentByReference(codeBeamerWikiContext, "!No Such Page/nosuchattachment.jpg!");
            fail("WikiException is expected for non-existing wiki page name reference");
        } catch (WikiException ex) {
            // Ignored on purpose
        }
        try {
            testSubject.getArtifactOrAttachmentUrlByReference(codeBeamerWikiContext, "!No Such Page/nosuchattachment.jpg!");
            fail("WikiException is expected for non-existing wiki page name reference");
        } catch (WikiException ex) {
            // Ignored on purpose
        }

        // Reference to attachment in another existing wiki page
        attachmentReference = "!" + wikiPage.getName() + "/" + wikiPageAttachment.getFilename() + "!";
        assertNotNull(testSubject.getArtifactOrAttachmentByReference(codeBeamerWikiContext, attachmentReference));
        assertNotNull(testSubject.getArtifactOrAttachmentUrlByReference(codeBeamerWikiContext, attachmentReference));
    }

    protected void testArtifactReferences(WikiPageDto wikiPage) throws Exception {
        CodeBeamerWikiContext codeBeamerWikiContext = createWikiContext(wikiPage);
        ArtifactDto artifact = findPopulatedArtifact();

        // Non-existing document ID reference
        try {
            // A leading slash, as in "!/<number>!", switches from attachments to documents; this
            // id is expected to match no document.
            testSubject.getArtifactOrAttachmentByReference(codeBeamerWikiContext, "!/123456789!");
            fail("WikiException is expected for non-existing document ID reference");
        } catch (WikiException ex) {
            // Ignored on purpose
        }
        try {
            testSubject.getArtifactOrAttachmentUrlByReference(codeBeamerWikiContext, "!/123456789!");
            fail("WikiException is expected for non-existing document ID reference");
        } catch (WikiException ex) {
            // Ignored on purpose
        }

        // Existing document ID reference
        String attachmentReference = "!/" + artifact.getId() + "!";
        assertNotNull(testSubject.getArtifactOrAttachmentByReference(codeBeamerWikiContext, attachmentReference));
        assertNotNull(testSubject.getArtifactOrAttachmentUrlByReference(codeBeamerWikiContext, attachmentReference));

        // Non-existing document path reference
        try {
            testSubject.getArtifactOrAttachmentByReference(codeBeamerWikiContext, "!/No Such Dir/nosuchdocument.jpg!");
            fail("WikiException is expected for non-existing document path reference");
        } catch (WikiException ex) {
            // Ignored on purpose
        }
        try {
            testSubject.getArtifactOrAttachmentUrlByReference(codeBeamerWikiContext, "!/No Such Dir/nosuchdocument.jpg!");
            fail("WikiException is expected for non-existing document path reference");
        } catch (WikiException ex) {
            // Ignored on purpose
        }

        // Reference to existing document path is only possible in global pages
        // so it works for project wiki pages and does not work for personal pages
        attachmentReference = "!/" + artifact.getPath() + "!";
        // The path reference must raise WikiException on personal pages and resolve on project
        // pages, while the id reference above resolves on both.
        if (wikiPage.isUserPage()) {
            try {
                testSubject.getArtifactOrAttachmentByReference(codeBeamerWikiContext, attachmentReference);
                fail("WikiException is expected for document path reference in a personal page");
            } catch (WikiException ex) {
                // Ignored on purpose
            }
            try {
                testSubject.getArtifactOrAttachmentUrlByReference(codeBeamerWikiContext, attachmentReference);
                fail("WikiException is expected for document path reference in a personal page");
            } catch (WikiException ex) {
                // Ignored on purpose
            }
        } else {
            assertNotNull(testSubject.getArtifactOrAttachmentByReference(codeBeamerWikiContext, attachmentReference));
            assertNotNull(testSubject.getArtifactOrAttachmentUrlByReference(codeBeamerWikiContext, attachmentReference));
        }
    }
}
