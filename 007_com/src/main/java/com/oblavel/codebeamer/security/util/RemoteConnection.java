/*
 * Holds a server address and an optional username and password, with blank server and username
 * stored as null. It converts these details to and from a "user/password@server" string, a Map or
 * a Jackson JSON node. valueOf reads any of those forms and returns null for empty input, while
 * addTo and asMap write the fields back out and drop keys whose value is null. The same instance
 * also builds a Basic-authentication value through EnDecrypt and prefixes relative URLs with the
 * server.
 */
package com.oblavel.codebeamer.security.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.oblavel.codebeamer.security.EnDecrypt;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Encapsulates server connection details
 */
public class RemoteConnection implements Serializable {
	
	private String server;
	
	private String username;
	
	private String password;
	
	/**
	 * Creates a new empty RemoteConnection
	 */
	public RemoteConnection() {
	}
	
	/**
	 * Parses the specified string value and creates a new RemoteConnection
	 * 
	 * Example: myuser/mypasswd@localhost
	 */
	public RemoteConnection(String value) {
		if ((value = StringUtils.trimToNull(value)) != null) {
			// The last '@' splits the credentials from the server, so a password may itself
			// contain '@'. For example, "bob/p@ss@host" gives username "bob", password "p@ss" and
			// server "host". Without any '@' nothing is set, so "localhost" alone gives an empty
			// instance.
			int sepIdx = value.lastIndexOf('@');
			if (sepIdx >= 0) {
				this.username = StringUtils.trimToNull(value.substring(0, sepIdx));
				this.server = StringUtils.trimToNull(value.substring(sepIdx+1));
				if (this.username != null) {
					// The first '/' splits the username from the password. The password is not
					// trimmed and may contain more '/' characters.
					if ((sepIdx = this.username.indexOf('/')) >= 0) {
						this.password = this.username.substring(sepIdx+1);
						this.username = StringUtils.trimToNull(this.username.substring(0, sepIdx));
					}
				}
			}
		}
	}
	
	/**
	 * Creates a new RemoteConnection
	 */
	public RemoteConnection(String server, String username, String password) {
		this.server 	= StringUtils.trimToNull(server);
		this.username 	= StringUtils.trimToNull(username);
		// A non-blank password is kept exactly as given, surrounding spaces included, unlike the
		// server and username.
		this.password 	= StringUtils.isBlank(password) ? null : password;
	}
	
	/**
	 * Copy constructor
	 */
	public RemoteConnection(RemoteConnection value) {
		// A null source leaves the copy empty.
		if (value != null) {
			this.server 	= value.getServer();
			this.username 	= value.getUsername();
			this.password 	= value.getPassword();
		}
	}
	
	/**
	 * Getter of the server
	 */
	public String getServer() {
		return server;
	}
	
	public void setServer(String server) {
		this.server = StringUtils.trimToNull(server);
	}
	
