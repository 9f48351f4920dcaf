/*
 * Exercises the include plugin in two ways. With no parameters it must return a message saying id
 * or src is required. With the same markup stored once as an artifact and once as a temporary
 * file, it must render bold text and a link to the referenced tracker item. This must hold alike
 * for the artifact id, a file URL and a plain absolute path.
 */
package com.oblavel.codebeamer.wiki.test;

import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.wiki.plugins.IncludePlugin;

import java.io.ByteArrayInputStream;
import java.io.File;

/**
 * Test case for the include plugin.
 */
public class IncludePluginTests extends AbstractWikiPluginTests {
    /**
     * Test plugin parameters.
     */
    public void testParameters() throws Exception {
    	IncludePlugin plugin = new IncludePlugin();
    	
    	// params is still empty here, so the plugin must take its missing-parameter path.
    	String result = (String)plugin.execute(wikiContext, params);
    	
    	assertTrue(result.indexOf("Either <tt>id</tt> or <tt>src</tt> must be provided") != -1);
    }
    
    /**
     * Test rendering markup from artifact or URL.
     */
    public void testRendering() throws Exception {
    	// setup
    	UserDto user = findPopulatedUser();
    	
    	ArtifactDto note = TestObjectFactory.createArtifact();
    	// A random name keeps the note apart from other artifacts in the populated project.
    	note.setName("note " + TestObjectFactory.getRandomString());
    	note.setProject(findPopulatedProject());
    	note.setOwner(user);
    	
    	TrackerItemDto issue = findPopulatedTrackerItem();

    	// add a reference to an issue
    	String markup = "__BOLD__ " + issue.getInterwikiLink();
    	
    	// The artifact content is the markup bytes, so the plugin has wiki text to render.
    	artifactManager.create(user, note, new ActionData("", "", new ByteArrayInputStream(markup.getBytes()), null));
    	garbage.add(note);
    	
    	IncludePlugin plugin = new IncludePlugin();
    	
        // params is cleared before each run so only one source parameter is set, and each run uses
        // a new plugin instance.
        params.clear();
        params.put("id", note.getId().toString());

        String result = (String)plugin.execute(wikiContext, params);

        assertRendering(result, issue);
        
        // The temporary file is removed in the finally block even when an assertion fails.
        File markupFile = File.createTempFile("cbwki", null);
        
        Common.writeStringToFile(markupFile, markup);

        try {
            plugin = new IncludePlugin();
            
            params.clear();
            // src is first given as a file URL object and then as a plain path string.
            params.put("src", markupFile.toURI().toURL());
            
            result = (String)plugin.execute(wikiContext, params);            

            assertRendering(result, issue);

            // also try with a simple path
            plugin = new IncludePlugin();
            
            params.clear();
            params.put("src", markupFile.getAbsolutePath());
            
            result = (String)plugin.execute(wikiContext, params);            

            assertRendering(result, issue);
        } finally {
        	markupFile.delete();
        }        
    }
    
    private void assertRendering(String result, TrackerItemDto issue) {
    	// Upper-casing lets both "<b>" and "<B>" match, and passing result as the message shows
    	// the rendered HTML on failure.
    	assertTrue(result, result.toUpperCase().indexOf("<B>BOLD</B>") != -1);
    	assertTrue(result, result.indexOf(issue.getUrlLink()) != -1);
    }
}
