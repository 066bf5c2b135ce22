/*
 * Handles a signing request that another app sends by intent, and answers it through the activity
 * result. onCreate checks the caller's certificate, the client status and a CMS-signed request
 * envelope, and fills the shared request fields. It then either signs a proxy hash at once or
 * shows a password dialog; biometrics can fill the password from a stored encrypted copy. execute
 * then picks a path by intent action: file, hash or certificate submission. Each path signs a
 * five-part dot-separated payload and returns it as a CMS token. Every rejection ends the activity
 * with a numeric code as a string in the "data" extra.
 */
package my.bririlia.signetclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.security.keystore.KeyProperties;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.util.concurrent.Executor;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import app.ekyc.BaseActivity;

import my.bririlia.signet.SignetClient;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Each intent starts one instance, and every outcome calls finish, so the fields hold the state of
 * a single request only.
 */
public class ExecutionRequest extends BaseActivity {

	// Click Button Sign
	private Button submitButton;
	
	// Password Field
	private EditText passwordField;
	
	private Button cancelButton;
		
	/**
	 * Set in onCreate from the verified request and the calling package, then reused by every
	 * signing path to build the outgoing payload.
	 */
	private String signerId = "";
	private String caName = "";
	private String nonce = "";
	private String signerCert = "";
	private String deviceId = "";

	/**
	 * filePath and fileName are only echoed back after file signing; sourceUri is read and
	 * signedUri written by SignTask.
	 */
	private String filePath = "";
	private String fileName = "";
	private Intent requestIntent;
	private String hashValue = "";
	private Uri sourceUri;
	private Uri signedUri;
	/**
	 * Filled by decodeHashInput and holds exactly 32 bytes once that method returns true.
	 */
	private byte[] hashBytes;

	private FrameLayout iconFrame;
	private ImageView iconView;
	private SharedPreferences prefs;
	private SharedPreferences securePrefs;
	private TextInputLayout passwordLayout;
	/**
	 * togglePasswordVisibility flips this after each click; false means the next click shows the
	 * text.
	 */
	private boolean passwordVisible = false;