	/**
	 * Getter of the username
	 */
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = StringUtils.trimToNull(username);
	}

	/**
	 * Getter of the password
	 */
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = (StringUtils.isBlank(password) ? null : password);
	}
	
	/**
	 * Creates the basic authentication string of the credentials
	 */
	public String toBasicAuthentication() {
		// Returns null when no username is set. A missing password is passed on as an empty
		// string.
		return (StringUtils.isNotBlank(username) ? EnDecrypt.encodeCredentials(username, StringUtils.defaultString(password)) : null);
	}
	
	/**
	 * Returns the absolute URL of the specified relative URL
	 */
	public String getAbsoluteUrl(String url) {
		if (server == null || StringUtils.startsWithAny(url, new String[]{"http://", "https://", this.server})) {
			return url;
		}
		return server + url;
	}

	/**
	 * Returns true if there is no server and credentials configured
	 */
	public boolean isEmpty() {
		return server == null &&
			   username == null &&
			   password == null;
	}

	/**
	 * Calculate the hash-code of the RemoteConnection
	 */
	@Override
	public int hashCode() {
		// Combines the same three fields that equals compares, with null counting as 0, so equal
		// instances share a hash code.
		return (server   != null ? server.hashCode()   : 0) ^
			   (username != null ? username.hashCode() : 0) ^
			   (password != null ? password.hashCode() : 0);
	}
	
	/**
	 * Compare the other RemoteConnection to this instance
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof RemoteConnection) {
			RemoteConnection other = (RemoteConnection) obj;
			return StringUtils.equals(this.server, other.getServer()) &&
				   StringUtils.equals(this.username, other.getUsername()) &&
				   StringUtils.equals(this.password, other.getPassword());
		}
		return false;
	}
	
	/**
	 * Returns the RemoteConnection as String
	 */
	@Override
	public String toString() {
		// Writes the "user/password@server" form that the parsing constructor reads, with the
		// password in clear text. Without a username it returns only the server, or an empty
		// string.
		if (StringUtils.isNotBlank(username)) {
			StringBuilder buf = new StringBuilder(128);
			
			buf.append(username);
			if (StringUtils.isNotBlank(password)) {
				buf.append("/").append(password);
			}
			if (server != null) {
				buf.append("@").append(server);
			}
			return buf.toString();
		}
		return StringUtils.defaultString(server);
	}
	
	/**
	 * Creates a map with the properties of this instance (an empty map if this instance is empty)
	 */
	public Map<String, Object> asMap() {
		// An empty instance gets the shared immutable empty map from Collections. Otherwise a
		// LinkedHashMap keeps the order server, username, password and holds only the non-null
		// fields.
		return (isEmpty() ? Collections.<String, Object>emptyMap() : addTo(new LinkedHashMap<String, Object>(4)));
	}
	
	/**
	 * Converts an object to RemoteConnection
	 */
	public static RemoteConnection valueOf(Object object) {
		RemoteConnection result = null;
		if (object != null) {
			if (object instanceof RemoteConnection) {
				// An existing instance is returned as it is, not copied.
				result = (RemoteConnection) object;
			}
			else if (object instanceof String) {
				result = new RemoteConnection((String) object);
			}
			else if (object instanceof Map<?, ?>) {
				Map<?, ?> props = (Map<?, ?>) object;
				
				Object server   = props.get("server");
				Object username = props.get("username");
				Object password = props.get("password");
				
				// Values that are not Strings count as absent, and the three-argument constructor
				// trims them or turns blanks into null.
				result = new RemoteConnection((server   instanceof String ? (String) server   : null),
											  (username instanceof String ? (String) username : null),
											  (password instanceof String ? (String) password : null));
			}
			else if (object instanceof JsonNode) {
				JsonNode node = (JsonNode) object;
				
				JsonNode server   = node.get("server");
				JsonNode username = node.get("username");
				JsonNode password = node.get("password");
				
				result = new RemoteConnection((server   != null && server.isTextual()   ? server.asText()   : null),
											  (username != null && username.isTextual() ? username.asText() : null),
											  (password != null && password.isTextual() ? password.asText() : null));
			}
		}
		// Unsupported types and inputs with no server or credentials both give null, so callers
		// never get an empty instance from here.
		return ((result == null || result.isEmpty()) ? null : result);
	}
	
	/**
	 * Puts this RemoteConnection to the specified target (RemoteConnection, map or JSON object node)
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T> T addTo(T target) {
		if (target != null) {
			if (target instanceof RemoteConnection) {
				RemoteConnection other = (RemoteConnection) target;
				// Copying onto itself is skipped; otherwise the setters apply the same
				// normalization again.
				if (other != this) {
					other.setServer(this.server);
					other.setUsername(this.username);
					other.setPassword(this.password);
				}
			}
			else if (target instanceof Map<?, ?>) {
				// Null fields remove their keys, so afterwards the map holds exactly this
				// connection's values and no stale ones.
				Map map = (Map) target;
				if (this.server != null) {
					map.put("server", this.server);
				}
				else {
					map.remove("server");
				}
				if (this.username != null) {
					map.put("username", this.username);
				} else {
					map.remove("username");
				}
				if (this.password != null) {
					map.put("password", this.password);
				} else {
					map.remove("password");
				}
			}
			else if (target instanceof ObjectNode) {
				// Same rule as for maps: present fields are set as JSON text nodes and absent ones
				// are removed.
				ObjectNode node = (ObjectNode) target;
				
				if (this.server != null) {
					node.set("server", TextNode.valueOf(this.server));
				}
				else {
					node.remove("server");
				}
				if (this.username != null) {
					node.set("username", TextNode.valueOf(this.username));
				} else {
					node.remove("username");
				}
				if (this.password != null) {
					node.set("password", TextNode.valueOf(this.password));
				} else {
					node.remove("password");
				}
			}
		}
		return target;
	}
	
}
