/*
 * Registers an in-memory AndroidKeyStore provider whose generator, store and AES-GCM cipher share
 * the keys map; an operation with a user-bound key cannot finish until userConfirmed marks it.
 */
package com.tordavo.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the phone's key store (provider "AndroidKeyStore"), which Robolectric lacks: AES
 * keys made by its KeyGenerator from a KeyGenParameterSpec, kept in memory under their alias,
 * never handed out as bytes, and used through its AES/GCM/NoPadding Cipher. A key that needs the
 * user works for one operation only after the sensor ({@link SensorPrompt}) confirmed the user for
 * that operation, as the phone's key store does for a key that needs authentication on every use.
 */
public final class DeviceKeyStore extends Provider {
    public static final Map<String, StoreKey> keys = new ConcurrentHashMap<>();
    /** The last operation begun with a key that needs the user, waiting for the sensor. */
    public static volatile GcmCipher waiting;
    public static Object installedFor;

    public DeviceKeyStore() {
        super("AndroidKeyStore", "1.0", "stand-in for the phone's key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
        put("Cipher.AES/GCM/NoPadding", GcmCipher.class.getName());
        put("Cipher.AES/GCM/NoPadding SupportedKeyClasses", StoreKey.class.getName());
    }

    /** Registers a new, empty key store for this run's application. */
    public static void install() {
        if (installedFor == RuntimeEnvironment.getApplication()) return;
        Security.removeProvider("AndroidKeyStore");
        Security.insertProviderAt(new DeviceKeyStore(), 1);
        keys.clear();
        waiting = null;
        installedFor = RuntimeEnvironment.getApplication();
    }

    /** The sensor confirmed the user: the operation waiting for it may run. */
    public static void userConfirmed() {
        // Only the operation begun last can be confirmed, whatever the prompt was shown for; on
        // the phone a biometric prompt unlocks only the one Cipher handed to it in its crypto
        // object.
        GcmCipher op = waiting;
        if (op != null) op.confirmed = true;
        waiting = null;
    }

    /** A key of the store: its bytes stay inside. */
    public static final class StoreKey implements SecretKey {
        public final byte[] bytes;
        public final boolean needsUser;

        public StoreKey(byte[] bytes, boolean needsUser) {
            this.bytes = bytes;
            this.needsUser = needsUser;
        }

        public String getAlgorithm() { return "AES"; }
        public String getFormat() { return null; }
        public byte[] getEncoded() { return null; }
    }

    public static final class Store extends KeyStoreSpi {
        public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        public void engineDeleteEntry(String alias) { keys.remove(alias); }
        public void engineLoad(InputStream stream, char[] password) { }
        public Certificate[] engineGetCertificateChain(String alias) { return null; }
        public Certificate engineGetCertificate(String alias) { return null; }
        public Date engineGetCreationDate(String alias) { return null; }
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { }
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
        public void engineSetCertificateEntry(String alias, Certificate cert) { }
        public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        public int engineSize() { return keys.size(); }
        public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        public boolean engineIsCertificateEntry(String alias) { return false; }
        public String engineGetCertificateAlias(Certificate cert) { return null; }
        public void engineStore(OutputStream stream, char[] password) { }
    }

    public static final class Generator extends KeyGeneratorSpi {
        public KeyGenParameterSpec spec;

        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec needed");
            spec = (KeyGenParameterSpec) params;
        }

        protected void engineInit(SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec needed"); }
        protected void engineInit(int keysize, SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec needed"); }

        protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[spec.getKeySize() > 0 ? spec.getKeySize() / 8 : 32];
            new SecureRandom().nextBytes(bytes);
            // Only alias, key size and the need for the user are read from the spec; its purposes,
            // block modes and paddings are not enforced, whereas the phone's key store refuses an
            // operation the key was not made for.
            StoreKey key = new StoreKey(bytes, spec.isUserAuthenticationRequired());
            keys.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    /** AES-GCM with a key of the store, done by the platform's AES-GCM inside. */
    public static final class GcmCipher extends CipherSpi {
        public final Cipher inner;
        public boolean needsUser;
        public volatile boolean confirmed;

        public GcmCipher() throws GeneralSecurityException {
            inner = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
        }

        public SecretKeySpec begin(Key key) throws InvalidKeyException {
            if (!(key instanceof StoreKey)) throw new InvalidKeyException("not a key of this store");
            StoreKey k = (StoreKey) key;
            needsUser = k.needsUser;
            confirmed = false;
            if (needsUser) waiting = this;
            return new SecretKeySpec(k.bytes, "AES");
        }

        public void check() throws IllegalBlockSizeException {
            if (needsUser && !confirmed) throw new IllegalBlockSizeException("Key user not authenticated");
        }

        protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {
            inner.init(mode, begin(key), random);
        }

        protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            // A caller's IV is passed through for encryption too; the phone's key store rejects
            // one unless the key was made without randomized encryption.
            inner.init(mode, begin(key), params, random);
        }

        protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            inner.init(mode, begin(key), params, random);
        }

        protected byte[] engineDoFinal(byte[] input, int offset, int length) throws IllegalBlockSizeException, BadPaddingException {
            check();
            return inner.doFinal(input, offset, length);
        }

        protected int engineDoFinal(byte[] input, int offset, int length, byte[] output, int at) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            check();
            return inner.doFinal(input, offset, length, output, at);
        }

        protected byte[] engineUpdate(byte[] input, int offset, int length) {
            return inner.update(input, offset, length);
        }

        protected int engineUpdate(byte[] input, int offset, int length, byte[] output, int at) throws ShortBufferException {
            return inner.update(input, offset, length, output, at);
        }

        protected byte[] engineGetIV() { return inner.getIV(); }
        protected AlgorithmParameters engineGetParameters() { return inner.getParameters(); }
        protected int engineGetOutputSize(int length) { return inner.getOutputSize(length); }
        protected int engineGetBlockSize() { return 16; }
        protected void engineSetMode(String mode) { }
        protected void engineSetPadding(String padding) { }
    }
}
