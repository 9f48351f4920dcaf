package com.oblavel.codebeamer.scm.provider.git;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A blamed (annotated) line.
 *
 * <pre>
 * 0000268fbe73d93d6c67f6aac1a1baed94e73848 132 136 122
 * author Foss User
 * author-mail <FossUser@example.com>
 * author-time 1380550637
 * author-tz -0700
 * committer Jane Doe
 * committer-mail <jane.doe@example.com>
 * committer-time 1393857869
 * committer-tz +0100
 * summary add upload project wizard
 * previous 1ca18f2c110afafad506b629176379d35212bd0b bootstrap/index.jsp
 * filename bootstrap/index.jsp
 * </pre>
 */
public class BlamedLine implements Cloneable {
	public String ref; // 0000268fbe73d93d6c67f6aac1a1baed94e73848
	public int originalLineNo;
	public int lineNo;
	public String line; // this is the contents of the line (actual file content, without the TAB at the beginning)

	public String author;
	public String author_mail;
	public long author_time;
	public String author_tz;

	public String committer;
	public String committer_mail;
	public long committer_time;
	public String committer_tz;

	public String summary;
	public String previous;
	public String filename;

	/**
	 * Shallow copy, which is enough because all fields are strings or primitives.
	 */
	@Override
	protected BlamedLine clone() {
		try {
			return (BlamedLine) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e); // should not happen
		}
	}

	private Date getTime(long time, String tz) {
		Calendar cal = Calendar.getInstance();
		// Blame times are seconds since the epoch, so they are scaled to milliseconds.
		cal.setTimeInMillis(time * 1000);
		// An offset like "+0100" is not a TimeZone ID TimeZone accepts, so it may resolve to GMT;
		// this only affects calendar fields, not the returned instant.
		cal.setTimeZone(TimeZone.getTimeZone(tz));
		return cal.getTime();
	}

	public Date getCommitterTime() {
		return getTime(committer_time, committer_tz);
	}

	@Override
	public String toString() {
		return committer_time + " " + committer_tz + " -> " + line;
	}
}
