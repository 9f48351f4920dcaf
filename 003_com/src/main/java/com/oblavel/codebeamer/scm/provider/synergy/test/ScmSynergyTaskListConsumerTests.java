/*
 * Checks that ScmTaskListConsumer turns a semicolon-separated task line into an ScmTaskEntry, in
 * the order id, release, status, user, date, synopsis. A numbered prefix such as "13) " comes
 * before the id. A second line is then consumed to show that entries build up across calls.
 */
package com.oblavel.codebeamer.scm.provider.synergy.test;

import com.oblavel.codebeamer.scm.ScmTaskEntry;
import com.oblavel.codebeamer.scm.provider.synergy.ScmSynergyTaskListConsumer;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ScmSynergyTaskListConsumerTests extends AbstractCodeBeamerTests {

	/**
	 * The pattern matches the layout of the date field, and Locale.US lets the English day and
	 * month names parse whatever the default locale is.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);

	
	public void testParsing() throws Exception {
		ScmSynergyTaskListConsumer consumer = new ScmSynergyTaskListConsumer();
		
		String line = "13) 21;applet/sample;task_automatic;user01;Fri Sep 14 15:09:43 DFT 2007;user01's Insulated Development projects for release applet/sample;";
		
		consumer.consumeLine(line);
		
		List entries = consumer.getEntries();
		
		assertEquals(1, entries.size());

		ScmTaskEntry task = (ScmTaskEntry)entries.get(0);

		// "21" comes after the "13) " prefix, so the prefix is not part of the id.
		assertEquals("21", task.getId());
		assertEquals("applet/sample", task.getRelease());
		assertEquals("task_automatic", task.getStatus());
		
		Date date = dateFormat.parse("Fri Sep 14 15:09:43 MEST 2007");

		// The dates are compared through Date.toString, which renders both in the default time
		// zone.
		assertEquals(date.toString(), task.getDate().toString());
		
		assertEquals("user01's Insulated Development projects for release applet/sample", task.getSynopsis());
		
		// The release field here is "<void>"; the entry from the first line is kept, so the count
		// goes to 2.
		line = "15) 2;<void>;task_automatic;user02;Wed Sep 12 10:30:22 DFT 2007;user02's Insulated Development projects;";
		
		consumer.consumeLine(line);
		
		entries = consumer.getEntries();
		
		assertEquals(2, entries.size());
 	}

}
