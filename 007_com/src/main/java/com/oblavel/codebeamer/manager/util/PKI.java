package com.oblavel.codebeamer.manager.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.io.IOUtils;

/**
 * Public key signature verification.
 */
public class PKI {

	/**
	 * Loads the public key that verifies the signatures of the subject's data: the X.509 encoded
	 * key is read from the resource named after the subject's simple name with ".pub" appended,
	 * next to the owner class.
	 *
	 * @param owner the class whose package holds the key resource
	 * @param subject the class of the signed data
	 * @return the public key
	 * @throws IOException if there is no such key resource or it cannot be read
	 * @throws GeneralSecurityException if the resource holds no valid key
	 */
	public static PublicKey getPublicKey(Class<?> owner, Class<?> subject) throws IOException, GeneralSecurityException {
		String resource = subject.getSimpleName() + ".pub";
		// A relative name resolves against the owner's package.
		InputStream in = owner.getResourceAsStream(resource);
		if (in == null) {
			throw new IOException("No public key resource " + resource + " for " + owner.getName());
		}
		byte[] encoded;
		try {
			encoded = IOUtils.toByteArray(in);
		} finally {
			// Closed even when reading fails.
			in.close();
		}
		X509EncodedKeySpec spec = new X509EncodedKeySpec(encoded);
		GeneralSecurityException failure = null;
		// The encoding does not say the algorithm, so each factory is tried in turn and the first
		// that parses the key wins.
		for (String algorithm : new String[] {"RSA", "DSA", "EC"}) {
			try {
				return KeyFactory.getInstance(algorithm).generatePublic(spec);
			} catch (GeneralSecurityException ex) {
				failure = ex;
			}
		}
		// Reached only when all three fail; the last (EC) failure is reported.
		throw failure;
	}

	/**
	 * Verifies the signature of the data with the public key (SHA-256 with the key's algorithm).
	 *
	 * @return true if the signature is valid
	 * @throws GeneralSecurityException if the verification cannot be done
	 */
	public static boolean verify(PublicKey key, byte[] data, byte[] signature) throws GeneralSecurityException {
		// Names follow the key algorithm, e.g. "SHA256withRSA" or "SHA256withDSA"; EC keys need
		// "SHA256withECDSA".
		String algorithm = "EC".equals(key.getAlgorithm()) ? "SHA256withECDSA" : "SHA256with" + key.getAlgorithm();
		Signature verifier = Signature.getInstance(algorithm);
		verifier.initVerify(key);
		verifier.update(data);
		return verifier.verify(signature);
	}
}
