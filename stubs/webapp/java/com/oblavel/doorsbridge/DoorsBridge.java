/*
 * Stand-in for com.oblavel.doorsbridge.DoorsBridge, the client API of the DOORS Bridge (a separate server that gives
 * access to an IBM DOORS requirements database; no registry serves its client). Only the members that
 * controller/doors/DoorsImportController and DoorsAttachment call. Results are the bridge's JSON structures.
 */
package com.oblavel.doorsbridge;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;

public interface DoorsBridge {

	/** @return the projects and folders (and modules) of the DOORS database, with baseline sets if asked */
	JsonNode getHierarchy(boolean recursively, boolean baselineSets) throws IOException;

	/** @return the children of the given project or folder */
	JsonNode getChildren(String node, boolean recursively, boolean baselineSets) throws IOException;

	/** @return the project, folder or module with the given id */
	JsonNode getNode(String node, boolean recursively, boolean baselineSets) throws IOException;

	/** @return the baseline sets of the given project or folder, with their baselines if asked */
	JsonNode getBaselineSets(String projectOrFolder, boolean baselines) throws IOException;

	/** @return the baselines of the given module */
	JsonNode getBaselines(String module) throws IOException;

	/** @return the attributes and link types of the given module (at the baseline, or the head if null) */
	JsonNode getAttributes(String module, String baseline) throws IOException;

	/**
	 * @return the objects of the given module (at the baseline, or the head if null) with the given attributes and
	 *         link types, at most length of them (all if null), only those modified after newerThan (if not null)
	 */
	JsonNode getObjects(String module, String baseline, Set<String> attributes, Map<String, Set<String>> linkTypes, Integer length,
			Date newerThan) throws IOException;

	/** @return the content of the attachment (OLE object, picture) at the given path */
	InputStream getAttachment(String path) throws IOException;

	/** @return the date in the given attribute of the node (the node itself if the attribute is null), or null */
	Date getDate(JsonNode node, String attribute);
}
