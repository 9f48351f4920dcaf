package com.oblavel.codebeamer.scm.ssh;

import com.oblavel.codebeamer.persistence.dto.UserKeyDto;
import com.oblavel.codebeamer.utils.Base64;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class SSHPublicKeyEncoder {

	public static final String SSH_FORMAT = "ssh";

	/**
	 * Parse public SSH key and return the equivalent UserKeyDto.
	 */
	public static UserKeyDto parsePublicSSHKey(String sshPubKey) throws ParseException {
		String puttyGenConverted = convertPuttyGenSSHKeyFormatToStandard(sshPubKey);
		if (puttyGenConverted != null) {
			// PuttyGen exported SSH2 key is converted to standard form
			sshPubKey = puttyGenConverted;
		}

		// Line breaks are removed so a key wrapped over several lines becomes one token.
		sshPubKey = StringUtils.trimToNull(StringUtils.remove(StringUtils.remove(sshPubKey, "\n"), "\r"));

		if (sshPubKey != null) {
			final String[] parts = StringUtils.split(sshPubKey, null, 3);
			// Type and blob are required; the comment is optional and may contain spaces.
			if (parts != null && (parts.length == 2 || parts.length == 3)) {
				final String[] type = parts[0].split("-");
				// The type must split on - into exactly two parts starting with ssh, as in
				// ssh-rsa. The algorithm is stored in upper case.
				if (type != null && type.length == 2 && SSH_FORMAT.equalsIgnoreCase(type[0])) {
					try {
						// second part of the key is a base64 encoded BLOB
						final byte[] encoded = Base64.decode(parts[1]);
						return new UserKeyDto(null, parts.length == 3 ? parts[2] : "", type[1].toUpperCase(), type[0].toUpperCase(), encoded);
					} catch (Exception ex) {
						throw (ParseException) new ParseException("\"" + sshPubKey + "\" is not a valid SSH public key", 0).initCause(ex);
					}
				}
			}

			throw new ParseException("\"" + sshPubKey + "\" is not a valid SSH public key", 0);
		}
		// Null or blank input gives null rather than an exception.
		return null;
	}

	// Look for SSH keys exported by PuttyGen
	private static Pattern PUTTYGEN_SSH_KEY_PATTERN = Pattern
			.compile("(?m)(?s)\\s*-* BEGIN SSH2 PUBLIC KEY -*\\s*Comment:\\s*\"(.*)\"\\s(.*?)\\s*-* END SSH2 PUBLIC KEY -*\\s*");

	private static String convertPuttyGenSSHKeyFormatToStandard(String sshPublicKey) {
		if (sshPublicKey == null) {
			return null;
		}
		Matcher m = PUTTYGEN_SSH_KEY_PATTERN.matcher(sshPublicKey);
		if (!m.matches()) {
			return null;
		}

		String comment = m.group(1);
		String key = m.group(2);

		if (!StringUtils.isEmpty(comment) && !StringUtils.isEmpty(key)) {
			// Only comments starting with rsa or dsa are converted. For any other, null is
			// returned and the original text is parsed as it is.
			if (comment.toLowerCase().startsWith("rsa")) {
				return SSH_FORMAT + "-rsa " + key + " " + comment;
			} else if (comment.toLowerCase().startsWith("dsa")) {
				return SSH_FORMAT + "-dsa " + key + " " + comment;
			} else {
				return null;
			}
		}

		return null;
	}

	/**
	 * Encode public SSH key and return the String in standard format.
	 */
	public static String encodePublicSSHKey(UserKeyDto userKey) {
		if (userKey != null && StringUtils.isNotBlank(userKey.getAlgorithm()) && userKey.getEncoded() != null) {
			// create SSH public key encoded in SSH format
			final StringBuilder buf = new StringBuilder(512);
			buf.append(SSH_FORMAT).append("-").append(userKey.getAlgorithm().toLowerCase());
			// Whitespace is stripped so that line-wrapped Base64 output still forms a single
			// field.
			buf.append(" ").append(Base64.encode(userKey.getEncoded()).replaceAll("[\\s]", ""));
			if (StringUtils.isNotBlank(userKey.getName())) {
				buf.append(" ").append(userKey.getName());
			}
			return buf.toString();
		}
		return null;
	}

}
