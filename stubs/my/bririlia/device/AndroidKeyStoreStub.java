/*
 * Stand-in for the device key store: it replaces the "AndroidKeyStore" JCA provider, which
 * Robolectric lacks (test class path only). It keeps secret keys in memory by alias: KeyStore
 * "AndroidKeyStore" loads, lists and returns them, and KeyGenerator "AES" makes a real AES key
 * from a KeyGenParameterSpec and stores it under the spec's alias. The keys are plain AES keys,
 * so ciphers of the other providers (Robolectric's "BC" for "AES/CBC/PKCS7Padding") really
 * encrypt and decrypt with them; invalidate() turns one into a key that no cipher takes. Tests
 * call install() first.
 */
package my.bririlia.device;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreStub extends Provider {

	private final Map<String, SecretKey> keys = new HashMap<>();

	/** Puts a new, empty key store in place of any earlier one (providers are JVM-wide). */
	public static AndroidKeyStoreStub install() {
		Security.removeProvider("AndroidKeyStore");
		AndroidKeyStoreStub provider = new AndroidKeyStoreStub();
		Security.addProvider(provider);
		return provider;
	}

	/** The key stored under the alias, or null: what the device would use it as. */
	public SecretKey key(String alias) {
		return keys.get(alias);
	}

	/**
	 * What enrolling another fingerprint does to an auth-bound key: it still loads, but every
	 * cipher init with it throws KeyPermanentlyInvalidatedException.
	 */
	public void invalidate(String alias) {
		keys.put(alias, new SecretKey() {
			@Override
			public String getAlgorithm() {
				return "AES";
			}

			@Override
			public String getFormat() {
				return "RAW";
			}

			@Override
			public byte[] getEncoded() {
				return AndroidKeyStoreStub.<RuntimeException>raise(new KeyPermanentlyInvalidatedException());
			}
		});
	}

	/** Throws a checked exception where the signature allows none, as the device's key does. */
	@SuppressWarnings("unchecked")
	private static <E extends Exception> byte[] raise(Exception e) throws E {
		throw (E) e;
	}

	private AndroidKeyStoreStub() {
		super("AndroidKeyStore", "1.0", "in-memory stand-in for the Android key store");
		putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
			@Override
			public Object newInstance(Object parameter) {
				return new Store();
			}
		});
		putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
			@Override
			public Object newInstance(Object parameter) {
				return new Generator();
			}
		});
	}

	private final class Store extends KeyStoreSpi {
		@Override
		public void engineLoad(InputStream stream, char[] password) {
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return keys.containsKey(alias);
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			return keys.get(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(keys.keySet());
		}

		@Override
		public int engineSize() {
			return keys.size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return keys.containsKey(alias);
		}

		@Override
		public void engineDeleteEntry(String alias) {
			keys.remove(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return null;
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return null;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return null;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException("keys are made by KeyGenerator");
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException("keys are made by KeyGenerator");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException("no certificates");
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException("the device key store is not exported");
		}
	}

	private final class Generator extends KeyGeneratorSpi {
		private KeyGenParameterSpec spec;

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
			if (!(params instanceof KeyGenParameterSpec)) {
				throw new IllegalArgumentException("AndroidKeyStore needs a KeyGenParameterSpec");
			}
			spec = (KeyGenParameterSpec) params;
		}

		@Override
		protected void engineInit(SecureRandom random) {
			throw new IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec");
		}

		@Override
		protected void engineInit(int keySize, SecureRandom random) {
			throw new IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec");
		}

		@Override
		protected SecretKey engineGenerateKey() {
			try {
				KeyGenerator aes = KeyGenerator.getInstance("AES", "SunJCE");
				aes.init(spec.getKeySize() > 0 ? spec.getKeySize() : 128);
				SecretKey key = aes.generateKey();
				keys.put(spec.getKeystoreAlias(), key);
				return key;
			}
			catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
