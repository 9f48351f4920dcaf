package com.oblavel.codebeamer.persistence.dto;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * An email inbox polled for incoming mails: the mail server account and who may send to it. The
 * processing script and the mail folder are kept as attributes.
 */
public class InboxDto extends ArtifactDto {

	/**
	 * These keys are read from the artifact attributes through getString, not from fields of this
	 * class.
	 */
	public static final String INBOX_PROCESSOR_SCRIPT = "inboxProcessorScript";
	public static final String INBOX_SCRIPT_TYPE = "inboxScriptType";
	public static final String FOLDER_NAME = "folderName";
	public static final String DEFAULT_FOLDER_NAME = "INBOX";

	/**
	 * A mail server host with an optional port.
	 */
	public static class HostAndPort {
		public final String host;
		public final Integer port;

		public HostAndPort(String host, Integer port) {
			this.host = host;
			this.port = port;
		}

		@Override
		public String toString() {
			// Gives "host:port", or only the host when no port is set. This is the form
			// parseMailServerPort reads back.
			return port != null ? host + ":" + port : host;
		}
	}

	private String email;
	private String server;
	private String account;
	private String passwd;
	private String protocol;
	private boolean useSsl;
	private boolean deleteFromServer;
	private String allowedEmails;
	private String extraAllowedEmails;
	private Integer defaultUserId;
	private boolean enabled;
	private boolean defaultInbox;
	public InboxDto() {
	}

	public InboxDto(InboxDto inbox) {
		this(inbox, null, null);
	}

	/**
	 * Copies the inbox's own fields after the artifact copy. The two-argument form is reached from
	 * the one-argument constructor with null additional info and attributes.
	 */
	public InboxDto(InboxDto inbox, ArtifactAdditionalInfoDto additional, Map<String, Object> attributes) {
		super(inbox, additional, attributes);
		// A null inbox leaves every field of this class at its default.
		if (inbox != null) {
			this.email = inbox.email;
			this.server = inbox.server;
			this.account = inbox.account;
			this.passwd = inbox.passwd;
			this.protocol = inbox.protocol;
			this.useSsl = inbox.useSsl;
			this.deleteFromServer = inbox.deleteFromServer;
			this.allowedEmails = inbox.allowedEmails;
			this.extraAllowedEmails = inbox.extraAllowedEmails;
			this.defaultUserId = inbox.defaultUserId;
			this.enabled = inbox.enabled;
			this.defaultInbox = inbox.defaultInbox;
		}
	}

	/**
	 * Splits "host" or "host:port" into host and port.
	 *
	 * @throws NumberFormatException if the port is not a number
	 */
	public static HostAndPort parseMailServerPort(String server) throws NumberFormatException {
		// A null or blank server gives host "" and a null port.
		String host = StringUtils.trimToEmpty(server);
		Integer port = null;
		// The last colon is taken, so "a:b:25" yields host "a:b" and port 25.
		int colon = host.lastIndexOf(':');
		if (colon >= 0) {
			// A colon with no number after it, as in "host:", throws NumberFormatException.
			port = Integer.valueOf(host.substring(colon + 1).trim());
			host = host.substring(0, colon).trim();
		}
		return new HostAndPort(host, port);
	}

	@Override
	public InboxDto clone() {
		return (InboxDto) super.clone();
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public boolean isUseSsl() {
		return useSsl;
	}

	public void setUseSsl(boolean useSsl) {
		this.useSsl = useSsl;
	}

	public boolean isDeleteFromServer() {
		return deleteFromServer;
	}

	public void setDeleteFromServer(boolean deleteFromServer) {
		this.deleteFromServer = deleteFromServer;
	}

	public String getAllowedEmails() {
		return allowedEmails;
	}

	public void setAllowedEmails(String allowedEmails) {
		this.allowedEmails = allowedEmails;
	}

	public String getExtraAllowedEmails() {
		return extraAllowedEmails;
	}

	public void setExtraAllowedEmails(String extraAllowedEmails) {
		this.extraAllowedEmails = extraAllowedEmails;
	}

	public Integer getDefaultUserId() {
		return defaultUserId;
	}

	public void setDefaultUserId(Integer defaultUserId) {
		this.defaultUserId = defaultUserId;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isDefaultInbox() {
		return defaultInbox;
	}

	public void setDefaultInbox(boolean defaultInbox) {
		this.defaultInbox = defaultInbox;
	}

	public String getInboxProcessorScript() {
		return getString(INBOX_PROCESSOR_SCRIPT);
	}

	public String getInboxScriptType() {
		return getString(INBOX_SCRIPT_TYPE);
	}

	/**
	 * @return the mail folder to poll, INBOX unless another is set
	 */
	public String getFolderName() {
		// A blank attribute counts as unset, so "" and "  " also give INBOX.
		return StringUtils.defaultIfBlank(getString(FOLDER_NAME), DEFAULT_FOLDER_NAME);
	}
}
