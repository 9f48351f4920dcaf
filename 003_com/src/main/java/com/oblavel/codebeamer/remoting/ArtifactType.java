/*
 * Integer codes for artifact kinds, each distinct, from 1 to 11.
 */
package com.oblavel.codebeamer.remoting;

public interface ArtifactType {
	
	int FILE = 1;
	
	int DIR = 2;
	
	int INBOX = 3;
	
	int CHAT = 4;
	
	int REPORT = 5;
	
	int PROJECT_WIKIPAGE = 6;
	
	int PROJECT_NAVIGATIONBAR_WIKIPAGE = 7;
	
	/**
	 * Numbered 11 even though the codes 8 to 10 are declared after it.
	 */
	int TRACKER_WIKIPAGE = 11;
	
	int USER_WIKIPAGE = 8;
	
	int WORK_CALENDAR = 9;
	
	int CALENDAR_ENTRY = 10;	
}
