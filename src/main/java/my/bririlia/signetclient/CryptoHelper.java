package my.bririlia.signetclient;

import android.content.Context;
import android.util.Base64;

public class CryptoHelper {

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
}
