/*
 * Holds the values bound from a status-editing request: document and directory ids, plus two
 * parallel arrays of status ids and names that are read pairwise by index.
 */
package com.oblavel.codebeamer.servlet.docs.statusediting;

public class StatusEditingCommand {
	private Integer doc_id;
	private Integer dir_id;

	/**
	 * Starts empty, so a request with no status rows gives zero rows rather than null. The
	 * controller reads getName()[i] for each index here.
	 */
	private Integer[] status_id = new Integer[0];
	private String[] name = new String[0];

	public Integer getDoc_id() {
		return doc_id;
	}

	public void setDoc_id(Integer doc_id) {
		this.doc_id = doc_id;
	}

	public Integer getDir_id() {
		return dir_id;
	}

	public void setDir_id(Integer dir_id) {
		this.dir_id = dir_id;
	}

	public Integer[] getStatus_id() {
		return status_id;
	}

	public void setStatus_id(Integer[] status_id) {
		this.status_id = status_id;
	}

	public String[] getName() {
		return name;
	}

	public void setName(String[] name) {
		this.name = name;
	}

}
