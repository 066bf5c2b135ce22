package my.bririlia.signet;

import android.app.Activity;
import android.content.Context;

import my.bririlia.signetclient.CMS_Output;

public class SignetClient {

	public static void writePackagePath(Context context, Activity activity) {
		throw new UnsupportedOperationException();
	}

	public static int getStatus() {
		throw new UnsupportedOperationException();
	}

	public static CMS_Output verifyCMS(Context context, byte[] data, byte[] trustedCa) {
		throw new UnsupportedOperationException();
	}

	public static int matchCertificate(Context context, String certPem, String name, String ic, String password, String alias, boolean proxy) {
		throw new UnsupportedOperationException();
	}

	public static String generateProxyCertificate(Context context, String nonce, String certPem, String password, String alias) {
		throw new UnsupportedOperationException();
	}

	public static byte[] signCMS(Context context, byte[] data, String password, String certPem, String issuerPem, String alias, boolean proxy) {
		throw new UnsupportedOperationException();
	}

	public static byte[] signDataAsn1(Context context, byte[] data, String password, boolean isHash, String alias, boolean proxy) {
		throw new UnsupportedOperationException();
	}
}
