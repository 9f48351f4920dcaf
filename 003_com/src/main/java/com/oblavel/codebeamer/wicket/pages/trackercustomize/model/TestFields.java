/*
 * Integer ids of the standard fields that the test model creates and that the tests look up.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.model;

interface TestFields {

	Integer PRIORITY = 2;
	Integer STATUS = 7;
	Integer ASSIGNED_TO = 5;
	Integer CATEGORY = 13;
	Integer SEVERITY = 14;
	Integer RESOLUTION = 15;

	Integer START_DATE = 8;
	Integer END_DATE = 9;

}
