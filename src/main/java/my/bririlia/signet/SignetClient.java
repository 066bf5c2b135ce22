package my.bririlia.signet;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import my.bririlia.signetclient.CMS_Output;
import my.bririlia.signetclient.CertUtils;

import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.DigestInfo;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.util.encoders.Hex;

/**
 * The signing core. The user's key is the PKCS#12 file signet.p12 in the app's files folder, entry
 * named by the device id, opened with the user's password (enrolment writes it; it is not part of
 * this app). The proxy key is proxy.p12 beside it, opened with the device id, so that proxy signing
 * needs no password. Every method takes the files folder from its Context; only getStatus() uses the
 * folder writePackagePath records.
 */
public class SignetClient {

	private static final String USER_KEY_FILE = "signet.p12";
	private static final String PROXY_KEY_FILE = "proxy.p12";
	/** verifyCMS: the request is not a readable CMS SignedData. */
	private static final int CMS_UNREADABLE = 408;
	/** verifyCMS: signature or signer certificate does not verify against the trusted CA. */
	private static final int CMS_NOT_TRUSTED = 409;

	private static File packagePath;

	public static void writePackagePath(Context context, Activity activity) {
		packagePath = context.getFilesDir();
	}

	/** 0: no user key; 1: user key, no proxy key yet; 2: proxy key stored. */
	public static int getStatus() {
		if (packagePath == null || !new File(packagePath, USER_KEY_FILE).exists()) {
			return 0;
		}
		return new File(packagePath, PROXY_KEY_FILE).exists() ? 2 : 1;
	}

