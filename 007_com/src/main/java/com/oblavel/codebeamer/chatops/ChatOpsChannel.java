package com.oblavel.codebeamer.chatops;

/**
 * A channel of the chat platform, by its platform id and name.
 */
public class ChatOpsChannel {

	/**
	 * Both fields stay null until set. Equality is by identity, since equals is not overridden.
	 */
	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
