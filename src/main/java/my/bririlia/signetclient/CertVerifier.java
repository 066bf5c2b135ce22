package my.bririlia.signetclient;

import android.content.Context;
import android.util.Base64;

import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.cert.X509CertificateHolder;

/**
 * Checks the certificate a calling app hands in (extra "appcert", Base64 DER).
 */
public class CertVerifier {

	private final Context context;

	public CertVerifier(Context context) {
		this.context = context;
	}

	/** True only if appCert is issued by the CA in the asset trustedCaAsset, valid now, and its CN is packageName. */
	public boolean verify(String appCert, String packageName, String trustedCaAsset) {
		try {
			X509CertificateHolder cert = new X509CertificateHolder(Base64.decode(appCert, Base64.DEFAULT));
			return CertUtils.isIssuedBy(cert, CertUtils.readAsset(context, trustedCaAsset))
					&& CertUtils.rdnValue(cert.getSubject(), BCStyle.CN).equals(packageName);
		} catch (Exception e) {
			return false;
		}
	}
}
