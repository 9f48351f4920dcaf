package com.oblavel.codebeamer.chatops;

/**
 * Reply data that carries a plain text message.
 */
public class SimpleTextAwareMessageData {

	/**
	 * Null when the reply carries no plain text. Subclasses use it in place of their own content.
	 */
	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

}
