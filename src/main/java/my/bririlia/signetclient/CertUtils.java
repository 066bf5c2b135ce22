package my.bririlia.signetclient;

import android.content.Context;

/**
 * Certificate text helpers shared by the signing screens.
 */
public class CertUtils {

	/**
	 * Trims the input, then cuts it into width-sized lines, each ending in "\n". For example, 130
	 * characters at width 64 give lines of 64, 64 and 2. Empty input gives "".
	 */
	public static String splitIntoLines(String data, int width) {
		StringBuilder result = new StringBuilder();
		int offset = 0;
		final String _data = data.trim();

		while (offset < _data.length())
		{
			result.append(_data.substring(offset, Math.min(_data.length(), offset + width))).append("\n");
			offset += width;
		}

		return result.toString();
	}

	public static byte[] readAsset(Context context, String name) {
		throw new UnsupportedOperationException();
	}

	public static String normalizeCert(String pem) {
		throw new UnsupportedOperationException();
	}

	public static String getIssuerCn(String base64Cert) {
		throw new UnsupportedOperationException();
	}

	public static String buildClientToken(byte[] signature, String caName, String nonce) throws Exception {
		throw new UnsupportedOperationException();
	}
}
