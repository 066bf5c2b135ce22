/*
 * Lets the user turn biometric unlock of their password on or off, after the typed password is
 * checked against the client certificate held in "SignetClient_Pref". On a match, the password is
 * either encrypted with an AndroidKeyStore AES key that needs a strong-biometric prompt for each
 * use, with its ciphertext and IV stored in "secure_prefs", or, when already enabled, a prompt on
 * that key removes the stored pair. checkBiometricAvailability prepares the key and sets keyReady;
 * an action asked for before that is parked in pendingAction and resumed by createBiometricKey. A
 * biometric lockout is timestamped in preferences, and submit stays disabled for the minute after
 * it. A non-empty "enc_pass" decides the button label and biometricEnabled on each create and
 * resume.
 */
package my.bririlia.digitalid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.ekyc.BaseActivity;
import app.ekyc.ClientHelper;

import com.google.android.material.textfield.TextInputLayout;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import my.bririlia.signet.SignetClient;
import my.bririlia.signetclient.CertUtils;
import my.bririlia.signetclient.R;

public class SavePasswordActivity extends BaseActivity {

	// ---------------- FIELD ----------------
	private SharedPreferences signetPrefs; // certificate
	/**
	 * Holds "enc_pass" and "enc_iv" as Base64 strings plus "lockout_time" in epoch milliseconds; a
	 * non-empty "enc_pass" means biometric unlock is on.
	 */
	private SharedPreferences securePrefs;