	/** Content and signer certificate (PEM) of a request signed under the trusted CA. */
	public static CMS_Output verifyCMS(Context context, byte[] data, byte[] trustedCa) {
		CMS_Output output = new CMS_Output();
		CMSSignedData signedData;
		try {
			signedData = new CMSSignedData(data);
		} catch (Exception e) {
			output.status = CMS_UNREADABLE;
			return output;
		}
		output.status = CMS_NOT_TRUSTED;
		try {
			SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
			X509CertificateHolder signerCert = (X509CertificateHolder) signedData.getCertificates()
					.getMatches(signer.getSID()).iterator().next();
			if (CertUtils.isIssuedBy(signerCert, trustedCa)
					&& signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("SC").build(signerCert))) {
				output.signedData = (byte[]) signedData.getSignedContent().getContent();
				output.signerCert = toPem(signerCert.getEncoded()).getBytes();
				output.status = 0;
			}
		} catch (Exception e) {
			// status stays CMS_NOT_TRUSTED
		}
		return output;
	}

	/**
	 * 1 when the user key opens with the password, its certificate holds the same public key as
	 * certPem, and the lowercase hex SHA-256 of certPem's subject CN and SERIALNUMBER are name and ic.
	 */
	public static int matchCertificate(Context context, String certPem, String name, String ic, String password, String alias, boolean proxy) {
		try {
			X509Certificate cert = readCertificate(certPem.getBytes());
			KeyStore keyStore = openKeyStore(context, USER_KEY_FILE, password);
			if (keyStore.getKey(alias, password.toCharArray()) == null) {
				return 0;
			}
			Certificate stored = keyStore.getCertificate(alias);
			X500Name subject = new JcaX509CertificateHolder(cert).getSubject();
			boolean match = Arrays.equals(stored.getPublicKey().getEncoded(), cert.getPublicKey().getEncoded())
					&& sha256Hex(CertUtils.rdnValue(subject, BCStyle.CN)).equals(name)
					&& sha256Hex(CertUtils.rdnValue(subject, BCStyle.SERIALNUMBER)).equals(ic);
			return match ? 1 : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Makes a new RSA key pair, certifies it with the user key (issuer = the user's subject, the
	 * nonce as the SERIALNUMBER of the proxy subject) and stores it in proxy.p12. Returns the proxy
	 * certificate as PEM, or null.
	 */
	public static String generateProxyCertificate(Context context, String nonce, String certPem, String password, String alias) {
		try {
			X509Certificate userCert = readCertificate(certPem.getBytes());
			PrivateKey userKey = loadKey(context, password, alias, false);
			X500Name userSubject = new JcaX509CertificateHolder(userCert).getSubject();
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SC");
			generator.initialize(2048);
			KeyPair proxyKeys = generator.generateKeyPair();
			X500Name proxySubject = new X500NameBuilder(BCStyle.INSTANCE)
					.addRDN(BCStyle.CN, CertUtils.rdnValue(userSubject, BCStyle.CN))
					.addRDN(BCStyle.SERIALNUMBER, nonce)
					.build();
			X509CertificateHolder holder = new JcaX509v3CertificateBuilder(userSubject,
					BigInteger.valueOf(System.currentTimeMillis()), new Date(), userCert.getNotAfter(),
					proxySubject, proxyKeys.getPublic())
					.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("SC").build(userKey));
			X509Certificate proxyCert = new JcaX509CertificateConverter().setProvider("SC").getCertificate(holder);

			KeyStore keyStore = KeyStore.getInstance("PKCS12", "SC");
			keyStore.load(null, null);
			keyStore.setKeyEntry(alias, proxyKeys.getPrivate(), alias.toCharArray(), new Certificate[] {proxyCert, userCert});
			try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), PROXY_KEY_FILE))) {
				keyStore.store(out, alias.toCharArray());
			}
			return toPem(proxyCert.getEncoded());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * CMS SignedData (content included) over data, SHA256withRSA by the user key, or by the proxy
	 * key when proxy is set. It carries no certificates: certPem only names the signer (issuer and
	 * serial), and the receiver adds the certificates (issuerPem, the proxy's issuer, is not needed).
	 * Returns null on failure.
	 */
	public static byte[] signCMS(Context context, byte[] data, String password, String certPem, String issuerPem, String alias, boolean proxy) {
		try {
			PrivateKey key = loadKey(context, password, alias, proxy);
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
					new JcaDigestCalculatorProviderBuilder().setProvider("SC").build())
					.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("SC").build(key),
							readCertificate(certPem.getBytes())));
			return generator.generate(new CMSProcessableByteArray(data), true).getEncoded();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The raw RSA signature of data; with isHash, data is a SHA-256 digest and the result equals
	 * SHA256withRSA over the original data. Returns an empty array on failure (a wrong password):
	 * ExecutionRequest encodes the result unchecked, and the signCMS that follows fails the same way.
	 */
	public static byte[] signDataAsn1(Context context, byte[] data, String password, boolean isHash, String alias, boolean proxy) {
		try {
			Signature signature = Signature.getInstance(isHash ? "NONEwithRSA" : "SHA256withRSA", "SC");
			signature.initSign(loadKey(context, password, alias, proxy));
			signature.update(isHash ? new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), data).getEncoded() : data);
			return signature.sign();
		} catch (Exception e) {
			return new byte[0];
		}
	}

	/** The user key (password) or the proxy key (opened with the device id). */
	private static PrivateKey loadKey(Context context, String password, String alias, boolean proxy) throws Exception {
		String secret = proxy ? alias : password;
		KeyStore keyStore = openKeyStore(context, proxy ? PROXY_KEY_FILE : USER_KEY_FILE, secret);
		return (PrivateKey) keyStore.getKey(alias, secret.toCharArray());
	}

	private static KeyStore openKeyStore(Context context, String fileName, String password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12", "SC");
		try (InputStream in = new FileInputStream(new File(context.getFilesDir(), fileName))) {
			keyStore.load(in, password.toCharArray());
		}
		return keyStore;
	}

	private static X509Certificate readCertificate(byte[] pem) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509", "SC").generateCertificate(new ByteArrayInputStream(pem));
	}

	private static String toPem(byte[] der) {
		return "-----BEGIN CERTIFICATE-----\n" + CertUtils.splitIntoLines(Base64.encodeToString(der, Base64.NO_WRAP), 64)
				+ "-----END CERTIFICATE-----";
	}

	private static String sha256Hex(String text) throws Exception {
		return Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8")));
	}
}
