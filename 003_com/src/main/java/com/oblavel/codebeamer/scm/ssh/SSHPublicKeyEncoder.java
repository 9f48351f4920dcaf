package com.oblavel.codebeamer.scm.ssh;

import com.oblavel.codebeamer.persistence.dto.UserKeyDto;

import java.io.IOException;
import java.text.ParseException;

import org.apache.commons.lang.StringUtils;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class SSHPublicKeyEncoder {

	/**
	 * Hard coded constant for SSH style key format
	 */
	public static final String SSH_FORMAT = "ssh";

	/**
	 * Constructs a UserKeyDto object with input client SSH public key.
	 * @param sshPubKey Client's SSH public key
	 * @return UsrKeyDto object
	 * @throws ParseException
	 */
	public static UserKeyDto parsePublicSSHKey(String sshPubKey) throws ParseException {
		// Blank or null input returns null. Any other input must parse or throw ParseException.
		if ((sshPubKey = StringUtils.trimToNull(sshPubKey)) != null) {
			String[] parts = StringUtils.split(sshPubKey);
			// Exactly three whitespace-separated fields are needed: type, base64 body and comment.
			// A key without a comment is rejected.
			if (parts != null && (parts.length == 3)) {
				// We must handle ssh-rsa and ssh-dss formats
				String [] type = parts[0].split("-");
				// The type must be two dash-separated pieces, the first being "ssh". For example,
				// "ssh-rsa" gives format SSH and algorithm RSA, while "ecdsa-sha2-nistp256" is
				// rejected.
				if (type != null && type.length == 2 && SSH_FORMAT.equalsIgnoreCase(type[0])) {
					try {
						byte[] encoded = (new BASE64Decoder().decodeBuffer(parts[1]));
						return new UserKeyDto(null, parts[2],type[1].toUpperCase(), type[0].toUpperCase(), encoded);
					} catch (IOException ex) {
						throw (ParseException)new ParseException("\"" + sshPubKey + "\" is not a valid SSH public key", 0).initCause(ex);
					}
				}
			}
		    throw new ParseException("\"" + sshPubKey + "\" is not a valid SSH public key", 0);
        }
        return null;
    }

	/**
	 * Creates and SSH public key from given UserKeyDto object
	 * @param userKeyDto key input object
	 * @return encoded SSH pub key, null if the input object is null or it doesn't contain needed parameters
	 */
	public static String encodePublicSSHKey(UserKeyDto userKeyDto) {
		if (userKeyDto!= null && StringUtils.isNotBlank(userKeyDto.getAlgorithm()) && userKeyDto.getEncoded() != null) {
			StringBuilder buf = new StringBuilder(512);
			// The algorithm is lower-cased here because parsing upper-cases it, so the two methods
			// round-trip.
			buf.append(SSH_FORMAT).append("-").append(userKeyDto.getAlgorithm().toLowerCase());
			// Whitespace added by the encoder is stripped so the key stays on one line.
			buf.append(" ").append(new BASE64Encoder().encode(userKeyDto.getEncoded()).replaceAll("[\\s]",""));
			if (StringUtils.isNotBlank(userKeyDto.getName())) {
			    buf.append(" ").append(userKeyDto.getName());
			}
			return buf.toString();
		}
		return null;
	}
}
