/*
 * Stand-in for the Signet server and the two CAs the app trusts (src/main/assets: "Bririlia App CA"
 * in app_trustedca.pem, "Bririlia Signet CA" in signetclient_trustedca.pem; their private keys are
 * below). It replaces, for tests: the enrolment (user key, user certificate, SignetClient_Pref),
 * the app CA that certifies calling apps, the server that signs requests, and the calling app that
 * checks the signed response.
 */
package my.bririlia.signet;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.util.encoders.Hex;

import static org.robolectric.Shadows.shadowOf;

public final class SignetServerStub {

	/** PKCS#8 keys (EC P-256) of the two CAs whose certificates are in src/main/assets. */
	private static final String APP_CA_KEY = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQg3zP9qW8yZBMVVv1+VnWdcQ+sxP3O+35ioAMjwPupVrehRANCAAQoi3nswihQmqoSNFgcUUrlr/96GFHeufh0gqo09k/WEQVURTNP6lu9n/ObqPb0HNh5X/u4wqeUEuCc7dSuX2Mx";
	private static final String SIGNET_CA_KEY = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgBM9R0M7aBi4cWCGpExSV3t2lB3og/8h26LV5VGMSWM+hRANCAAQnJe3WR3bF5UyLrAlpIaJ7ZJNhyvK7GPdyVpDwIBaWlQpLL0iZGFqtJfxqgn1Zi9K1/W8j4nkagJjrSTlvnhe9";
	private static final String NAME = "ALI BIN ABU";
	private static final String IC = "900101145678";
	private static final Base64.Encoder URL = Base64.getUrlEncoder().withoutPadding();

	/** One EC key for the request signer and the app certificates (only certificates differ). */
	private static KeyPair serverKeys;

	static {
		if (Security.getProvider("SC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	private SignetServerStub() {
	}

	/**
	 * Enrols the user: an RSA key with a certificate from the Signet CA (CN = a name, SERIALNUMBER =
	 * an ic), written to files/signet.p12 under a new UUID and the password; seeds SignetClient_Pref
	 * uuid, name and ic (Base64url of the hex SHA-256 of CN / SERIALNUMBER). Returns the user
	 * certificate as bare Base64 DER.
	 */
	public static String enrol(Context context, String password) {
		return unchecked(() -> enrolUser(context, password));
	}

	/** An app certificate from the App CA, CN = packageName, as bare Base64 DER. */
	public static String appCert(String packageName) {
		X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, packageName).build();
		return unchecked(() -> Base64.getEncoder().encodeToString(
				issue(APP_CA_KEY, "app_trustedca.pem", subject, serverKeys().getPublic()).getEncoded()));
	}

	/** Installs packageName signed with its app certificate (the calling app) and returns that certificate. */
	public static String installCaller(Context context, String packageName) {
		String cert = appCert(packageName);
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.signatures = new Signature[] {new Signature(Base64.getDecoder().decode(cert))};
		shadowOf(context.getPackageManager()).installPackage(info);
		return cert;
	}

	/** The signed request extra "data" for packageName (the installed caller) and nonce. */
	public static String request(Context context, String packageName, String nonce) {
		return unchecked(() -> request(context, packageName, nonce, "signetclient_trustedca.pem", SIGNET_CA_KEY));
	}

	/** The same request, but signed under a certificate from the App CA, which the app does not trust for requests. */
	public static String untrustedRequest(Context context, String packageName, String nonce) {
		return unchecked(() -> request(context, packageName, nonce, "app_trustedca.pem", APP_CA_KEY));
	}

	/**
	 * True when the CMS at the end of the response ("version.code.nonce.caName.nonce.cms") is
	 * signed by the key of certBase64 over content it carries.
	 */
	public static boolean verifyResponse(String response, String certBase64) {
		try {
			CMSSignedData cms = new CMSSignedData(Base64.getUrlDecoder().decode(response.substring(response.lastIndexOf('.') + 1)));
			X509CertificateHolder cert = new X509CertificateHolder(Base64.getDecoder().decode(certBase64));
			SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
			return cms.getSignedContent() != null && signer.getSID().match(cert)
					&& signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("SC").build(cert));
		} catch (Exception e) {
			return false;
		}
	}

	private static String enrolUser(Context context, String password) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SC");
		generator.initialize(2048);
		KeyPair user = generator.generateKeyPair();
		X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, NAME).addRDN(BCStyle.SERIALNUMBER, IC).build();
		X509Certificate cert = issue(SIGNET_CA_KEY, "signetclient_trustedca.pem", subject, user.getPublic());
		String uuid = UUID.randomUUID().toString();
		KeyStore keyStore = KeyStore.getInstance("PKCS12", "SC");
		keyStore.load(null, null);
		keyStore.setKeyEntry(uuid, user.getPrivate(), password.toCharArray(), new Certificate[] {cert});
		try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), "signet.p12"))) {
			keyStore.store(out, password.toCharArray());
		}
		context.getSharedPreferences("SignetClient_Pref", Context.MODE_PRIVATE).edit()
				.putString("uuid", uuid).putString("name", hashed(NAME)).putString("ic", hashed(IC)).commit();
		return Base64.getEncoder().encodeToString(cert.getEncoded());
	}

	private static String request(Context context, String packageName, String nonce, String caAsset, String caKey) throws Exception {
		SharedPreferences prefs = context.getSharedPreferences("SignetClient_Pref", Context.MODE_PRIVATE);
		@SuppressWarnings("deprecation")
		byte[] signing = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(prefs.getString("uuid", "").getBytes("UTF-8"));
		String content = "SIGNET01." + nonce + "." + URL.encodeToString(digest.digest(signing)) + "."
				+ prefs.getString("name", "") + "." + URL.encodeToString(packageName.getBytes("UTF-8"));

		X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, "Bririlia Signet Server").build();
		X509Certificate signer = issue(caKey, caAsset, subject, serverKeys().getPublic());
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("SC").build())
				.build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider("SC").build(serverKeys().getPrivate()), signer));
		generator.addCertificates(new JcaCertStore(Collections.singletonList(signer)));
		return URL.encodeToString(generator.generate(new CMSProcessableByteArray(content.getBytes("UTF-8")), true).getEncoded());
	}

	/** A certificate for publicKey from the CA whose key is caKey and whose certificate is the asset caAsset. */
	private static X509Certificate issue(String caKey, String caAsset, X500Name subject, PublicKey publicKey) throws Exception {
		byte[] caPem = Files.readAllBytes(Paths.get("src/main/assets", caAsset));
		X509Certificate ca = (X509Certificate) CertificateFactory.getInstance("X.509", "SC")
				.generateCertificate(new ByteArrayInputStream(caPem));
		PrivateKey key = KeyFactory.getInstance("EC", "SC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(caKey)));
		long now = System.currentTimeMillis();
		X509CertificateHolder holder = new JcaX509v3CertificateBuilder(ca, new BigInteger(64, new SecureRandom()),
				new Date(now - 86400000L), new Date(now + 365 * 86400000L), subject, publicKey)
				.build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider("SC").build(key));
		return new JcaX509CertificateConverter().setProvider("SC").getCertificate(holder);
	}

	private static synchronized KeyPair serverKeys() throws Exception {
		if (serverKeys == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "SC");
			generator.initialize(256);
			serverKeys = generator.generateKeyPair();
		}
		return serverKeys;
	}

	private interface Step {
		String run() throws Exception;
	}

	private static String unchecked(Step step) {
		try {
			return step.run();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hashed(String value) throws Exception {
		return URL.encodeToString(Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"))).getBytes("UTF-8"));
	}
}
