package my.bririlia.signetclient;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;

public class CryptoHelper {

	/** The AndroidKeyStore key that encrypts the password saved for a renewal (no fingerprint needed). */
	private static final String PASSWORD_KEY = "SignetPasswordKey";

	/** The response handed back to the calling app: version "." code "." nonce "." token. */
	public static String buildResponse(Context context, String version, String code, String nonce, String token) {
		return version + "." + code + "." + nonce + "." + token;
	}

	/** The device id, SignetClient_Pref "uuid": the alias of the user's key. */
	public static String getKeyStoreAlias(Context context) {
		return context.getSharedPreferences("SignetClient_Pref", Context.MODE_PRIVATE).getString("uuid", "");
	}

	/** The "hash" extra is Base64url (no padding) of the digest's Base64 text: returns that text. */
	public static String decodeHash(String hash) {
		return new String(Base64.decode(hash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
	}

	/** Encrypts the password with the key store key, made on first use: Base64 IV ":" Base64 ciphertext. */
	public static String encryptPassword(String password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		if (!keyStore.containsAlias(PASSWORD_KEY)) {
			KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			keyGenerator.init(new KeyGenParameterSpec.Builder(PASSWORD_KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
					.build());
			keyGenerator.generateKey();
		}
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keyStore.getKey(PASSWORD_KEY, null));
		byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}

	/** The password that encryptPassword gave this text for. */
	public static String decryptPassword(String stored) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		String[] parts = stored.split(":");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		cipher.init(Cipher.DECRYPT_MODE, keyStore.getKey(PASSWORD_KEY, null), new IvParameterSpec(Base64.decode(parts[0], Base64.NO_WRAP)));
		return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
	}
}
