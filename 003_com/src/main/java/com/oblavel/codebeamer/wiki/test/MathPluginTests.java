/*
 * Renders a LaTeX square-root expression with the math plugin and checks that the output is an img
 * tag whose alt text starts with the expression, and that the image file exists under the
 * temporary directory. createImage is wrapped to assert the file is larger than one byte right
 * after it is made. The test returns early on Windows, and isPopulateData returns false.
 */
package com.oblavel.codebeamer.wiki.test;

import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.wiki.plugins.MathPlugin;

import java.io.File;

import junit.framework.Assert;

import org.apache.commons.lang.StringUtils;

public class MathPluginTests extends AbstractWikiPluginTests {
	/**
	 * @see com.oblavel.codebeamer.wiki.test.AbstractWikiPluginTests#isPopulateData()
	 */
	protected boolean isPopulateData() {
		return false;
	}
	
	/**
	 * Tests parsing, basic functionality.
	 */
	public void testRendering() throws Exception {
	    // ignore this test on windows
        if (Common.isWinPlatform()) {
            return;
        }
        
        MathPlugin plugin = new MathPlugin() {
			// Calls the real image creation first, then asserts the file holds more than one byte.
			protected void createImage(final String expr, final File image) throws Exception {
				super.createImage(expr, image);
				
				Assert.assertTrue(image.getAbsolutePath() + " exists: " + image.exists(), image.length() > 1);
			}
		};

		// "\sqrt{1-e^2}"
		String sqrtExpression = "\\sqrt{1-e^2}";
		
		params.put("_body", sqrtExpression);

		String result = (String)plugin.execute(wikiContext, params);

		assertContains(result, "<img src=");
		assertContains(result, "alt=\"" + sqrtExpression);

		assertTempFile(result);
	}

	protected void assertTempFile(String result) {
		// The file name is the text between "/writeChart" and the next quote, e.g. src ending
		// "writeChart/abc.png" gives "/abc.png", which is appended to java.io.tmpdir and deleted
		// after the check.
		String imageFileName = StringUtils.substringBetween(result, "/writeChart", "\"");
		String tmpDir = System.getProperty("java.io.tmpdir");
		
		File imageFile = new File(tmpDir + imageFileName);
		
		assertTrue("<" + imageFile.getAbsolutePath() + ">", imageFile.length() > 0);
		
		imageFile.delete();
	}
}
