/*
 * Stand-in for com.oblavel.doorsbridge.DoorsBridgeRestClient, the REST client of the DOORS Bridge server (no registry
 * serves it, and no DOORS Bridge server can be had here). It refuses every call to the server with a clear
 * exception; it holds no data. getDate reads the dates of the bridge's JSON, which are epoch milliseconds (the
 * form DoorsImportController sends them in).
 */
package com.oblavel.doorsbridge;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.security.util.RemoteConnection;

public class DoorsBridgeRestClient implements DoorsBridge {

	private final RemoteConnection connection;

	public DoorsBridgeRestClient(RemoteConnection connection) {
		this.connection = connection;
	}

	private IOException refuse() {
		return new ConnectException("Cannot connect to the DOORS Bridge at " + (connection != null ? connection.getServer() : null)
				+ ": this build holds only a stand-in of the DOORS Bridge client, which cannot talk to a DOORS Bridge server");
	}

	@Override
	public JsonNode getHierarchy(boolean recursively, boolean baselineSets) throws IOException {
		throw refuse();
	}

	@Override
	public JsonNode getChildren(String node, boolean recursively, boolean baselineSets) throws IOException {
		throw refuse();
	}

	@Override
	public JsonNode getNode(String node, boolean recursively, boolean baselineSets) throws IOException {
		throw refuse();
	}

	@Override
	public JsonNode getBaselineSets(String projectOrFolder, boolean baselines) throws IOException {
		throw refuse();
	}

	@Override
	public JsonNode getBaselines(String module) throws IOException {
		throw refuse();
	}

	@Override
	public JsonNode getAttributes(String module, String baseline) throws IOException {
		throw refuse();
	}

	@Override
	public JsonNode getObjects(String module, String baseline, Set<String> attributes, Map<String, Set<String>> linkTypes,
			Integer length, Date newerThan) throws IOException {
		throw refuse();
	}

	@Override
	public InputStream getAttachment(String path) throws IOException {
		throw refuse();
	}

	@Override
	public Date getDate(JsonNode node, String attribute) {
		JsonNode value = (node != null && attribute != null ? node.get(attribute) : node);
		return (value != null && value.canConvertToLong() ? new Date(value.asLong()) : null);
	}
}