	// -------- Biometric fields --------
	private boolean biometricEnabled = false;
	/**
	 * Set by checkBiometricAvailability or createBiometricKey; while false, savePasswordWithSignet
	 * and decryptPasswordWithBiometric re-run the availability check instead of touching the key.
	 */
	private boolean keyReady = false;
	/**
	 * One of "save", "biometric" or ""; createBiometricKey runs the matching method once the key
	 * exists and then resets it to "".
	 */
	private String pendingAction = "";
	/**
	 * Receives the password after a successful biometric decryption.
	 */
	private String cachedPassword = "";
	/**
	 * Registered as a field initializer, because the launcher has to exist before the activity
	 * reaches STARTED; the enrollment screen's result goes to onEnrollmentResult.
	 */
	private final ActivityResultLauncher<Intent> biometricLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onEnrollmentResult(result));

	private Handler mainHandler;

	private ClientHelper clientHelper;

	private TextView biometricStatusView;

	private DrawerLayout drawerLayout;
	private Button submitButton;
	private EditText passwordField;
	private TextView messageView;
	private TextInputLayout passwordLayout;

	/**
	 * Toasts are kept in fields so onDestroy can cancel any still on screen.
	 */
	private Toast disableErrorToast;
	private Toast devResetToast;
	private Toast saveErrorToast;
	private Toast keyGenErrorToast;
	private Toast saveFailToast;
	private Toast biometricFailToast;
	private Toast biometricSuccessToast;
	private Toast biometricErrorToast;

	private String sessionId;
	/**
	 * Shared guard for the three dialog methods, so at most one of their dialogs is open at a
	 * time; a dialog's button or opening or closing the drawer clears it.
	 */
	private boolean lockoutShowing = false;

	/**
	 * Starts false to match the masked field; togglePasswordVisibility flips it.
	 */
	private boolean passwordVisible = false;
	/**
	 * Stays true after a lockout error until a later authentication succeeds or the lockout's
	 * minute has passed, and keeps submit disabled meanwhile.
	 */
	private boolean biometricLockedOut = false;

	// ---------------- LIFECYCLE METHODS ----------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set before any findViewById below, or every lookup returns null.
		setContentView(R.layout.save_password);

		int _drawerColor = this.getColor(R.color.drawer_overlay);
		drawerLayout = findViewById(R.id.mainLayout);
		drawerLayout.setScrimColor(_drawerColor);

		clientHelper = new ClientHelper(this);
		mainHandler = new Handler(Looper.getMainLooper());

		// Holds the certificate data read by savePasswordWithSignet ("name", "ic", "uuid",
		// "clientCert") and the "renewal" flag checked by showSuccessDialog.
		signetPrefs = getSharedPreferences("SignetClient_Pref", Context.MODE_PRIVATE);
		securePrefs = getSharedPreferences("secure_prefs", Context.MODE_PRIVATE);

		// Generate session id
		sessionId = UUID.randomUUID().toString();

		// Get biometric status display
		biometricStatusView = findViewById(R.id.biometricStatusText);

		// Get input stuff
		passwordField = findViewById(R.id.passwordTxt);
		messageView = findViewById(R.id.msgTxt);
		submitButton = findViewById(R.id.submitBtn);
		// Disabled until updateSubmitState sees at least 8 characters.
		submitButton.setEnabled(false);
		passwordLayout = findViewById(R.id.passwordInputLayout1);
		passwordLayout.setEndIconOnClickListener(view -> togglePasswordVisibility(view));

		// Password
		passwordField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit clears the wrong-password error set by savePasswordWithSignet.
				passwordLayout.setError(null);
			}
			@Override
			public void afterTextChanged(Editable s) {
				updateSubmitState();
			}
		});

		// Run the biometric check
		checkBiometricAvailability(false);

		// Set the button text
		String _encPass = securePrefs.getString("enc_pass", "");
		// Read after the availability check, so a pair removed by hasBiometricKey already shows as
		// the activate label.
		if (_encPass.isEmpty()) {
			biometricEnabled = false;
			submitButton.setText(R.string.activate_biometric);
		}
		else {
			biometricEnabled = true;
			submitButton.setText(R.string.deactivate_biometric);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Set the button text
		String _encPass = securePrefs.getString("enc_pass", "");
		// Re-read on every resume so the label and biometricEnabled follow whatever is stored now.
		if (_encPass.isEmpty()) {
			biometricEnabled = false;
			submitButton.setText(R.string.activate_biometric);
		}
		else {
			biometricEnabled = true;
			submitButton.setText(R.string.deactivate_biometric);
		}
	}

	@Override
	protected void onDestroy() {
		// Each toast is cancelled only if it was ever created.
		if (disableErrorToast != null) {
			disableErrorToast.cancel();
		}
		if (devResetToast != null) {
			devResetToast.cancel();
		}
		if (saveErrorToast != null) {
			saveErrorToast.cancel();
		}
		if (keyGenErrorToast != null) {
			keyGenErrorToast.cancel();
		}
		if (saveFailToast != null) {
			saveFailToast.cancel();
		}
		if (biometricFailToast != null) {
			biometricFailToast.cancel();
		}
		if (biometricSuccessToast != null) {
			biometricSuccessToast.cancel();
		}
		if (biometricErrorToast != null) {
			biometricErrorToast.cancel();
		}
		super.onDestroy();
	}

	// ---------------- UI EVENT METHODS ----------------
	public void updateSubmitState() {
		int length = passwordField.getText().length();

		// Fewer than 8 characters disables submit and shows the length hint; for example, 7
		// characters stays disabled and 8 moves on.
		if (length < 8) {
			submitButton.setEnabled(false);
			messageView.setTextColor(getResources().getColor(R.color.button_highlight));
			messageView.setText(R.string.password_length);
		}
		else if ("".equals(passwordField.getText().toString())) {
			submitButton.setEnabled(false);
			messageView.setTextColor(getResources().getColor(android.R.color.white));
			messageView.setText("");
		}
		else {
			// With a long enough password, submit still stays disabled during a biometric lockout:
			// the minute after it.
			biometricLockedOut = biometricLockedOut && isLockoutRecent();
			// For example, a lockout recorded at t keeps submit off when typing at t+30 s, while
			// at t+61 s isLockoutRecent is false, the flag clears and submit turns on.
			submitButton.setEnabled(!biometricLockedOut);
			messageView.setText("");
		}
	}

	public void cancel(View view) {
		Intent intent = new Intent(this, MainActivity.class);
		// Uses request code 2; this activity is not finished, so it stays on the back stack.
		startActivityForResult(intent, 2);
	}

	public void openDrawer(View view) {
		// Clearing the dialog guard lets a later dialog call show again.
		lockoutShowing = false;
		drawerLayout.openDrawer(Gravity.START);
	}

	public void closeDrawer(View view) {
		lockoutShowing = false;
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		}
	}

	public void devReset(View view) {
		// Removes only the stored ciphertext and IV; the keystore key and biometricEnabled are
		// left as they are, and the label catches up on the next onResume.
		securePrefs.edit()
				.remove("enc_pass")
				.remove("enc_iv")
				.apply();

		devResetToast = Toast.makeText(this, "Kata laluan berjaya dibuang", Toast.LENGTH_SHORT);
		devResetToast.show();
	}

	public void execute( View view ) {
		// The keyboard is hidden through the clicked view's window token; a null view skips this.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		// Only exceptions thrown before a prompt opens reach this toast; failures after
		// authentication are handled in the prompt callbacks.
		try {
			savePasswordWithSignet(this, passwordField.getText().toString());
		}
		catch (Exception e) {
			saveErrorToast = Toast.makeText(this, "Kata laluan gagal disimpan. Sila cuba lagi.", Toast.LENGTH_LONG);
			saveErrorToast.show();
		}
	}

	// ---------------- USER MESSAGE METHODS ----------------
	private void showSuccessDialog(String message) {
		// Skipped entirely while another dialog from this class is open.
		if (!lockoutShowing) {
			lockoutShowing = true;
			View _dlgView = getLayoutInflater().inflate(R.layout.dialog_success, null);
			TextView _dlgMessage = _dlgView.findViewById(R.id.successDialogMessage);
			_dlgMessage.setText(message);

			Dialog _dlg = new Dialog(this);
			_dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			_dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			_dlg.setContentView(_dlgView);

			// During a renewal the dialog ignores back and outside taps, so the continue button,
			// which finishes the activity, is the only way out.
			if (signetPrefs.contains("renewal")) {
				_dlg.setCancelable(false);
				_dlg.setCanceledOnTouchOutside(false);
			}

			_dlg.show();

			Button _dlgBtn = _dlgView.findViewById(R.id.btnContinue);
			_dlgBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					lockoutShowing = false;
					_dlg.dismiss();
					finish();
				}
			});
		}
	}

	/**
	 * Non-cancellable notice whose button only dismisses it; submit stays governed by
	 * biometricLockedOut.
	 */
	private void showLockoutDialog() {
		if (!lockoutShowing) {
			lockoutShowing = true;
			View _dlgView = getLayoutInflater().inflate(R.layout.dialog_biometric_lockout, null);

			Dialog _dlg = new Dialog(this);
			_dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			_dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			_dlg.setContentView(_dlgView);
			_dlg.setCancelable(false);
			_dlg.setCanceledOnTouchOutside(false);
			_dlg.show();

			Button _dlgBtn = _dlgView.findViewById(R.id.yesButton);
			_dlgBtn.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						lockoutShowing = false;
						_dlg.dismiss();
					}
				});
		}
	}

	/**
	 * Offered when strong biometrics cannot authenticate; its button opens the system enrollment
	 * screen restricted to strong biometrics.
	 */
	private void showBiometricOffDialog() {
		if (!lockoutShowing) {
			lockoutShowing = true;
			View _dlgView = getLayoutInflater().inflate(R.layout.dialog_biometric_off, null);

			Dialog _dlg = new Dialog(this);
			_dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			_dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			_dlg.setContentView(_dlgView);
			_dlg.setCancelable(false);
			_dlg.setCanceledOnTouchOutside(false);
			_dlg.show();

			Button _dlgBtn = _dlgView.findViewById(R.id.yesButton);
			_dlgBtn.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						lockoutShowing = false;
						_dlg.dismiss();

						Intent _intent = new Intent("android.settings.BIOMETRIC_ENROLL");
						_intent.putExtra("android.provider.extra.BIOMETRIC_AUTHENTICATORS_ALLOWED", BiometricManager.Authenticators.BIOMETRIC_STRONG);
						biometricLauncher.launch(_intent);
					}
				});
		}
	}

	/**
	 * Re-enables submit after an error or cancel so the user can retry, unless a lockout is in
	 * force.
	 */
	private void setStatusMessage(String message, boolean isSuccess) {
		submitButton.setEnabled(!biometricLockedOut);

		biometricStatusView.setVisibility(View.VISIBLE);
		biometricStatusView.setText(message);

		int colourId = isSuccess ? R.color.success_green : R.color.error_red;
		biometricStatusView.setTextColor(getResources().getColor(colourId));
	}

	// ---------------- USER INTERFACE FOR STORING PASSWORD ----------------
	public void disableBiometric(Context context) {
		// Builds a decrypt-mode cipher from the stored IV and binds it to the prompt; because the
		// key needs authentication for each use, the prompt must succeed with this cipher, though
		// the stored ciphertext is not decrypted here.
		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);

			SecretKey key = (SecretKey) keyStore.getKey("MyDIDKey", null);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

			String encIvBase64 = securePrefs.getString("enc_iv", "");
			byte[] iv = Base64.decode(encIvBase64, Base64.DEFAULT);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

			BiometricPrompt disablePrompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(context), new BiometricPrompt.AuthenticationCallback() {
					@Override
					public void onAuthenticationError(int errCode, @NonNull CharSequence errString) {
						super.onAuthenticationError(errCode, errString);
						String errorId = String.valueOf(errCode);
						String errorMsg = "Pengesahan biometrik tidak dapat diteruskan. (" + errorId + ")";
						// The lockout time is saved so isLockoutRecent can hold submit disabled
						// for the next minute, and the flag makes setStatusMessage keep it
						// disabled.
						if (errCode == BiometricPrompt.ERROR_LOCKOUT || errCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
							long _now = System.currentTimeMillis();
							securePrefs.edit().putLong("lockout_time", _now).apply();
							errorMsg = "Pengesahan biometrik tidak dapat diteruskan. (Terlalu banyak percubaan biometrik gagal. Cuba lagi kemudian.)";
							biometricLockedOut = true;
						}
						else if (errCode == BiometricPrompt.ERROR_USER_CANCELED || errCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
							errorMsg = getString(R.string.biometric_disable_failure);
						}

						setStatusMessage(errorMsg, false);
					}

					@Override
					public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
						// Only the preferences are cleared; the keystore key stays for a later
						// enable.
						securePrefs.edit()
								.remove("enc_pass")
								.remove("enc_iv")
								.apply();

						passwordField.setText("");
						submitButton.setEnabled(false);
						biometricEnabled = false;
						biometricLockedOut = false;
						submitButton.setText(R.string.activate_biometric);

						showSuccessDialog("Tetapan biometrik berjaya dinyahaktifkan");
					}
				});

			BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
					.setTitle("Kebenaran untuk nyahaktifkan biometrik")
					.setSubtitle("Sila imbas cap jari anda")
					.setNegativeButtonText("Batal")
					.build();

			disablePrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
		}
		catch (Exception e) {
			disableErrorToast = Toast.makeText(getApplicationContext(), "Ralat biometrik. Sila cuba lagi.", Toast.LENGTH_LONG);
			disableErrorToast.show();
		}
	}

	private void savePasswordWithSignet(Context context, String password) throws Exception {
		// Without a ready key, "save" is parked and the check re-runs with passThrough true; if a
		// key is then created, createBiometricKey calls back here with keyReady true, otherwise a
		// dialog explains why.
		if (!keyReady) {
			pendingAction = "save";
			checkBiometricAvailability(true);
		}
		else {
			String _nameBase64 = signetPrefs.getString("name", "");
			String _icBase64 = signetPrefs.getString("ic", "");
			String _uuid = signetPrefs.getString("uuid", "");
			// Name and IC are stored as URL-safe Base64 with no padding or line wraps, so they are
			// decoded with the same flags.
			String _name = new String(Base64.decode(_nameBase64, (Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE)));
			String _ic = new String(Base64.decode(_icBase64, (Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE)));
			String _certificateBase64 = signetPrefs.getString("clientCert", "");
			String _certificate = CertUtils.splitIntoLines(_certificateBase64, 64);

			// The stored certificate body passes through CertUtils.splitIntoLines with 64 and is
			// then wrapped in PEM BEGIN and END lines before matching.
			String _fullCert = "-----BEGIN CERTIFICATE-----\n" + _certificate + "-----END CERTIFICATE-----";
			int _result = SignetClient.matchCertificate(this, _fullCert, _name, _ic, password, _uuid, false);

			// Only a result of 1 counts as a match; any other value marks the field with an error
			// and puts the cursor at the end.
			if (_result == 1) {
				try {
					// The same button both enables and disables, so biometricEnabled picks the
					// direction after the password has been verified.
					if (biometricEnabled) {
						disableBiometric(this);
					}
					else {
						encryptPasswordWithBiometric(this, passwordField.getText().toString());
					}
				}
				catch (Exception e) {
					biometricFailToast = Toast.makeText(this, "Kata laluan gagal disimpan. Sila cuba lagi.", Toast.LENGTH_LONG);
					biometricFailToast.show();
				}
			}
			else {
				passwordLayout.setError("Kata laluan salah");
				passwordField.requestFocus();
				passwordField.setSelection(passwordField.getText().length());
			}
		}
	}

	private static void onEnrollmentResult(ActivityResult _result) { }

	// ---------------- USER INTERFACE METHODS ----------------
	private void togglePasswordVisibility(View view) {
		if (passwordVisible) {
			passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
			passwordLayout.setEndIconDrawable(R.drawable.eye_slash);
		} else {
			passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			passwordLayout.setEndIconDrawable(R.drawable.eye);
		}

		// Toggle the state
		passwordVisible = !passwordVisible;

		// Move cursor to the end
		passwordField.setSelection(passwordField.getText().length());
	}

	// ---------------- KEY /BIOMETRIC METHODS ----------------
	private void checkBiometricAvailability(boolean passThrough) {
		BiometricManager _biometricManager = BiometricManager.from(this);
		// Only BIOMETRIC_STRONG counts, matching what the enrollment intent asks for and what the
		// save prompt allows.
		if (_biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS) {
			try {
				String _encIvBase64 = securePrefs.getString("enc_iv", "");
				// Always checked, as it may clear a stored password whose key is no longer usable
				boolean _hasKey = hasBiometricKey();
				// For example, on a first run "enc_iv" is empty, so createBiometricKey runs; it
				// generates the key only if the alias is missing and then sets keyReady.
				if (_encIvBase64.equals("") || !_hasKey) {
					createBiometricKey();
				}
				else {
					keyReady = true;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				keyGenErrorToast = Toast.makeText(this, "Penjanaan kekunci biometrik gagal. Sila cuba lagi.", Toast.LENGTH_LONG);
				keyGenErrorToast.show();
			}
		}
		else if (passThrough) {
			if (isLockoutRecent()) {
				showLockoutDialog();
			}
			else {
				showBiometricOffDialog();
			}
		}
	}

	/**
	 * True within the minute after the last recorded lockout ("lockout_time").
	 */
	private boolean isLockoutRecent() {
		long _lockoutTime = securePrefs.getLong("lockout_time", 0);
		long _now = System.currentTimeMillis();

		// 1 * 60 * 1000 is 60000 ms; with a lockout at 1000000, a now of 1059999 gives true and
		// 1060000 gives false, and the default 0 means no lockout was recorded.
		return _lockoutTime > 0 && (_now - _lockoutTime) < 1 * 60 * 1000;
	}

	private void createBiometricKey() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);

		// An existing alias is kept, so ciphertext already encrypted under it stays decryptable.
		if (!keyStore.containsAlias("MyDIDKey")) {
			KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder(
					"MyDIDKey",
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
			)
					.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
					.setUserAuthenticationRequired(true)
					.setUserAuthenticationValidityDurationSeconds(0)
					.build();

			KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			keyGenerator.init(keySpec);
			keyGenerator.generateKey();
		}

		// Set even when the alias already existed, since either way a usable key is expected.
		keyReady = true;

		// Resumes the action deferred before the key was ready; from onCreate pendingAction is
		// empty, so nothing runs.
		if (pendingAction.equals("save")) {
			try {
				savePasswordWithSignet(this, passwordField.getText().toString());
			}
			catch (Exception e) {
				saveFailToast = Toast.makeText(this, "Kata laluan gagal disimpan. Sila cuba lagi.", Toast.LENGTH_LONG);
				saveFailToast.show();
			}
		}
		else if (pendingAction.equals("biometric")) {
			try {
				decryptPasswordWithBiometric(this, this.getApplicationContext());
			}
			catch (Exception e) {
				biometricFailToast = Toast.makeText(this, "Penjanaan biometrik gagal. Sila cuba lagi.", Toast.LENGTH_LONG);
				biometricFailToast.show();
			}
		}
		// Cleared so a later key check does not repeat the action.
		pendingAction = "";
    }

	/**
	 * Returns true only when the alias exists and the key loads into a cipher. An
	 * UnrecoverableKeyException, or the KeyPermanentlyInvalidatedException of a key that a newly
	 * enrolled fingerprint invalidated, means the stored ciphertext can no longer be decrypted, so
	 * it and the key are removed and the button goes back to the activate state. Any failure
	 * returns false, which makes the caller run createBiometricKey.
	 */
	private boolean hasBiometricKey() {
		try {
			KeyStore _keyStore = KeyStore.getInstance("AndroidKeyStore");
			_keyStore.load(null);

			if (_keyStore.containsAlias("MyDIDKey")) {
				try {
					SecretKey key = (SecretKey) _keyStore.getKey("MyDIDKey", null);
					// Encrypt mode needs no stored IV, so this probe works whether or not a
					// password has been saved.
					Cipher.getInstance("AES/CBC/PKCS7Padding").init(Cipher.ENCRYPT_MODE, key);
					return key != null;
				}
				catch (UnrecoverableKeyException | KeyPermanentlyInvalidatedException e) {
					_keyStore.deleteEntry("MyDIDKey");
					securePrefs.edit()
						.remove("enc_pass")
						.remove("enc_iv")
						.apply();

					biometricEnabled = false;
					submitButton.setText(R.string.activate_biometric);
				}
			}
		}
		catch (Exception e) {
			return false;
		}

		return false;
	}

	private void encryptPasswordWithBiometric(Context context, String password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		SecretKey key = (SecretKey) keyStore.getKey("MyDIDKey", null);

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		// Encrypt-mode init lets the keystore choose a random IV, which is read back after
		// authentication and stored with the ciphertext, since decryption needs both.
		cipher.init(Cipher.ENCRYPT_MODE, key);

		BiometricPrompt.CryptoObject cryptoObject = new BiometricPrompt.CryptoObject(cipher);

		BiometricPrompt biometricPrompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(this), new BiometricPrompt.AuthenticationCallback() {
			@Override
			public void onAuthenticationError(int errCode, @NonNull CharSequence errString) {
				super.onAuthenticationError(errCode, errString);
				String errorId = String.valueOf(errCode);
				String errorMsg = "Pengesahan biometrik tidak dapat diteruskan. (" + errorId + ")";
				// Records the lockout and disables submit at once, as disableBiometric's handler
				// does through setStatusMessage.
				if (errCode == BiometricPrompt.ERROR_LOCKOUT || errCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
					long _now = System.currentTimeMillis();
					securePrefs.edit().putLong("lockout_time", _now).apply();
					errorMsg = "Pengesahan biometrik tidak dapat diteruskan. (Terlalu banyak percubaan biometrik gagal. Cuba lagi kemudian.)";
					biometricLockedOut = true;
					submitButton.setEnabled(false);
				}
				else if (errCode == BiometricPrompt.ERROR_USER_CANCELED || errCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON || errCode == BiometricPrompt.ERROR_CANCELED) {
					errorMsg = getString(R.string.biometric_enable_failure);
				}

				setStatusMessage(errorMsg, false);
			}

			@Override
			public void onAuthenticationFailed() {
			}

			@Override
			public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
				try {
					Cipher resultCipher = result.getCryptoObject().getCipher();
					byte[] iv = resultCipher.getIV();
					// The password is encrypted as UTF-8 and PKCS7 pads it to 16-byte blocks; for
					// example, an 8-character ASCII password becomes 16 ciphertext bytes and 24
					// Base64 characters plus a newline.
					byte[] encryptedBytes = resultCipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
					String encryptedPass = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
					String encryptedIv = Base64.encodeToString(iv, Base64.DEFAULT);

					securePrefs.edit()
							.putString("enc_pass", encryptedPass)
							.putString("enc_iv", encryptedIv)
							.apply();

					// The field is cleared and submit disabled; the success dialog's button then
					// finishes the activity.
					passwordField.setText("");
					submitButton.setEnabled(false);
					biometricEnabled = true;
					biometricLockedOut = false;
					submitButton.setText(R.string.deactivate_biometric);

					showSuccessDialog("Tetapan biometrik berjaya diaktifkan");
				}
				catch (Exception e) {
					// Any failure after authentication leaves preferences unchanged and reports
					// through the status line.
					setStatusMessage(getString(R.string.biometric_enable_failure), false);
				}
			}
		});

		BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
				.setTitle("Simpan Kata Laluan")
				.setSubtitle("Sila imbas cap jari anda")
				.setNegativeButtonText("Batal")
				.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
				.build();

		biometricPrompt.authenticate(promptInfo, cryptoObject);
	}

	private void decryptPasswordWithBiometric(Activity activity, Context context) throws Exception {
		// Same deferral as savePasswordWithSignet, parking "biometric" until the key exists.
		if (!keyReady) {
			pendingAction = "biometric";
			checkBiometricAvailability(true);
		}
		else {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);

			SecretKey key = (SecretKey) keyStore.getKey("MyDIDKey", null);

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

			String ivString = securePrefs.getString("enc_iv", "");
			// Both values are read before the prompt opens and are captured by the callback below.
			String encryptedPass = securePrefs.getString("enc_pass", "");

			byte[] iv = Base64.decode(ivString, Base64.DEFAULT);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

			BiometricPrompt biometricPrompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(context), new BiometricPrompt.AuthenticationCallback() {
				@Override
				public void onAuthenticationError(int errCode, @NonNull CharSequence errString) {
					super.onAuthenticationError(errCode, errString);

					String errorId = String.valueOf(errCode);
					String errorMsg = "Pengesahan biometrik tidak dapat diteruskan. (" + errorId + ")";
					// Records the lockout time and disables submit, as the other two prompts do.
					if (errCode == BiometricPrompt.ERROR_LOCKOUT || errCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
						long _now = System.currentTimeMillis();
						securePrefs.edit().putLong("lockout_time", _now).apply();
						errorMsg = "Pengesahan biometrik tidak dapat diteruskan. (Terlalu banyak percubaan biometrik gagal. Cuba lagi kemudian.)";
						biometricLockedOut = true;
						submitButton.setEnabled(false);
					}
					else if (errCode == BiometricPrompt.ERROR_USER_CANCELED || errCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON ) {
						errorMsg = "";
					}

					if (!errorMsg.isEmpty()) setStatusMessage(errorMsg, false);
				}

				@Override
				public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
					try {
						byte[] encryptedBytes = Base64.decode(encryptedPass, Base64.DEFAULT);
						byte[] decryptedBytes = result.getCryptoObject().getCipher().doFinal(encryptedBytes);
						String password = new String(decryptedBytes, StandardCharsets.UTF_8);
						// Setting the text fires the TextWatcher, so updateSubmitState recomputes
						// the submit state for the decrypted password.
						passwordField.setText(password);
						cachedPassword = password;
						biometricSuccessToast = Toast.makeText(getApplicationContext(), "Biometrik berjaya diakses", Toast.LENGTH_SHORT);
						biometricSuccessToast.show();
						biometricLockedOut = false;
					}
					catch (BadPaddingException | IllegalBlockSizeException e) {
						securePrefs.edit().remove("enc_pass").remove("enc_iv").apply();
						biometricEnabled = false;
						submitButton.setText(R.string.activate_biometric);
					}
					catch (Exception e) {
						biometricErrorToast = Toast.makeText(getApplicationContext(), "Ralat Biometrik. Sila cuba lagi.", Toast.LENGTH_LONG);
						biometricErrorToast.show();
						e.printStackTrace();
					}
				}
			});

			BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
					.setTitle("Kebenaran untuk akses kata laluan")
					.setSubtitle("Sila imbas cap jari anda")
					.setNegativeButtonText("Batal")
					.build();

			biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
		}
	}
}
