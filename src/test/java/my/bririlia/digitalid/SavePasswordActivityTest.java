/*
 * Drives SavePasswordActivity under Robolectric with a shadowed crypto biometric prompt and
 * AndroidKeyStoreStub, after enrolling a user whose certificate is put under clientCert in
 * SignetClient_Pref. One test walks the fingerprint flow: saving puts the password, encrypted
 * under the MyDIDKey key, into secure_prefs; after the key is invalidated the password can be
 * saved again; a further pass removes it. The other test covers the password checks, lockout
 * timing, the side drawer and the dialogs shown when no strong biometric is available. Helpers
 * reach the screen through MainActivity's button and run the main looper so that posted work is
 * done before the assertions.
 */
package my.bririlia.digitalid;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.textfield.TextInputLayout;

import java.time.Duration;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import my.bririlia.device.AndroidKeyStoreStub;
import my.bririlia.device.ShadowCryptoBiometricPrompt;
import my.bririlia.signet.SignetServerStub;
import my.bririlia.signetclient.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCryptoBiometricPrompt.class)
public class SavePasswordActivityTest {

	private static final String PASSWORD = "rahsia123";
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Same preferences file the screen keeps enc_pass, enc_iv and lockout_time in, so tests can
	 * read and seed those entries directly.
	 */
	private final SharedPreferences securePrefs = context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE);
	private AndroidKeyStoreStub keyStore;

	@Before
	public void enrol() throws Exception {
		// Kept in a field so a test can fetch the MyDIDKey key to decrypt with, or invalidate it.
		keyStore = AndroidKeyStoreStub.install();
		String cert = SignetServerStub.enrol(context, PASSWORD);
		// commit writes synchronously, so the certificate is in place before any activity is
		// created.
		context.getSharedPreferences("SignetClient_Pref", Context.MODE_PRIVATE).edit().putString("clientCert", cert).commit();
	}

	@Test
	public void fingerprintSavesThePasswordAndRemovesIt() throws Exception {
		SavePasswordActivity screen = open();
		submit(screen, PASSWORD);
		// The shadowed prompt reports success, and idle then runs whatever that posted to the main
		// looper before preferences are read.
		ShadowCryptoBiometricPrompt.succeed();
		idle();
		// Decrypting enc_pass with the keystore key and the stored IV shows that the saved value
		// is the password encrypted with AES/CBC/PKCS7, not the plain text.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		cipher.init(Cipher.DECRYPT_MODE, keyStore.key("MyDIDKey"), new IvParameterSpec(decode("enc_iv")));
		assertEquals(PASSWORD, new String(cipher.doFinal(decode("enc_pass")), UTF_8));
		assertEquals(screen.getString(R.string.deactivate_biometric), text(screen, R.id.submitBtn));
		assertEquals("Tetapan biometrik berjaya diaktifkan", dialogText(R.id.successDialogMessage));
		// Pressing continue on the success dialog finishes the screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnContinue).performClick();
		assertTrue(screen.isFinishing());

		// A fingerprint enrolled since invalidates the key: the unreadable password goes, and a new key saves it again.
		keyStore.invalidate("MyDIDKey");
		screen = open();
		assertEquals(screen.getString(R.string.activate_biometric), text(screen, R.id.submitBtn));
		submit(screen, PASSWORD);
		ShadowCryptoBiometricPrompt.succeed();
		idle();
		assertEquals(screen.getString(R.string.deactivate_biometric), text(screen, R.id.submitBtn));

		// With the password saved, this pass takes the removing branch: both entries go and the
		// button returns to the activate label.
		screen = open();
		submit(screen, PASSWORD);
		ShadowCryptoBiometricPrompt.succeed();
		idle();
		assertFalse(securePrefs.contains("enc_pass") || securePrefs.contains("enc_iv"));
		assertEquals(screen.getString(R.string.activate_biometric), text(screen, R.id.submitBtn));
		assertEquals("Tetapan biometrik berjaya dinyahaktifkan", dialogText(R.id.successDialogMessage));
	}

	@Test
	public void screenBranches() {
		SavePasswordActivity screen = open();
		Button submit = screen.findViewById(R.id.submitBtn);
		// Six characters keep submit disabled and show the length message; the nine-character
		// entries below are accepted.
		type(screen, "pendek");
		assertFalse(submit.isEnabled());
		assertEquals(screen.getString(R.string.password_length), text(screen, R.id.msgTxt));

		// A password of accepted length that is not the enrolled one puts an error on the input
		// layout.
		submit(screen, "salah1234");
		assertEquals("Kata laluan salah", ((TextInputLayout) screen.findViewById(R.id.passwordInputLayout1)).getError());

		// A lockout answer keeps submit off, even after typing again.
		submit(screen, PASSWORD);
		// The prompt answers with a lockout error, which the screen records so later typing cannot
		// re-enable submit.
		ShadowCryptoBiometricPrompt.error(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT);
		idle();
		type(screen, PASSWORD);
		assertFalse(submit.isEnabled());
		// Backdating lockout_time by 61 seconds, just over a minute, ends the lockout, so the next
		// text change enables submit.
		securePrefs.edit().putLong("lockout_time", System.currentTimeMillis() - 61_000).commit();
		type(screen, PASSWORD);
		assertTrue(submit.isEnabled());

		// The drawer opens and closes; its buttons remove a saved password and go back to the start.
		DrawerLayout drawer = screen.findViewById(R.id.mainLayout);
		screen.findViewById(R.id.menuBtn).performClick();
		// settle lets the drawer's animation reach its end before isDrawerOpen is checked.
		settle(drawer);
		assertTrue(drawer.isDrawerOpen(Gravity.START));
		screen.findViewById(R.id.closeBtn).performClick();
		settle(drawer);
		assertFalse(drawer.isDrawerOpen(Gravity.START));
		// Any values under enc_pass and enc_iv will do; the reset button clears both and shows a
		// toast.
		securePrefs.edit().putString("enc_pass", "AAAA").putString("enc_iv", "AAAA").commit();
		screen.findViewById(R.id.resetBtn).performClick();
		assertFalse(securePrefs.contains("enc_pass") || securePrefs.contains("enc_iv"));
		assertEquals("Kata laluan berjaya dibuang", ShadowToast.getTextOfLatestToast());
		// Cancel leaves for MainActivity.
		screen.findViewById(R.id.cancelBtn).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// No strong biometric: the lockout dialog within a minute of the lockout, then the enrol one.
		ShadowBiometricManager biometrics = Shadow.extract(context.getSystemService(BiometricManager.class));
		biometrics.setCanAuthenticate(false);
		// A lockout_time of now is inside the one-minute window, so the lockout dialog comes
		// first. After backdating by 61 seconds the enrol dialog appears, and its yes button
		// starts the biometric enrol settings action.
		securePrefs.edit().putLong("lockout_time", System.currentTimeMillis()).commit();
		screen = open();
		submit(screen, PASSWORD);
		assertEquals(screen.getString(R.string.biometric_lockout), dialogText(R.id.dialogMessage));
		ShadowDialog.getLatestDialog().findViewById(R.id.yesButton).performClick();
		securePrefs.edit().putLong("lockout_time", System.currentTimeMillis() - 61_000).commit();
		submit(screen, PASSWORD);
		assertEquals(screen.getString(R.string.biometric_off), dialogText(R.id.dialogMessage));
		ShadowDialog.getLatestDialog().findViewById(R.id.yesButton).performClick();
		assertEquals("android.settings.BIOMETRIC_ENROLL", shadowOf(screen).getNextStartedActivity().getAction());
	}

	/**
	 * Opens the screen the way a user would, building it from the exact intent that MainActivity's
	 * button started.
	 */
	private SavePasswordActivity open() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.savePasswordButton).performClick();
		return Robolectric.buildActivity(SavePasswordActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static void type(SavePasswordActivity screen, String password) {
		((EditText) screen.findViewById(R.id.passwordTxt)).setText(password);
	}

	/**
	 * Idles after the click, so any prompt or dialog the click posted exists when the caller
	 * continues.
	 */
	private static void submit(SavePasswordActivity screen, String password) {
		type(screen, password);
		screen.findViewById(R.id.submitBtn).performClick();
		idle();
	}

	/**
	 * Reads a Base64 entry from secure_prefs as bytes, for the IV and ciphertext in the decryption
	 * check.
	 */
	private byte[] decode(String key) {
		return Base64.decode(securePrefs.getString(key, ""), Base64.DEFAULT);
	}

	private static String text(SavePasswordActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	/**
	 * idleFor moves the paused looper's clock a second ahead so the drawer's timed frames run;
	 * computeScroll then applies the final position, and idle runs anything that posts.
	 */
	private static void settle(DrawerLayout drawer) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		drawer.computeScroll();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
