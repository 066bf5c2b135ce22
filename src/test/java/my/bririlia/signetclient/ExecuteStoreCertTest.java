/*
 * Tests ExecuteStoreCert the way a calling app uses it. The intent carries a signed request, the
 * user's certificate and the caller's app certificate, and the calling package is set on the
 * shadow activity. The success path submits the enrolled password, then checks the signed
 * response, its nonce, the stored client certificate, and a proxy certificate signed by the user's
 * key. Each failure case ends the activity cancelled, with a code in the result's data extra.
 */
package my.bririlia.signetclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

import my.bririlia.signet.SignetClient;
import my.bririlia.signet.SignetServerStub;

/** Job 1: another app (CALLER) stores the user's certificate through ExecuteStoreCert. */
@RunWith(RobolectricTestRunner.class)
public class ExecuteStoreCertTest {

	private static final String CALLER = "my.bririlia.caller";
	private static final String PASSWORD = "rahsia123";

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = context.getSharedPreferences("SignetClient_Pref", Context.MODE_PRIVATE);
	private String userCert;
	private String appCert;

	@Before
	public void enrol() {
		// Before each test the user is enrolled with PASSWORD and CALLER is installed; the
		// certificates returned here are passed as extras on every launch.
		userCert = SignetServerStub.enrol(context, PASSWORD);
		appCert = SignetServerStub.installCaller(context, CALLER);
	}

	@Test
	public void storesCertificateAndReturnsSignedResponse() throws Exception {
		ExecuteStoreCert activity = launch(SignetServerStub.request(context, CALLER, "nonce-1"), appCert);
		// SignetClient.getStatus is static, so it reads state the activity set: 1 after launch and
		// 2 after the password is submitted.
		assertEquals(1, SignetClient.getStatus());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageview_icon).getVisibility());

		submit(activity, PASSWORD);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		String response = shadowOf(activity).getResultIntent().getStringExtra("data");
		assertTrue(SignetServerStub.verifyResponse(response, userCert));
		// The response is dot-separated, and its third field carries the request's nonce.
		assertEquals("nonce-1", response.split("\\.")[2]);
		assertEquals(2, SignetClient.getStatus());
		assertEquals(userCert, prefs.getString("clientCert", ""));
		// The proxy certificate must verify against the public key in the user certificate, using
		// the SpongyCastle provider named SC.
		X509CertificateHolder proxy = new X509CertificateHolder(Base64.decode(prefs.getString("proxyCert", ""), Base64.DEFAULT));
		assertTrue(proxy.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("SC")
				.build(new X509CertificateHolder(Base64.decode(userCert, Base64.DEFAULT)))));
	}

	@Test
	public void failuresReturnTheirCodes() {
		String request = SignetServerStub.request(context, CALLER, "nonce-2");
		// An appcert issued for a package other than the calling one gives 403; a request built by
		// untrustedRequest gives 409.
		assertEquals("403", cancelledWith(launch(request, SignetServerStub.appCert("other.app"))));
		assertEquals("409", cancelledWith(launch(SignetServerStub.untrustedRequest(context, CALLER, "nonce-2"), appCert)));

		ExecuteStoreCert activity = launch(request, appCert);
		submit(activity, "salah");
		assertEquals("422", cancelledWith(activity));

		// A stored name different from the enrolled one makes even a valid request end with 428.
		prefs.edit().putString("name", "bukan-saya").commit();
		assertEquals("428", cancelledWith(launch(request, appCert)));
	}

	private ExecuteStoreCert launch(String data, String appcert) {
		Intent intent = new Intent("signetclient.intent.action.EXECUTE_STORECERT")
				.putExtra("data", data).putExtra("usercert", userCert).putExtra("appcert", appcert);
		ActivityController<ExecuteStoreCert> controller = Robolectric.buildActivity(ExecuteStoreCert.class, intent);
		// The calling package is set before setup, so it is already in place when the lifecycle
		// methods run.
		shadowOf(controller.get()).setCallingPackage(CALLER);
		return controller.setup().get();
	}

	private static void submit(ExecuteStoreCert activity, String password) {
		((EditText) activity.findViewById(R.id.passwordTxt)).setText(password);
		activity.findViewById(R.id.submitBtn).performClick();
	}

	/**
	 * Requires the activity to be finishing with RESULT_CANCELED, and returns the code it left in
	 * data.
	 */
	private static String cancelledWith(ExecuteStoreCert activity) {
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent().getStringExtra("data");
	}
}
