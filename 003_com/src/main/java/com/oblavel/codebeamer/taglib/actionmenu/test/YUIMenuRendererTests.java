/*
 * Checks that YUIMenuRenderer.convertPropertiesToJSON writes each property as an unquoted
 * key:value pair; whitespace is removed first so the output's layout does not matter.
 */
package com.oblavel.codebeamer.taglib.actionmenu.test;

import com.oblavel.codebeamer.taglib.actionmenu.YUIMenuRenderer;

import java.util.Properties;

import junit.framework.TestCase;

public class YUIMenuRendererTests extends TestCase {
	public void testPropertiesToJSON() {
		Properties props = new Properties();
		props.put("lazyload", "true");
		props.put("x", "y");

		String json = YUIMenuRenderer.convertPropertiesToJSON(props);
		json = json.replaceAll("\\s", "");

		assertTrue(json.indexOf("x:y") != -1);
		assertTrue(json.indexOf("lazyload:true") != -1);
	}

}
