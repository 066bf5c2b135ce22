package my.bririlia.signetclient;

import android.content.Context;

public class PackageInfoHelper {

	public static String getPackageHash(Context context, String packageName) {
		throw new UnsupportedOperationException();
	}

	public static String getCaName(Context context, String packageName) {
		throw new UnsupportedOperationException();
	}
}
