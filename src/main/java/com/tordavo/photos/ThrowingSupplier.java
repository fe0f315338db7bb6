/*
 * Functional interface for value-returning work that may throw a wide set of checked I/O, key
 * store, cipher and JSON exceptions, so a lambda can do such work without catching them itself.
 */
package com.tordavo.photos;

import java.io.IOException;

/** A task whose run() may throw the checked crypto, I/O and JSON exceptions. */
@FunctionalInterface
public interface ThrowingSupplier {
	Object run() throws IOException, java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException,
			java.security.KeyStoreException, java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException,
			java.security.UnrecoverableEntryException, java.security.cert.CertificateException, java.security.spec.InvalidKeySpecException,
			javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException, javax.crypto.NoSuchPaddingException,
			javax.crypto.ShortBufferException, org.json.JSONException;
}
