/*
 * Defines the integer codes that identify each kind of artifact in the remote API, as one constant
 * per kind on a shared interface.
 */
package com.oblavel.codebeamer.remoting;

/**
 * The 27 codes cover 1 to 27 with no gaps but are not listed in numeric order (for example
 * TRACKER_WIKIPAGE is 11 and sits above USER_WIKIPAGE at 8), so check the highest value, 27,
 * before adding a new one.
 */
public interface ArtifactType {
	public static final int FILE								= 1;
	public static final int DIR									= 2;
	public static final int INBOX								= 3;
	public static final int CHAT								= 4;
	public static final int REPORT								= 5;
	public static final int PROJECT_WIKIPAGE					= 6;
	public static final int PROJECT_NAVIGATIONBAR_WIKIPAGE		= 7;
	public static final int TRACKER_WIKIPAGE					= 11;
	public static final int USER_WIKIPAGE						= 8;
	public static final int WORK_CALENDAR						= 9;
	public static final int CALENDAR_ENTRY						= 10;
	public static final int BASELINE_TAG						= 12;
	public static final int ATTACHMENT							= 13;
	public static final int ATTRIBUTE							= 14;
	public static final int ISSUE_ATTACHMENT					= 15;
	public static final int TRACKER								= 16;
	public static final int ASSOCIATION							= 17;
	public static final int USER_GROUP							= 18;
	public static final int PROJECT								= 22;
	public static final int PROJECT_ROLE						= 19;
	public static final int PROJECT_MEMBER						= 21;
	public static final int SCM_REPOSITORY						= 20;
	public static final int STATE_TRANSITION					= 23;
	public static final int TRACKER_VIEW						= 24;
	public static final int FIELD_DEFINITION					= 25;
	public static final int CHOICE_OPTION						= 26;
	public static final int ESCALATION_RULE						= 27;
}
