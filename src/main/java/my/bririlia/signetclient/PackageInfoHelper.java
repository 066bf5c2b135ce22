package my.bririlia.signetclient;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.security.MessageDigest;

/**
 * What the app knows of a calling package from its signing certificate.
 */
public class PackageInfoHelper {

	/** Base64url SHA-256 over the device id and the package's signing certificate; "" if unknown. */
	public static String getPackageHash(Context context, String packageName) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(CryptoHelper.getKeyStoreAlias(context).getBytes("UTF-8"));
			digest.update(signingCertificate(context, packageName));
			return Base64.encodeToString(digest.digest(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		} catch (Exception e) {
			return "";
		}
	}

	/** The issuer CN of the package's signing certificate; "" if unknown. */
	public static String getCaName(Context context, String packageName) {
		try {
			return CertUtils.getIssuerCn(Base64.encodeToString(signingCertificate(context, packageName), Base64.NO_WRAP));
		} catch (Exception e) {
			return "";
		}
	}

	@SuppressWarnings("deprecation")
	private static byte[] signingCertificate(Context context, String packageName) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
	}
}
