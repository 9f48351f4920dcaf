/*
 * Integer codes for entity group types, 1 to 15, each distinct; GroupTypeClassUtils maps each code
 * to a DTO class.
 */
package com.oblavel.codebeamer.remoting;

public interface GroupType {

	int USER_ACCOUNT = 1;
	
	int PROJECT = 2;
	
	int TRACKER = 3;
	
	int FORUM = 4;
	
	int ARTIFACT = 5;
	
	int BUILD = 6;
	
	int SOURCE = 7;
	
	int ARTIFACT_COMMENT = 8;
	
	int TRACKER_ITEM = 9;
	
	int TRACKER_ITEM_COMMENT = 10;
	
	/**
	 * Numbered 12 while FORUM_POST below is 11, so only the value, not the declaration order,
	 * identifies a type.
	 */
	int TRACKER_ITEM_ATTACHMENT = 12;
	
	int FORUM_POST = 11;
	
	int ROLE = 13;
	
	int SCM_CHANGE_SET = 14;
	
	int VIEW = 15;
}
