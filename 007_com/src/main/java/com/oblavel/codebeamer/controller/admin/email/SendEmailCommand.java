package com.oblavel.codebeamer.controller.admin.email;

/**
 * An email to send to users: recipients (type: the user ids), subject, text format and message.
 */
public class SendEmailCommand {

	// comma separated ids of the users to send to
	private String type;
	private String subject;
	/**
	 * Free text here; this class does not check it against known formats.
	 */
	private String textFormat;
	private String message;

	/**
	 * Leaves every field null.
	 */
	public SendEmailCommand() {
	}

	/**
	 * Prefills the form; subject and message stay null until the user submits them.
	 */
	public SendEmailCommand(String type, String textFormat) {
		this.type = type;
		this.textFormat = textFormat;
	}

	/**
	 * Returns the raw comma separated ids; splitting and parsing them is up to the caller.
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getTextFormat() {
		return textFormat;
	}

	public void setTextFormat(String textFormat) {
		this.textFormat = textFormat;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
