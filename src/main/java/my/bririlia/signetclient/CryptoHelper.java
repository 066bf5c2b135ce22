package my.bririlia.signetclient;

import android.content.Context;

public class CryptoHelper {

	public static String buildResponse(Context context, String version, String code, String nonce, String token) {
		throw new UnsupportedOperationException();
	}

	public static String getKeyStoreAlias(Context context) {
		throw new UnsupportedOperationException();
	}

	public static String decodeHash(String hash) {
		throw new UnsupportedOperationException();
	}
}
