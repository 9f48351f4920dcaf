/*
 * Converts between one authorized_keys style text line and a UserKeyDto. Parsing strips line
 * breaks, splits the text into a type, a Base64 body and an optional comment, then checks the type
 * and decodes the body. Encoding reverses this, so the algorithm is upper-cased on the way in and
 * lower-cased on the way out.
 */
package com.oblavel.codebeamer.scm.ssh;

import com.oblavel.codebeamer.persistence.dto.UserKeyDto;
import com.oblavel.codebeamer.utils.Base64;

import java.text.ParseException;

import org.apache.commons.lang.StringUtils;

/**
 * Parses / Encodes SSH public keys in the form used in <code>authorized_keys</code>: <code>
 ssh-xxx AAAA1234... comment
 * </code>
 */
public class SSHPublicKeyEncoder {

	/**
	 * The SSH key format.
	 */
	public static final String SSH_FORMAT = "ssh";

	/**
	 * Parses public SSH key from the given text
	 */
	public static UserKeyDto parsePublicSSHKey(String sshPubKey) throws ParseException {

		// Dropping CR and LF before trimming lets a key pasted over several lines parse as one
		// line. Null or blank input falls through to return null rather than raising an error.
		sshPubKey = StringUtils.trimToNull(StringUtils.remove(StringUtils.remove(sshPubKey, "\n"), "\r"));

		if (sshPubKey != null) {
			// The limit of 3 keeps a comment that contains spaces whole as the third field.
			String[] parts = StringUtils.split(sshPubKey, null, 3);

			if (parts != null && (parts.length==2 || parts.length==3)) {
				// "ssh-rsa" gives ["ssh", "rsa"] and passes the check below. A type with more than
				// one dash gives more than two parts and is rejected.
				String[] type = parts[0].split("-");

				if (type != null && type.length==2 && SSH_FORMAT.equalsIgnoreCase(type[0])) {
					byte[] encoded;

					try {
						encoded = Base64.decode(parts[1]);
						return new UserKeyDto(null, parts.length==3 ? parts[2] : "", type[1].toUpperCase(), type[0].toUpperCase(), encoded);
					} catch (Exception ex) {
						// Any decoding or construction failure is reported as a ParseException
						// with the original exception as its cause.
						throw (ParseException)new ParseException("\"" + sshPubKey + "\" is not a valid SSH public key", 0).initCause(ex);
					}
				}
			}

			throw new ParseException("\"" + sshPubKey + "\" is not a valid SSH public key", 0);
		}

		return null;
	}

	/**
	 * Encodes public key in the OpenSSH format
	 */
	public static String encodePublicSSHKey(UserKeyDto userKey) {
		if (userKey != null && StringUtils.isNotBlank(userKey.getAlgorithm()) && userKey.getEncoded() != null) {
			StringBuilder buf = new StringBuilder(512);

			buf.append(SSH_FORMAT).append("-").append(userKey.getAlgorithm().toLowerCase());
			// Whitespace is stripped from the Base64 text so the result stays on a single line.
			buf.append(" ").append(Base64.encode(userKey.getEncoded()).replaceAll("[\\s]", ""));

			if (StringUtils.isNotBlank(userKey.getName())) {
				buf.append(" ").append(userKey.getName());
			}

			return buf.toString();
		}

		return null;
	}
}
