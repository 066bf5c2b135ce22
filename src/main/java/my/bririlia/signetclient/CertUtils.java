package my.bririlia.signetclient;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1String;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.util.io.Streams;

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

	/** The bytes of an asset; an asset the app ships is always there. */
	public static byte[] readAsset(Context context, String name) {
		try (InputStream in = context.getAssets().open(name)) {
			return Streams.readAll(in);
		} catch (IOException e) {
			throw new IllegalStateException("asset " + name, e);
		}
	}

	/** PEM text to its bare Base64 body: no header, footer or white space. */
	public static String normalizeCert(String pem) {
		return pem.replaceAll("-----(BEGIN|END) CERTIFICATE-----", "").replaceAll("\\s+", "");
	}

	/** The issuer CN of a bare-Base64 DER certificate; "" when it has none or cannot be read. */
	public static String getIssuerCn(String base64Cert) {
		try {
			return rdnValue(new X509CertificateHolder(Base64.decode(base64Cert, Base64.DEFAULT)).getIssuer(), BCStyle.CN);
		} catch (Exception e) {
			return "";
		}
	}

	/** The client token: Base64url(caName) "." nonce "." Base64url(signature), all without padding. */
	public static String buildClientToken(byte[] signature, String caName, String nonce) throws Exception {
		if (signature == null) {
			throw new IllegalArgumentException("no signature");
		}
		int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
		return Base64.encodeToString(caName.getBytes("UTF-8"), flags) + "." + nonce + "." + Base64.encodeToString(signature, flags);
	}

	/** The first value of that attribute in the name, or "" when there is none. */
	public static String rdnValue(X500Name name, ASN1ObjectIdentifier type) {
		RDN[] rdns = name.getRDNs(type);
		return rdns.length == 0 ? "" : ((ASN1String) rdns[0].getFirst().getValue()).getString();
	}

	/** True when cert is valid now and signed by the CA certificate in caPem. */
	public static boolean isIssuedBy(X509CertificateHolder cert, byte[] caPem) throws Exception {
		X509CertificateHolder ca = new X509CertificateHolder(Base64.decode(normalizeCert(new String(caPem, "US-ASCII")), Base64.DEFAULT));
		return cert.getIssuer().equals(ca.getSubject()) && cert.isValidOn(new Date())
				&& cert.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("SC").build(ca));
	}
}