	private TextView statusText;
	static {
		// Runs once when the class loads, so the provider is registered before any signing call.
		Security.addProvider(new BouncyCastleProvider());
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		SignetClient.writePackagePath(this, this);
		this.getFilesDir();

		String callingPackage = this.getCallingPackage();
		Intent rxIntent = this.getIntent();
		String action = rxIntent.getAction();
		requestIntent = rxIntent;

		CertVerifier verifier = new CertVerifier(this);
		// Checks the "appcert" extra for the calling package against the trusted CA asset;
		// getCallingPackage is null unless the activity was started for a result.
		boolean verified = verifier.verify(rxIntent.getStringExtra("appcert"),callingPackage,"app_trustedca.pem");
		String response = null;

		int status = 0;
		String data = rxIntent.getStringExtra("data");
		// Rejected with 403 only when verification fails and the caller is also not this app's own
		// package.
		if (!verified && !"my.bririlia.signetclient".equals(callingPackage)) {
			status = 403;
			response = Integer.toString(status);
			finishWithResult(response);
			return;
		}

		status = SignetClient.getStatus();
		// Any client status other than 2 ends the request with 425 before the preferences are
		// opened.
		if (status != 2) {
			status = 425;
			response = Integer.toString(status);
			finishWithResult(response);
			return;
		}
		prefs = getSharedPreferences("SignetClient_Pref", MODE_PRIVATE);
		securePrefs = this.getSharedPreferences("secure_prefs", Activity.MODE_PRIVATE);

		// The action decides which extras are read; any action other than the three signing
		// actions and SUBMITCERT ends with 402.
		if ("signetclient.intent.action.EXECUTE_DIGSIGN".equals(action)) {

			filePath = rxIntent.getStringExtra("filepath");
			fileName = rxIntent.getStringExtra("filename");
			String sourceUrl = rxIntent.getStringExtra("uri");
			String signedUrl = rxIntent.getStringExtra("signedUri");
			sourceUri = Uri.parse(sourceUrl);
			signedUri = Uri.parse(signedUrl);
		} else if ("signetclient.intent.action.EXECUTE_DIGSIGN_HASH".equals(action)
				|| "signetclient.intent.action.EXECUTE_PROXYSIGN_HASH".equals(action)) {
			hashValue = rxIntent.getStringExtra("hash");
			// A missing, undecodable or wrong-length hash ends with 401.
			if (!decodeHashInput()) {
				status = 401;
				response = Integer.toString(status);
				finishWithResult(response);
				return;
			}
		} else if (!("signetclient.intent.action.EXECUTE_SUBMITCERT".equals(action))) {
			status = 402;
			response = Integer.toString(status);
			finishWithResult(response);
			return;
		}
		// The envelope arrives as URL-safe Base64 without padding; whitespace is removed first so
		// wrapped input still decodes.
		byte[] derData = Base64.decode(data.replaceAll("\\s+", ""), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
		byte[] trustedCA = CertUtils.readAsset(this, "signetclient_trustedca.pem");
		CMS_Output verifyResult = SignetClient.verifyCMS(this, derData, trustedCA);
		byte[] plain = verifyResult.signedData;
		// Empty or missing signed content means verification failed, and the verifier's own status
		// is returned.
		if (plain == null || plain.length == 0){
			status = verifyResult.status;
			response = Integer.toString(status);
			finishWithResult(response);
			return;
		}
		String request = new String(plain);
		// Stored normalized because it is Base64url-encoded into the fourth field of every
		// outgoing payload.
		signerCert = CertUtils.normalizeCert(new String(verifyResult.signerCert));

		// Signed content must be signerId.nonce.deviceId.name.package, for example "s.n.d.Ali.P"
		// with five parts; split drops trailing empty strings, so "s.n.d.Ali." has four parts and
		// gets 401.
		String[] parts = request.split("\\.");
		if (parts.length != 5) {
			status = 401;
			response = Integer.toString(status);
			finishWithResult(response);
			return;
		}

		signerId = parts[0];
		nonce = parts[1];
		String requestDeviceId = parts[2];
		String name = parts[3];
		String encodedPackage = parts[4];
		caName = PackageInfoHelper.getCaName(this,callingPackage);
		deviceId = PackageInfoHelper.getPackageHash(this,callingPackage);

		// Both the stored user name and the Base64url form of the calling package, with no
		// padding, must match the request, or the code is 428.
		if (!name.equals(prefs.getString("name", "")) || !encodedPackage.equals(Base64.encodeToString(callingPackage.getBytes(),
				Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE))){
			status = 428;
			response = Integer.toString(status);
			finishWithResult(response);
			return;
		}
		// The request's device field is compared with the hash derived from the caller's package,
		// ignoring surrounding spaces; a mismatch gives 406.
		if (!requestDeviceId.trim().equals(deviceId.trim())) {
			status = 406;
			response = Integer.toString(status);
			finishWithResult(response);
			return;
		}
		// Proxy hash signing needs no password, so it returns before any layout is set.
		if("signetclient.intent.action.EXECUTE_PROXYSIGN_HASH".equals(action)) {
			signProxyRequest();
			return;
		}
		setContentView(R.layout.password_dialog_v2);
		// The issuer CN of the stored client certificate selects the CA icon shown in the dialog.
		String caCn = CertUtils.getIssuerCn(prefs.getString("clientCert",""));
		iconView = findViewById(R.id.imageview_icon);
		iconFrame = findViewById(R.id.frame);
		showCaIcon(caCn);
		submitButton = findViewById(R.id.submitBtn);
		// Stays disabled until the text watcher sees a non-empty password.
		submitButton.setEnabled(false);
		passwordField = findViewById(R.id.passwordTxt);
		passwordLayout = findViewById(R.id.passwordInputLayout1);
		cancelButton = findViewById(R.id.cancelBtn);
		statusText = findViewById(R.id.biometricStatusText);
		// During renewal the cancel button is hidden, so the back key is the only way to cancel.
		if(prefs.contains("renewal")){
			cancelButton.setVisibility(View.GONE);
		}
		passwordLayout.setEndIconOnClickListener(v -> togglePasswordVisibility(v));
		passwordField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable editable) {
				updateSubmitButton();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {

			}

		});
		// Runs last, after the views are bound, because a successful scan fills passwordField and
		// calls execute.
		setupBiometric();
	}

	private void showStatus(String msg, boolean success) {
		// statusText is null until the dialog layout is set, and then the call does nothing.
		if (statusText != null) {
			statusText.setVisibility(View.VISIBLE);
			statusText.setText(msg);
			int color = success ? R.color.success_green : R.color.error_red;
			statusText.setTextColor(getResources().getColor(color));
		}
	}

	/**
	 * Offers biometrics only when strong biometrics are available, an IV is stored and the key
	 * exists; otherwise the user types the password.
	 */
	private void setupBiometric() {
		int canAuthenticate = BiometricManager.from(this).canAuthenticate(
				BiometricManager.Authenticators.BIOMETRIC_STRONG);
		if (canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS) {
			try {
				String encIv = getApplicationContext().getSharedPreferences("secure_prefs", Context.MODE_PRIVATE).
						getString("enc_iv", "");
				if (!encIv.equals("")) {
					if (hasBiometricKey()) {
						try {
							enableBiometric(this, getApplicationContext());
						} catch (Exception exception) {
							showStatus("Pengaktifan biometrik gagal. Sila cuba lagi.", false);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				showStatus("Penjanaan kekunci biometric gagal. Sila cuba lagi.", false);
			}
		}
	}

	/**
	 * True only when the alias exists and its key loads; an unrecoverable key clears the stored
	 * encrypted password and IV, so later calls skip biometrics.
	 */
	private boolean hasBiometricKey() {
		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			if(keyStore.containsAlias("MyDIDKey")){
				try{
					SecretKey key = (SecretKey) keyStore.getKey("MyDIDKey", null);
					if(key != null){
						return true;
					}					
				}catch(UnrecoverableKeyException ex){
					securePrefs.edit().remove("enc_pass").remove("enc_iv").apply();
				}
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	// Toggles password visibility
	private void togglePasswordVisibility(View v) {
		if (passwordVisible) {
			passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
			passwordLayout.setEndIconDrawable(R.drawable.eye_slash);
		} else {
			passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			passwordLayout.setEndIconDrawable(R.drawable.eye);
		}
		passwordVisible = !passwordVisible;
		// Keeps the cursor at the end of the text after the display mode changes.
		passwordField.setSelection(passwordField.getText().length());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns 419, the same code as the cancel button.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			finishWithResult(Integer.toString(419));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void updateSubmitButton() {
		String password = passwordField.getText().toString();
		// Only an empty field disables submit; a password of spaces still enables it.
		boolean disabled = "".equals(password);
		submitButton.setEnabled(!disabled);
	}
	
	public void cancel(View v) {
		finishWithResult(Integer.toString(419));
	}
	
	/**
	 * Shared exit for every error path: the code travels as a decimal string, for example "403",
	 * with RESULT_CANCELED.
	 */
	private void finishWithResult(String response) {
		Intent returnIntent = new Intent();
		setResult(Activity.RESULT_CANCELED, returnIntent);	
		returnIntent.putExtra("data", response);
		finish();
	}

	
	/**
	 * Wraps the CMS token with caName and nonce, then builds the response with the given code: "5"
	 * for certificate submission, "9" for hash and proxy signing; any failure returns 427.
	 */
	protected void returnSignedToken(byte[] signedPayload, String code) {
		try {
			String clientToken = CertUtils.buildClientToken(signedPayload, caName, nonce);
			String response = CryptoHelper.buildResponse(this, "1", code, nonce, clientToken);
			Intent returnIntent = new Intent();
			setResult(Activity.RESULT_OK, returnIntent);
			returnIntent.putExtra("data", response);
			finish();
		} catch (Exception ex) {
			finishWithResult(Integer.toString(427));
		}
	}

	/**
	 * onPreExecute reads the password on the UI thread. doInBackground signs the file and writes
	 * the response to signedUri. onPostExecute returns the output location.
	 */
	private class SignTask extends AsyncTask<String, Void, String> {

	    private final Context context;
		private String password;
		private ProgressBar progressBar;

	    private SignTask(Context context) {

	        this.context = context;
	    }
		
	   	/**
	   	 * Reads the whole stream into memory in 1024-byte chunks until read returns -1.
	   	 */
	   	private byte[] readAll(InputStream is) throws IOException {

	        ByteArrayOutputStream os = new ByteArrayOutputStream();
	        byte[] buffer = new byte[1024];
	        int length = 0;


	        while((length = is.read(buffer)) != -1) {

	            os.write(buffer, 0, length);
	        }

	        return os.toByteArray();
	    }	    
	    
	    /**
	     * Rebuilds a PEM certificate from the stored Base64 by splitting it into 64-character
	     * lines between the markers.
	     */
	    private byte[] signPayload(byte[] payload, String password){
			String b64clientCert = prefs.getString("clientCert","");
			String clientCert = "-----BEGIN CERTIFICATE-----\n" + CertUtils.splitIntoLines(b64clientCert,64) + "-----END CERTIFICATE-----";
			String keyStoreAlias = CryptoHelper.getKeyStoreAlias(getApplicationContext());
	    	return SignetClient.signCMS(this.context, payload, password, clientCert, null, keyStoreAlias, false);
	    }

	   /**
	    * The file's own CMS signature, Base64url-encoded without padding, becomes the fifth field
	    * of the outer payload.
	    */
	   private String signAndEncode(byte[] payload, String password) {
		   String b64clientCert = prefs.getString("clientCert","");
		   String clientCert = "-----BEGIN CERTIFICATE-----\n" + CertUtils.splitIntoLines(b64clientCert,64) + "-----END CERTIFICATE-----";
		   String keyStoreAlias = CryptoHelper.getKeyStoreAlias(ExecutionRequest.this.getApplicationContext());
		   byte[] signedTokenData = SignetClient.signCMS(this.context, payload, password, clientCert, null, keyStoreAlias, false);

		   // This p7sToken is excluding the certificate. Client must put now the certificate themselves.
			return Base64.encodeToString(signedTokenData, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
	    }	    

	    private void writeOutput(String payload) throws IOException {
		   // Opens the caller-supplied output URI through the content resolver and writes the
		   // response into it.
		   try (ParcelFileDescriptor pfd = getContentResolver().
					openFileDescriptor(signedUri, "rw")) {
			   try (FileOutputStream fileOutputStream =
							new FileOutputStream(pfd.getFileDescriptor())) {
				   fileOutputStream.write(payload.getBytes(), 0, payload.length());
			   }
		   }
	   }

	    @Override
	    protected String doInBackground(String... params) {
			String finalToken = "";
			// Becomes 1 when reading or signing the source fails, which returns 421 instead of
			// writing output.
			int err = 0;
			try (InputStream fis = getContentResolver().openInputStream(sourceUri)) {
				byte[] payload = readAll(fis);
				finalToken = signAndEncode(payload, password);
			} catch (Exception e) {
				err = 1;
			}

	    	if(err == 0){
				// Field order here is signerId.deviceId.nonce, unlike the request's
				// signerId.nonce.deviceId order.
				String payload = signerId + "." + deviceId + "." + nonce +
						"." + Base64.encodeToString(signerCert.getBytes(),
						Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE) + "." + finalToken;

				try {
					byte[] p7sToken = signPayload(payload.getBytes("UTF-8"), password);
					String clientToken = CertUtils.buildClientToken(p7sToken,caName,nonce);
					// Code "7" marks a signed-file response.
					String response = CryptoHelper.buildResponse(this.context, "1", "7", nonce, clientToken);
					writeOutput(response);
				}catch(Exception e){
					finishWithResult(Integer.toString(427));
				}
			}
	    	else{
				int status = 421;
				String response = Integer.toString(status);
				finishWithResult(response);
			}
			return null;

	    }

		@Override
	    protected void onProgressUpdate(Void... progress) {
	    }

	    @Override
	    protected void onPostExecute(String result) {
			progressBar.setVisibility(View.INVISIBLE);
			if (isFinishing()) return; // doInBackground has already finished with its error code
			Intent returnIntent = new Intent();
			setResult(Activity.RESULT_OK, returnIntent);
			// Returns the location built from the request extras, for example "/docs" and "a.pdf"
			// give "/docs/a.pdf".
			returnIntent.putExtra("data", getFilePath() + "/" + getFileName());
			finish();
	   	 }

		@Override
	    protected void onPreExecute() {
			progressBar = findViewById(R.id.simpleProgressBar);
			progressBar.setVisibility(View.VISIBLE); //To show ProgressBar
			// Read here because views belong to the UI thread and doInBackground must not touch
			// them.
			this.password = getPasswordField().getText().toString();
	   	 }	    
	}
	
    /**
     * v is null when biometric success calls this, so the keyboard is hidden only for a button
     * click.
     */
    public void execute(View v) {
    	if (v != null)
    	{
			InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    	}
    	String action = requestIntent.getAction();
		if ("signetclient.intent.action.EXECUTE_DIGSIGN".equals(action)) {
			new SignTask(this).execute();
		}else if ("signetclient.intent.action.EXECUTE_DIGSIGN_HASH".equals(action)){
			signHashRequest();
		}else if ("signetclient.intent.action.EXECUTE_AUTH".equals(action)) {
			signAndSubmitAuth();
		}else if ("signetclient.intent.action.EXECUTE_SUBMITCERT".equals(action)) {
			signAndSubmitAuth();
		}
	}
	private void signAndSubmitAuth() {
		// On renewal the typed password is stored encrypted before signing.
		if(prefs.contains("renewal")){
			SharedPreferences.Editor editor = prefs.edit();
			try {
				editor.putString("password", CryptoHelper.encryptPassword(passwordField.getText().toString()));
				editor.apply();
			} catch (Exception e) {
				// not saved: ExecuteStoreCert then asks for the password
			}
		}
		// The fifth field is the Base64url encoding of the fixed text "1000" rather than a
		// signature.
		String payload = signerId + "." + deviceId + "." + nonce + "." + Base64.encodeToString(signerCert.getBytes(),
				Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE) + "." + Base64.encodeToString("1000".getBytes(),
				Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
		String b64clientCert = prefs.getString("clientCert","");
		String keyStoreAlias = CryptoHelper.getKeyStoreAlias(this);
		String clientCert = "-----BEGIN CERTIFICATE-----\n" + CertUtils.splitIntoLines(b64clientCert,64) + "-----END CERTIFICATE-----";
		byte[] p7sToken = SignetClient.signCMS(this, payload.getBytes(), passwordField.getText().toString(),
				clientCert, null, keyStoreAlias, false);
		returnSignedToken(p7sToken, "5");
	}

	/**
	 * Signs the 32-byte hash with the typed password, then puts that signature in the fifth
	 * payload field, which is itself CMS-signed.
	 */
	private void signHashRequest() {
		String keyStoreAlias = CryptoHelper.getKeyStoreAlias(this);
		byte[] signatureData = SignetClient.signDataAsn1(this, hashBytes, passwordField.getText().toString(),
				true, keyStoreAlias, false);
		String payload = signerId + "." + deviceId + "." + nonce + "." + Base64.encodeToString(signerCert.getBytes(),
				Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE) + "." + Base64.encodeToString(signatureData,
				Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);

		String b64clientCert = prefs.getString("clientCert","");
		String clientCert = "-----BEGIN CERTIFICATE-----\n" + CertUtils.splitIntoLines(b64clientCert,64) + "-----END CERTIFICATE-----";

		byte[] p7sToken = SignetClient.signCMS(this, payload.getBytes(), passwordField.getText().toString(),
				clientCert, null, keyStoreAlias, false);
		returnSignedToken(p7sToken, "9");
	}

	/**
	 * Uses no password and passes true as the last flag. The proxy certificate fills the slot the
	 * other paths give the client certificate, and the client certificate fills the slot they
	 * leave null.
	 */
	private void signProxyRequest() {
		String keyStoreAlias = CryptoHelper.getKeyStoreAlias(this);
		byte[]signatureData = SignetClient.signDataAsn1(this, hashBytes, null,
				true, keyStoreAlias, true);
		String payload = signerId + "." + deviceId + "." + nonce + "." + Base64.encodeToString(signerCert.getBytes(),
				Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE) + "." + Base64.encodeToString(signatureData,
				Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
		String b64clientCert = prefs.getString("clientCert","");
		String b64proxyCert = prefs.getString("proxyCert","");
		String clientCert = "-----BEGIN CERTIFICATE-----\n" + CertUtils.splitIntoLines(b64clientCert,64) + "-----END CERTIFICATE-----";
		String proxyCert = "-----BEGIN CERTIFICATE-----\n" + CertUtils.splitIntoLines(b64proxyCert,64) + "-----END CERTIFICATE-----";
		byte[] p7sToken = SignetClient.signCMS(this, payload.getBytes(), null,
				proxyCert, clientCert, keyStoreAlias, true);
		returnSignedToken(p7sToken, "9");

	}
	/**
	 * Null, empty or literal "null" input gives false; an exception also returns 407, and the
	 * result is true only for exactly 32 decoded bytes.
	 */
	private boolean decodeHashInput() {

		try {
			if(hashValue != null && !"null".contentEquals(hashValue) && !hashValue.isEmpty())
				hashValue = CryptoHelper.decodeHash(hashValue);
			else
				return false;
			hashBytes = Base64.decode(hashValue, Base64.NO_WRAP);
		} catch (Exception e) {
			finishWithResult(Integer.toString(407));
			return false;
		}
		// For example, 44 Base64 characters ending in one "=" decode to 32 bytes and pass, while
		// 31 or 33 bytes are rejected.
		return hashBytes.length == 32;
	}

	private String getFilePath(){
		return filePath;
	}

	private String getFileName(){
		return fileName;
	}

	private EditText getPasswordField(){
		return passwordField;
	}	

	private SharedPreferences getSecurePrefs() {
		return securePrefs;
	}
	/**
	 * Builds an AES/CBC/PKCS7 decrypt cipher from the keystore key and stored IV, and hands it to
	 * the prompt in a CryptoObject; after a successful scan the callback uses that cipher to
	 * decrypt the stored password.
	 */
	private void enableBiometric(Activity activity, Context applicationContext) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		SecretKey key = (SecretKey) keyStore.getKey("MyDIDKey", null);
		Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
				+ KeyProperties.BLOCK_MODE_CBC + "/"
				+ KeyProperties.ENCRYPTION_PADDING_PKCS7);
		SharedPreferences securePrefs = applicationContext.getSharedPreferences("secure_prefs",
				Context.MODE_PRIVATE);
		byte[] iv = Base64.decode(securePrefs.getString("enc_iv", ""),
				Base64.DEFAULT);
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

		Executor executor = ContextCompat.getMainExecutor(applicationContext);
		BiometricPrompt biometricPrompt = new BiometricPrompt(ExecutionRequest.this, executor, new BiometricPrompt.AuthenticationCallback() {

			@Override
			public void onAuthenticationError(int errorCode, CharSequence errString) {
				super.onAuthenticationError(errorCode, errString);
				String exceptionMsg = "";
				// A lockout records the time under "lockout_time"; the cancel button or a user
				// cancel shows nothing, and any other error shows its code.
				if(errorCode == BiometricPrompt.ERROR_LOCKOUT || errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
					exceptionMsg = "Pengesahan biometrik tidak dapat diteruskan. (Terlalu banyak percubaan biometrik gagal. Cuba lagi kemudian.)";
					long currentTime = System.currentTimeMillis();
					SharedPreferences.Editor e = getSecurePrefs().edit();
					e.putLong("lockout_time", currentTime);
					e.apply();
				} else if(errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON
						&& errorCode != BiometricPrompt.ERROR_USER_CANCELED) exceptionMsg = "Pengesahan biometrik tidak dapat diteruskan. ("+errorCode+")";
				if(!exceptionMsg.isEmpty())
					showStatus(exceptionMsg, false);
			}

			@Override
			public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
				try {
					byte[] encpass = Base64.decode(applicationContext.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE)
									.getString("enc_pass", ""),
							Base64.DEFAULT);
					// Decrypts with the cipher returned by the prompt, not the local one, since
					// the key is only released through authentication.
					byte[] decrypted = result.getCryptoObject().getCipher().doFinal(encpass);
					String decryptedPassword = new String(decrypted, StandardCharsets.UTF_8);
					getPasswordField().setText(decryptedPassword);
					execute(null);
					showStatus("Pengesahan biometrik berjaya", true);
				} catch (BadPaddingException | IllegalBlockSizeException ex) {
					// A wrong key or corrupt data clears the stored password and IV, so biometrics
					// are not offered again until they are stored anew.
					getSecurePrefs().edit().remove("enc_pass").remove("enc_iv").apply();
				} catch (Exception e) {
					showStatus("Ralat biometrik. Sila cuba lagi.", false);
					e.printStackTrace();
				}
			}


		});

		BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
				.setTitle("Pengesahan untuk akses kata laluan")
				.setSubtitle("Sila imbas cap jari anda")
				.setNegativeButtonText("Batal")
				.build();
		biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
	}

	/**
	 * ca_cn_array and ca_icon_array are read as parallel arrays: a CN found at index 2 uses the
	 * icon at index 2, and an unmatched CN leaves the icon hidden.
	 */
	private void showCaIcon(String caName){
		TypedArray ca_icon_array = this.getResources().obtainTypedArray(R.array.ca_icon_array);
		int caIcon = -1;
		String ca_cn_array[] = this.getResources().getStringArray(R.array.ca_cn_array);
		int index = 0;
		for(String item: ca_cn_array){
			if(caName.equals(item)){
				caIcon = ca_icon_array.getResourceId(index, -1);
				break;
			}
			index++;
		}
		if(caIcon > 0){
			iconFrame.setVisibility(View.VISIBLE);
			iconView.setVisibility(View.VISIBLE);
			iconView.setImageResource(caIcon);
		}
		// TypedArray must be recycled after use, whether or not a match was found.
		ca_icon_array.recycle();
	}
}
