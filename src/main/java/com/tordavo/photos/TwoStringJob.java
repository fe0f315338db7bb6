/*
 * ThrowingSupplier that passes two strings to MainActivity.Bridge and returns the result: kind 0
 * calls invokeVaultAddBytes, 1 calls invokeVideoEdit, and any other value calls invokeVaultAdd.
 * run declares many checked exceptions and passes them through to whatever runs the job.
 * BridgeCallTask's default branch, for one, catches any Throwable from a ThrowingSupplier and
 * replies with an error.
 */
package com.tordavo.photos;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

/** Handles two-string jobs. */
public final class TwoStringJob implements ThrowingSupplier {

    /**
     * Only 0 and 1 are distinct; every other value goes to invokeVaultAdd.
     */
    public final int kind;
    public final MainActivity.Bridge bridge;
    public final String first;
    public final String second;

    public TwoStringJob(MainActivity.Bridge bridge, String first, String second, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object run()
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        return switch (kind) {
            case 0 -> MainActivity.Bridge.invokeVaultAddBytes(bridge, first, second);
            case 1 -> MainActivity.Bridge.invokeVideoEdit(bridge, first, second);
            default -> MainActivity.Bridge.invokeVaultAdd(bridge, first, second);
        };
    }
}
