/*
 * Feeds the lines of the resource "synergy-task-details.txt" one at a time to a
 * ScmSynergyTaskDetailsListConsumer, then expects two entries, each a Map with non-null "id" and
 * "details" values. The static taskLines is first filled in setUpBeforeClass from
 * "synergy-history.txt" and is replaced in testParsing.
 */
package com.oblavel.codebeamer.scm.provider.synergy.test;

import com.oblavel.codebeamer.scm.provider.synergy.ScmSynergyTaskDetailsListConsumer;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;
import com.oblavel.codebeamer.utils.Common;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ScmSynergyTaskDetailsListConsumerTests extends AbstractCodeBeamerTests {

	private static List taskLines;

	@Override
	protected void setUpBeforeClass() throws Exception {
		super.setUpBeforeClass();

		String text = Common.readFileToString(getClass().getResourceAsStream("synergy-history.txt"), null);

		// Carriage returns are removed so that CRLF files split the same way as LF files.
		text = StringUtils.remove(text, "\r");
		
		// StringUtils.split merges adjacent separators, so blank lines never become elements.
		taskLines = Arrays.asList(StringUtils.split(text, "\n"));
	}
	
	public void testParsing() throws Exception {
 		ScmSynergyTaskDetailsListConsumer consumer = new ScmSynergyTaskDetailsListConsumer();

 		String text = Common.readFileToString(getClass().getResourceAsStream("synergy-task-details.txt"), null);
 		
 		text = StringUtils.remove(text, "\r");
		
		taskLines = Arrays.asList(StringUtils.split(text, "\n"));

 		// Lines are consumed in file order, and the consumer groups them into entries.
 		for (Iterator iterator = taskLines.iterator(); iterator.hasNext();) {
			String line = (String) iterator.next();
			
			consumer.consumeLine(line);
		}
		
		List entries = consumer.getEntries();
		
		assertEquals(2, entries.size());
		
		for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
			Map task = (Map) iterator.next();

			assertNotNull( task.get("id"));
			assertNotNull( task.get("details"));
		}
	}
}
