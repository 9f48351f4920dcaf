package com.oblavel.codebeamer.manager.reqif;

import java.util.Date;

/**
 * A generic representation of ReqIF data objects with an identifier, a name, a description/narrative and a time stamp.
 */
public interface ReqIFObject {

	/**
	 * Key names for these properties, shared by the ReqIF bookmark data maps.
	 */
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String DESC = "desc";
	public static final String TS = "ts";

	/**
	 * Gets the ReqIF identifier
	 * @return the identifier or <code>null</code>
	 */
	String getReqIFId();

	/**
	 * Gets the ReqIF name
	 * @return a name or <code>null</code>
	 */
	String getReqIFName();

	/**
	 * Gets the ReqIF description/narrative
	 * @return a description or <code>null</code>
	 */
	String getReqIFDesc();

	/**
	 * Gets the ReqIF time stamp
	 * @return the time stamp or <code>null</code>
	 */
	Date getReqIFTimeStamp();
}
