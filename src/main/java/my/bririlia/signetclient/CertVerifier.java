package my.bririlia.signetclient;

import android.content.Context;

public class CertVerifier {

	private final Context context;

	public CertVerifier(Context context) {
		this.context = context;
	}

	public boolean verify(String appCert, String packageName, String trustedCaAsset) {
		throw new UnsupportedOperationException();
	}
}
