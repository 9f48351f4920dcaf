/*
 * JUnit tests for the static findSectionText of CreateUpdateWikiPageController, using wiki markup
 * read from a classpath resource. They check that a heading offset yields a section and that
 * out-of-range offsets yield null.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.test.AbstractControllerTests;
import com.oblavel.codebeamer.utils.Common;

import java.io.InputStream;

/**
 * Test cases of CreateUpdateWikiPageController
 */
public class CreateUpdateWikiPageControllerTests extends AbstractControllerTests {

    /** {@inheritDoc} */
    @Override
    protected void populateData() {
        // this test does not need data in db
    }


    public void testFindSectionText() throws Exception {
        String markup = getMarkup("section-1.wki");
        // The offset is where the heading text starts in the sample markup.
        int sectionOffset = markup.indexOf("Bugs und Non-Features");
        assertTrue(sectionOffset < markup.length());
        String section = CreateUpdateWikiPageController.findSectionText(markup, sectionOffset);
        assertNotNull("Not found section: " + sectionOffset
                        + " markup-length: " + markup.length(), section);
    }


    public void testFindInvalidSectionText() throws Exception {
        String markup = getMarkup("section-1.wki");

        // Each offset, including -1 and Integer.MAX_VALUE, is expected to give null rather than
        // throw.
        String section = CreateUpdateWikiPageController.findSectionText(markup, 18123);
        assertNull(section);

        section = CreateUpdateWikiPageController.findSectionText(markup, Integer.MAX_VALUE);
        assertNull(section);

        section = CreateUpdateWikiPageController.findSectionText(markup, -1);
        assertNull(section);
    }




    protected String getMarkup(String filename) throws Exception {
        // The path is absolute, so it resolves from the classpath root; a missing file fails the
        // assertion.
        InputStream stream = Common.class.getResourceAsStream("/com/oblavel/codebeamer/controller/data/" + filename);
        assertNotNull(stream);
        String markup = Common.readFileToString(stream, null);
        return markup;
    }


}
