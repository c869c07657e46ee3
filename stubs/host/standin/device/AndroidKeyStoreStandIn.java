/*
 * Puts an in-memory AndroidKeyStore provider in place: its RSA generator stores each pair in a
 * static map under the spec's alias, and the KeyStore reads that map. Unlike on the device, keys
 * last only as long as the process, and only RSA is offered.
 */
package standin.device;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device's key store ("AndroidKeyStore"), which Robolectric does not have: a JCA
 * provider whose KeyStore keeps RSA key pairs in memory under their aliases and whose
 * KeyPairGenerator takes the KeyGenParameterSpec that the Okta library hands it. The host run and
 * the tests install it before the app starts.
 */
public final class AndroidKeyStoreStandIn extends Provider {
  private static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

  private AndroidKeyStoreStandIn() {
    super("AndroidKeyStore", "1.0", "Stand-in for the device key store");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyPairGenerator.RSA", Generator.class.getName());
  }

  public static void install() {
    if (Security.getProvider("AndroidKeyStore") == null) {
      Security.addProvider(new AndroidKeyStoreStandIn());
    }
  }

  /** Makes an RSA pair of the spec's size and keeps it under the spec's alias. */
  public static final class Generator extends KeyPairGeneratorSpi {
    private String alias;
    private int keySize = 2048;

    @Override
    public void initialize(int keySize, SecureRandom random) {
      this.keySize = keySize;
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) {
        throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
      }
      KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
      alias = spec.getKeystoreAlias();
      // Only the alias and size are read. The device enforces the purposes, digests, paddings and
      // user-authentication rules in the spec, but they are ignored here.
      if (spec.getKeySize() > 0) {
        keySize = spec.getKeySize();
      }
    }

    @Override
    public KeyPair generateKeyPair() {
      if (alias == null) {
        throw new IllegalStateException("not initialized with a KeyGenParameterSpec");
      }
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(keySize);
        KeyPair pair = generator.generateKeyPair();
        KEYS.put(alias, pair);
        return pair;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /** The key entries; each public key comes back wrapped in a certificate. */
  public static final class Store extends KeyStoreSpi {
    @Override
    public Key engineGetKey(String alias, char[] password) {
      KeyPair pair = KEYS.get(alias);
      return pair == null ? null : pair.getPrivate();
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      Certificate certificate = engineGetCertificate(alias);
      return certificate == null ? null : new Certificate[] {certificate};
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      KeyPair pair = KEYS.get(alias);
      // Android returns a self-signed X.509 certificate here, whereas this carrier is unsigned and
      // its verify always throws.
      return pair == null ? null : new KeyCertificate(pair.getPublic());
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      // Gives the current time on each call, not the key's creation time as Android does.
      return KEYS.containsKey(alias) ? new Date() : null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        throws KeyStoreException {
      throw new KeyStoreException("keys are made by the KeyPairGenerator");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        throws KeyStoreException {
      throw new KeyStoreException("keys are made by the KeyPairGenerator");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
      throw new KeyStoreException("keys are made by the KeyPairGenerator");
    }

    @Override
    public void engineDeleteEntry(String alias) {
      KEYS.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(KEYS.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override
    public int engineSize() {
      return KEYS.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {}

    @Override
    public void engineLoad(InputStream stream, char[] password) {}
  }

  /** Carries a public key where the key store hands out certificates; it is not signed. */
  static final class KeyCertificate extends Certificate {
    private final PublicKey key;

    KeyCertificate(PublicKey key) {
      super("X.509");
      this.key = key;
    }

    @Override
    public byte[] getEncoded() {
      return key.getEncoded();
    }

    @Override
    public void verify(PublicKey key) throws SignatureException {
      throw new SignatureException("not signed");
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws SignatureException {
      throw new SignatureException("not signed");
    }

    @Override
    public String toString() {
      return "certificate of an " + key.getAlgorithm() + " key";
    }

    @Override
    public PublicKey getPublicKey() {
      return key;
    }
  }
}
