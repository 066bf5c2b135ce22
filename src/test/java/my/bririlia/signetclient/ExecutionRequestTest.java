/*
 * Tests ExecutionRequest for a calling app, after the setup stores the user's certificate through
 * ExecuteStoreCert. Each test builds an action intent holding a signed request with a nonce and
 * the caller's app certificate, then launches it with CALLER as the calling package. It then
 * submits a password or a shadowed biometric success where needed, and reads the finished screen's
 * result. Successful responses are checked against the signing certificate and the nonce; digsign
 * also writes its signature to the file behind signedUri, which the CallerFiles provider serves.
 * Failures finish cancelled with a code in data.
 */
package my.bririlia.signetclient;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.KeyEvent;
import android.widget.EditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.spongycastle.cms.CMSSignedData;

import my.bririlia.device.AndroidKeyStoreStub;
import my.bririlia.device.ShadowCryptoBiometricPrompt;
import my.bririlia.signet.SignetServerStub;

/** Job 2: another app (CALLER) asks ExecutionRequest to sign, once ExecuteStoreCert has stored the user's certificate. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCryptoBiometricPrompt.class)
public class ExecutionRequestTest {

	private static final String CALLER = "my.bririlia.caller", PASSWORD = "rahsia123";
	/**
	 * Base64url with no padding and no line breaks, used for the hash extra and for the CMS part
	 * of responses.
	 */
	private static final int URL = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = context.getSharedPreferences("SignetClient_Pref", Context.MODE_PRIVATE);
	private String userCert, appCert;
	private Activity screen;

	@Before
	public void storeCertificate() {
		userCert = SignetServerStub.enrol(context, PASSWORD);
		appCert = SignetServerStub.installCaller(context, CALLER);
		// Storing the certificate first also writes proxyCert, which the proxysign test verifies
		// against.
		submit(launch(ExecuteStoreCert.class, request("EXECUTE_STORECERT", "n0").putExtra("usercert", userCert)), PASSWORD);
		// AsyncTask work then runs on the calling thread, so a task has finished before idle
		// returns and its result can be asserted right away.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.setupContentProvider(CallerFiles.class, CALLER);
	}

	@Test
	public void digsignSignsTheFileIntoSignedUri() throws Exception {
		submit(digsign("n1"), PASSWORD);
		// The data extra here is the filepath joined with the filename; the signature itself goes
		// to surat.p7s in the cache folder.
		assertEquals("/dokumen/surat.pdf", ok());
		String response = new String(Files.readAllBytes(new File(context.getCacheDir(), "surat.p7s").toPath()), UTF_8);
		assertSigned(response, userCert, "n1");
		// The response's last dot field is a CMS whose content is another dotted string, whose
		// last field is a CMS holding the file bytes; that is why signedContent is applied twice.
		assertArrayEquals("kandungan".getBytes(UTF_8), signedContent(new String(signedContent(response), UTF_8)));
	}

	@Test
	public void digsignHashSignsAtOnceWithTheFingerprintSavedPassword() throws Exception {
		// A password encrypted under MyDIDKey in secure_prefs, as the save-password screen leaves
		// it, lets the hash be signed after a biometric success with no password typed.
		AndroidKeyStoreStub.install();
		KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
		generator.init(new KeyGenParameterSpec.Builder("MyDIDKey", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_CBC).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build());
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		cipher.init(Cipher.ENCRYPT_MODE, generator.generateKey());
		context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE).edit()
				.putString("enc_pass", Base64.encodeToString(cipher.doFinal(PASSWORD.getBytes(UTF_8)), Base64.DEFAULT))
				.putString("enc_iv", Base64.encodeToString(cipher.getIV(), Base64.DEFAULT)).commit();

		open(request("EXECUTE_DIGSIGN_HASH", "n2").putExtra("hash", hash(32)));
		ShadowCryptoBiometricPrompt.succeed();
		idle();
		assertSigned(ok(), userCert, "n2");
	}

	@Test
	public void proxysignHashSignsWithTheProxyKeyWithoutDialog() {
		open(request("EXECUTE_PROXYSIGN_HASH", "n3").putExtra("hash", hash(32)));
		// No passwordTxt view exists, so proxysign asks for no password, and its response verifies
		// against proxyCert.
		assertNull(screen.findViewById(R.id.passwordTxt));
		assertSigned(ok(), prefs.getString("proxyCert", ""), "n3");
	}

	@Test
	public void submitcertSignsTheTokenAndSavesThePasswordEncryptedForTheRenewedStoreCert() {
		AndroidKeyStoreStub.install();
		// With renewal set, submitcert leaves the password only in encrypted form. After proxy.p12
		// is deleted, a new storecert then completes with no password submitted, and its response
		// starts with 1.3.
		prefs.edit().putString("renewal", "1").commit();
		submit(open(request("EXECUTE_SUBMITCERT", "n4")), PASSWORD);
		assertSigned(ok(), userCert, "n4");
		assertFalse(prefs.getString("password", "").contains(PASSWORD));
		new File(context.getFilesDir(), "proxy.p12").delete();
		launch(ExecuteStoreCert.class, request("EXECUTE_STORECERT", "n5").putExtra("usercert", userCert));
		assertTrue(ok().startsWith("1.3."));
	}

	@Test
	public void errorsReturnTheirCodes() throws Exception {
		// A storecert action sent to ExecutionRequest gives 402; a 31-byte digest instead of 32
		// gives 401.
		open(request("EXECUTE_STORECERT", "e"));
		assertEquals("402", cancelled());
		open(request("EXECUTE_DIGSIGN_HASH", "e").putExtra("hash", hash(31)));
		assertEquals("401", cancelled());
		// The back key and the cancel button both end a submitcert with 419.
		open(request("EXECUTE_SUBMITCERT", "e")).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("419", cancelled());
		open(request("EXECUTE_SUBMITCERT", "e")).findViewById(R.id.cancelBtn).performClick();
		assertEquals("419", cancelled());
		// A wrong password on digsign gives 421 and leaves the empty target file unwritten.
		submit(digsign("e"), "salah");
		assertEquals("421", cancelled());
		assertEquals(0, new File(context.getCacheDir(), "surat.p7s").length());
		// A signedUri that cannot be written (no such provider) is no success.
		submit(open(request("EXECUTE_DIGSIGN", "e").putExtra("uri", "content://" + CALLER + "/surat.pdf")
				.putExtra("signedUri", "content://" + CALLER + ".tiada/surat.p7s")), PASSWORD);
		// A signedUri under an authority with no provider gives 427, and so does a wrong password
		// on a hash signature.
		assertEquals("427", cancelled());
		submit(open(request("EXECUTE_DIGSIGN_HASH", "e").putExtra("hash", hash(32))), "salah");
		assertEquals("427", cancelled());
		// Without proxy.p12, submitcert finishes with 425 straight at launch.
		new File(context.getFilesDir(), "proxy.p12").delete();
		open(request("EXECUTE_SUBMITCERT", "e"));
		assertEquals("425", cancelled());
	}

	/** The calling app's files (its cache folder here) as content://CALLER/name. */
	public static class CallerFiles extends ContentProvider {
		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
			// Robolectric on Java 17 cannot run its own close (no --add-opens java.base/java.io); the resolver's wrapper closes the file.
			return new ParcelFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))) {
				@Override public void close() { }
			};
		}

		@Override public boolean onCreate() { return true; }
		/**
		 * Only openFile is used; the other operations return nothing.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Writes the file to sign and an empty signature target, then opens digsign with uri and
	 * signedUri pointing at them through CallerFiles.
	 */
	private ExecutionRequest digsign(String nonce) throws Exception {
		Files.write(new File(context.getCacheDir(), "surat.pdf").toPath(), "kandungan".getBytes(UTF_8));
		new File(context.getCacheDir(), "surat.p7s").createNewFile();
		return open(request("EXECUTE_DIGSIGN", nonce).putExtra("filepath", "/dokumen").putExtra("filename", "surat.pdf")
				.putExtra("uri", "content://" + CALLER + "/surat.pdf").putExtra("signedUri", "content://" + CALLER + "/surat.p7s"));
	}

	/**
	 * The action name picks the operation; every request carries freshly signed data for CALLER
	 * with the given nonce.
	 */
	private Intent request(String action, String nonce) {
		return new Intent("signetclient.intent.action." + action)
				.putExtra("data", SignetServerStub.request(context, CALLER, nonce)).putExtra("appcert", appCert);
	}

	/** The caller's "hash" extra for a digest of that length: Base64url of the digest's Base64 text. */
	private static String hash(int length) {
		// For hash(32): 32 zero bytes give 44 Base64 characters, which encode again as 59
		// Base64url characters.
		return Base64.encodeToString(Base64.encodeToString(new byte[length], Base64.NO_WRAP).getBytes(UTF_8), URL);
	}

	private ExecutionRequest open(Intent intent) {
		return launch(ExecutionRequest.class, intent);
	}

	/**
	 * Sets the calling package before setup, and keeps the screen so that ok and cancelled read
	 * its result; idle lets posted work run first.
	 */
	private <T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		shadowOf(controller.get()).setCallingPackage(CALLER);
		screen = controller.setup().get();
		idle();
		return controller.get();
	}

	private static void submit(Activity screen, String password) {
		((EditText) screen.findViewById(R.id.passwordTxt)).setText(password);
		screen.findViewById(R.id.submitBtn).performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Takes the text after the last dot, decodes it as Base64url, and returns the CMS signed
	 * content bytes.
	 */
	private static byte[] signedContent(String dotted) throws Exception {
		byte[] cms = Base64.decode(dotted.substring(dotted.lastIndexOf('.') + 1), URL);
		return (byte[]) new CMSSignedData(cms).getSignedContent().getContent();
	}

	private static void assertSigned(String response, String cert, String nonce) {
		assertTrue(SignetServerStub.verifyResponse(response, cert));
		assertEquals(nonce, response.split("\\.")[2]);
	}

	private String ok() {
		return result(Activity.RESULT_OK);
	}

	private String cancelled() {
		return result(Activity.RESULT_CANCELED);
	}

	/** The last screen has finished with this result code; returns its "data". */
	private String result(int code) {
		// Checking that the screen is finishing comes first, so a screen still open fails here
		// rather than reading a default result code.
		assertTrue(screen.isFinishing());
		assertEquals(code, shadowOf(screen).getResultCode());
		return shadowOf(screen).getResultIntent().getStringExtra("data");
	}
}
