/*
 * Holds one SCM task's id, release, status, author, synopsis and date as a plain bean; toString
 * shows the bracketed id then the synopsis, e.g. "[42] Fix login".
 */
package com.oblavel.codebeamer.scm;

import java.util.Date;

public class ScmTaskEntry {

	/**
	 * Stays "-1" until setId is called, so an entry without an id prints as "[-1] ...".
	 */
	private String id = "-1";
	private String release = null;
	private String status = null;
	private String author = null;
	private String synopsis = null;
	private Date date = null;

	public Date getDate() {
		// Returns a copy, so callers cannot change the stored date; setDate also stores a copy,
		// and null stays null.
		return date == null ? null : (Date) date.clone();
	}
	public String getId() {
		return id;
	}
	public String getAuthor() {
		return author;
	}
	public String getStatus() {
		return status;
	}
	public String getSynopsis() {
		return synopsis;
	}
	public void setDate(Date dt) {
		date =  dt == null ? null : (Date) dt.clone();
	}
	public void setId(String i) {
		id = i;
	}
	public void setAuthor(String string) {
		author = string;
	}
	public void setStatus(String string) {
		status = string;
	}
	public void setSynopsis(String string) {
		synopsis = string;
	}
	
	public String getRelease() {
		return release;
	}
	
	public void setRelease(String r) {
		this.release = r;
	}
	
	public String toString() {
		return "[" + getId() + "] " + synopsis;
	}
}
