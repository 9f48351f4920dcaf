/*
 * Tests how Apache Commons Configuration handles comma-separated values. A map-backed
 * configuration must return a comma string whole. List reads from the XML resource must give the
 * same elements whether the parser splits values itself or the splitting is left to
 * Config.getListWithDelimiterSplit.
 */
package com.oblavel.codebeamer.test;

import com.oblavel.codebeamer.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.log4j.Logger;

public class ConfigDelimiterChangeTests extends AbstractCodeBeamerTests {	
	private static final Logger logger = Logger.getLogger(ConfigDelimiterChangeTests.class);
	
	private static final String CV_DELIMITER_TEST_XML = "com/oblavel/codebeamer/test/delimiterTest.xml"; 
    
	/**
	 * Expects getString on a MapConfiguration to return the full "alpha,beta" value, commas
	 * included.
	 */
	public void testDelimiterDisabled() {
		String stringWithComma = "alpha,beta";
        Map map = new HashMap();
        map.put("data", stringWithComma);
        
        Configuration testconfig = new MapConfiguration(map);
        String data = testconfig.getString("data");
        
        assertEquals(stringWithComma, data);
    }

	public void testGetListWithDelimiter() throws Exception {
		XMLConfiguration config = new XMLConfiguration();
		// Parsing and the ',' delimiter are set before load, so they apply to values as they are
		// read from the file.
		config.setDelimiterParsingDisabled(false);
		config.setListDelimiter(',');
		config.load(CV_DELIMITER_TEST_XML);

		List list = config.getList("testWithTags.ant[@addPath]");
		assertEqualCollections(new String[] { "alpha", "beta" }, list);

		list = config.getList("testWithAttributes.ant[@addPath]");
		String str = config.getString("testWithAttributes.ant[@addPath]");
		logger.debug("testWithAttributes.ant[@addPath] String value:"+str);
		assertEqualCollections(new String[] { "alpha", "beta" }, list);

		// XPATH "attribute selector" doesn't work, so this method should return an empty LIST
		list = config.getList("testWithTags[@none]");
		assertTrue(list.isEmpty());

		// A value without a comma still comes back as a one-element list.
		list = config.getList("oneElementAttribute.ant[@addPath]");
		assertEqualCollections(new String[] { "gamma" }, list);
		
		list = config.getList("oneElementTag.ant[@addPath]");
		assertEqualCollections(new String[] { "gamma" }, list);
	}

	public void testGetListWithDelimiterDisabled() throws Exception {
		XMLConfiguration config = new XMLConfiguration();
		// With parsing disabled, values keep their commas. Each lookup therefore goes through
		// Config.getListWithDelimiterSplit and must produce the same lists as the test above,
		// including an empty list for the unmatched key.
		config.setDelimiterParsingDisabled(true);
		config.load(CV_DELIMITER_TEST_XML);

		List list = Config.getListWithDelimiterSplit(config, "testWithTags.ant[@addPath]");
		assertEqualCollections(new String[] { "alpha", "beta" }, list);

		list = Config.getListWithDelimiterSplit(config, "testWithAttributes.ant[@addPath]");
		String str = config.getString("testWithAttributes.ant[@addPath]");
		logger.debug("testWithAttributes.ant[@addPath] String value:"+str);
		assertEqualCollections(new String[] { "alpha", "beta" }, list);

		// XPATH "attribute selector" doesn't work, so this method should return an empty LIST
		list = Config.getListWithDelimiterSplit(config, "testWithTags[@none]");
		assertTrue(list.isEmpty());

		list = Config.getListWithDelimiterSplit(config, "oneElementAttribute.ant[@addPath]");
		assertEqualCollections(new String[] { "gamma" }, list);

		list = Config.getListWithDelimiterSplit(config, "oneElementTag.ant[@addPath]");
		assertEqualCollections(new String[] { "gamma" }, list);
	}  
}
