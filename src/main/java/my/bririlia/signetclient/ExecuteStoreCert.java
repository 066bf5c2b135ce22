/*
 * Handles an intent with the action "signetclient.intent.action.EXECUTE_STORECERT" and returns a
 * result to the caller. onCreate verifies the caller's app certificate and a CMS-signed request,
 * then checks the request fields against stored preferences and package info. It either uses a
 * stored encrypted password right away or shows a password dialog. execute then matches and stores
 * the user certificate, stores a proxy certificate and returns a signed token. Light and rotation
 * readings, gathered between onResume and onPause, feed the nonce, and every failed step ends the
 * activity with RESULT_CANCELED and a numeric code in the "data" extra.
 */
package my.bririlia.signetclient;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.material.textfield.TextInputLayout;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import app.ekyc.BaseActivity;

import my.bririlia.signet.SignetClient;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class ExecuteStoreCert extends BaseActivity implements SensorEventListener {

    static {
        // Runs once, when the class is loaded, so that cryptographic lookups made later can find
        // this provider's algorithms.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Certificate body from the "usercert" extra; it is wrapped into pemCert and, after a match,
     * saved as "clientCert".
     */
    private String userCert = "";
    private String pemCert = "";
    private EditText passwordField;
    private Button submitButton;
    private TextInputLayout passwordLayout;
    private ImageView iconView;
    private SharedPreferences prefs;
    private boolean passwordVisible = false;
    /**
     * These request and package values are filled in onCreate and read by execute to build the
     * message that gets signed.
     */
    private String signerId = "";
    private String caName = "";
    private String requestNonce = "";
    private String signerCertificate = "";
    private String packageHash = "";
    /**
     * The latest sensor values, written by onSensorChanged and read by generateNonce; they stay 0
     * until the first event arrives.
     */
    private float lightLevel;
    private float rotationX;
    private float rotationY;
    private float rotationZ;
    private SensorManager sensorManager;
    private Sensor lightSensor;
    private Sensor rotationSensor;

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        if (sensor.getType() == Sensor.TYPE_LIGHT) {
            lightLevel = event.values[0];
        } else if (sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            rotationX = event.values[0];
            rotationY = event.values[1];
            rotationZ = event.values[2];
        } else {
            finishWithCode(Integer.toString(418));
        }
    }

    // Hashes the latest sensor readings together with the current time.
    private String generateNonce() {
        // The float values and the millisecond time are joined as text and hashed with SHA-256.
        // The 32-byte digest becomes 44 Base64 characters, since NO_WRAP keeps the "=" padding. If
        // SHA-256 is not available, the bare timestamp is returned.
        String timestamp = Long.toString(System.currentTimeMillis());

        StringBuilder combinedValues = new StringBuilder();
        combinedValues.append(lightLevel)
                .append(rotationX)
                .append(rotationY)
                .append(rotationZ)
                .append(timestamp);

        String combinedString = combinedValues.toString();

        String nonce;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(combinedString.getBytes());
            nonce = Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            nonce = timestamp;
        }

        return nonce;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Private store for "password", "name", "ic", "clientCert" and "proxyCert", all of which
        // are read or written below.
        prefs = getSharedPreferences("SignetClient_Pref", MODE_PRIVATE);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        SignetClient.writePackagePath(this, this);
        this.getFilesDir();

        Intent inIntent = getIntent();
        String action = inIntent.getAction();

        // The action is checked before anything is read from the intent, so other actions are
        // rejected with 402.
        if(!"signetclient.intent.action.EXECUTE_STORECERT".equals(action)) {
            finishWithCode(Integer.toString(402));
            return;
        }

        int status = SignetClient.getStatus();
        if (status != 1) {
            finishWithCode(Integer.toString(424));
            return;
        }

        // getCallingPackage is null when the activity was not started for a result; this value
        // feeds the app-certificate and package checks.
        String pkgName = getCallingPackage();

        String data = inIntent.getStringExtra("data");
        userCert = inIntent.getStringExtra("usercert");
        String appCert = inIntent.getStringExtra("appcert");

        CertVerifier verifier = new CertVerifier(this);

        boolean isTrusted = verifier.verify(appCert, pkgName, "app_trustedca.pem");

        // When verify returns false, only this app's own package may go on; any other caller gets
        // 403.
        if(!isTrusted) {
            if(!"my.bririlia.signetclient".equals(pkgName)) {
                finishWithCode(Integer.toString(403));
                return;
            }
        }

        // Whitespace is removed from the "data" extra before it is decoded as URL-safe Base64
        // without padding. The CMS is then verified against the bundled CA file.
        CMS_Output cms =  SignetClient.verifyCMS(this, Base64.decode(data.replaceAll("\\s+", ""), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), CertUtils.readAsset(this, "signetclient_trustedca.pem"));

        // Empty signed content means verification failed, and the status from verifyCMS is passed
        // back as the result code.
        if (cms.signedData == null || cms.signedData.length == 0) {
            finishWithCode(Integer.toString(cms.status));
            return;
        }

        String cmsData = new String(cms.signedData);
        signerCertificate = CertUtils.normalizeCert(new String(cms.signerCert));

        // split drops trailing empty strings, so "a.b.c.d." gives 4 parts and fails with 401. Only
        // exactly five parts go on: signer id, nonce, package hash, name and encoded package.
        String[] datas = cmsData.split("\\.");

        if (datas.length != 5) {
            finishWithCode(Integer.toString(401));
            return;
        }

        this.signerId = datas[0];
        this.requestNonce = datas[1];
        String hashedPkg = datas[2];
        String name = datas[3];
        String encodedPkg = datas[4];

        this.caName = PackageInfoHelper.getCaName(this, pkgName);
        this.packageHash = PackageInfoHelper.getPackageHash(this, pkgName);

        String storedName = prefs.getString("name","");

        // The name must equal the stored "name" exactly. The last field must be the caller's
        // package in URL-safe, unpadded Base64, so a package "ab" must appear as "YWI".
        if(!name.equals(storedName)
                || !encodedPkg.equals(Base64.encodeToString((pkgName).getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING))) {
            finishWithCode(Integer.toString(428));
            return;
        }

        // Both hashes are trimmed before they are compared, so surrounding whitespace does not
        // cause a 406.
        if(!hashedPkg.trim().equals(packageHash.trim())) {
            finishWithCode(Integer.toString(406));
            return;
        }

        this.pemCert = "-----BEGIN CERTIFICATE-----\n" + CertUtils.splitIntoLines(userCert, 64) + "-----END CERTIFICATE-----";

        // With a stored password, no dialog is shown and execute runs at once; the null view makes
        // it skip hiding the keyboard.
        if (prefs.contains("password")) {
            setContentView(R.layout.activity_main_v2);
            execute(null);
        }
        else {
            // The submit button stays disabled until the text watcher sees a non-empty password.
            setContentView(R.layout.password_dialog_v2);
            String issuerCn = CertUtils.getIssuerCn(userCert);

            iconView = findViewById(R.id.imageview_icon);
            showCaIcon(issuerCn);
            this.submitButton = findViewById(R.id.submitBtn);
            this.submitButton.setEnabled(false);

            this.passwordField = findViewById(R.id.passwordTxt);
            this.passwordLayout = findViewById(R.id.passwordInputLayout1);
            this.passwordLayout.setEndIconOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    togglePasswordVisibility(view);
                }
            });


            this.passwordField.addTextChangedListener(new TextWatcher(){
                @Override
                public void afterTextChanged(Editable arg0) {
                    updateSubmitState();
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
        }
    }

    /**
     * Switches between masked and plain text and swaps the end icon to match. Resetting the
     * selection keeps the cursor at the end of the text.
     */
    private void togglePasswordVisibility(View view) {
        if (passwordVisible) {
            passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passwordLayout.setEndIconDrawable(R.drawable.eye_slash);
        } else {
            passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            passwordLayout.setEndIconDrawable(R.drawable.eye);
        }
        passwordVisible = !passwordVisible;
        passwordField.setSelection(passwordField.getText().length());
    }

    @Override
    public void onBackPressed() {
        // back navigation is ignored
    }

    private void finishWithCode(String code) {
        // Each failure path returns RESULT_CANCELED, with the code as a decimal string in "data".
        final Intent results = new Intent();
        setResult(RESULT_CANCELED, results);
        results.putExtra("data", code);
        finish();
    }

    /**
     * ca_cn_array and ca_icon_array are paired by index. A missing match, or an icon entry with no
     * resource (-1), leaves the icon unchanged, because only ids above 0 are shown.
     */
    private void showCaIcon(String caIssuer) {
        TypedArray icons = this.getResources().obtainTypedArray(R.array.ca_icon_array);
        String[] caNameArray = this.getResources().getStringArray(R.array.ca_cn_array);

        int imageId = -1;
        int i = 0;

        for (String caName: caNameArray) {
            if (caIssuer.equals(caName)) {
                imageId = icons.getResourceId(i, -1);
                break;
            }
            ++i;
        }

        if (imageId > 0) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(imageId);
        }

        // The TypedArray is recycled after use, as Android requires.
        icons.recycle();
    }

    /**
     * proxyCert is written only when generation returns non-null; otherwise any earlier value
     * stays in place.
     */
    protected void storeProxyCertificate(String serverCert, String password, String nonce, String deviceId) {
        String proxyCert = SignetClient.generateProxyCertificate(this, nonce, serverCert, password, deviceId);
        if (proxyCert != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("proxyCert", CertUtils.normalizeCert(proxyCert.trim()));
            editor.apply();
        }
    }

    public void cancel(View view) {
        finishWithCode(Integer.toString(419));
    }

    /**
     * A null view means execute was called from onCreate with a stored password rather than from a
     * button click.
     */
    public void execute(View view) {
        String password;
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        if(prefs.contains("password")) {
            try {
                // If decryption throws, an empty password is used and passed on to
                // matchCertificate.
                password = CryptoHelper.decryptPassword(prefs.getString("password", ""));
            } catch (Exception e) {
                password = "";
            }
        } else {
            password = passwordField.getText().toString();
        }

        String nameHashed = prefs.getString("name", "");
        String icHashed = prefs.getString("ic", "");

        String deviceId = CryptoHelper.getKeyStoreAlias(this);

        // "name" and "ic" are stored as URL-safe Base64 and are decoded before matching. The name
        // check in onCreate compares the stored value without decoding it.
        String hashedName = new String(Base64.decode(nameHashed, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        String hashedIC = new String(Base64.decode(icHashed, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));

        int status = SignetClient.matchCertificate(this, this.pemCert, hashedName, hashedIC, password, deviceId, false);

        if(status == 1) { //Certificate match
            // clientCert must be saved before signData runs, because signData reads the
            // certificate back from the preferences.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("clientCert", userCert.trim());
            editor.apply();

            String nonce = generateNonce();
            storeProxyCertificate(this.pemCert, password, nonce, deviceId);

            // The message has five dot-joined fields: signer id, package hash, request nonce, the
            // Base64 signer certificate and Base64 "1000". Note that the nonce and hash are in a
            // different order than in the request.
            StringBuilder builder = new StringBuilder();
            builder.append(this.signerId);
            builder.append(".");
            builder.append(this.packageHash);
            builder.append(".");
            builder.append(this.requestNonce);
            builder.append(".");

            builder.append(Base64.encodeToString(this.signerCertificate.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
            builder.append(".");
            builder.append(Base64.encodeToString("1000".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));

            byte[] signature = this.signData(builder.toString(), password);

            // An exception while building the token or the response ends the request with 427
            // instead of a result.
            try {
                String pem = CertUtils.buildClientToken(signature, this.caName, this.requestNonce);

                String certResponse = CryptoHelper.buildResponse(this, "1", "3", requestNonce, pem);

                final Intent results = new Intent();
                setResult(RESULT_OK, results);
                results.putExtra("data", certResponse);
                finish();
            } catch(Exception e) {
                finishWithCode(Integer.toString(427));
            }
        }
        else {
            // Any matchCertificate status other than 1 ends the request with 422.
            finishWithCode(Integer.toString(422));
        }
    }

    protected byte[] signData(String message, String password) {
        // Rebuilds the PEM from the stored "clientCert" rather than from pemCert. After execute
        // saves it, both hold the same trimmed body.
        String clientCert = prefs.getString("clientCert", "");

        String cert = CertUtils.splitIntoLines(clientCert, 64);
        String pemDoc = "-----BEGIN CERTIFICATE-----\n" + cert + "-----END CERTIFICATE-----";

        String deviceId = CryptoHelper.getKeyStoreAlias(getApplicationContext());
        byte[] signedData = SignetClient.signCMS(this, message.getBytes(), password,  pemDoc, null, deviceId, false);

        return signedData;
    }

    public void updateSubmitState() {
        String password = this.passwordField.getText().toString();
        // Runs after every text change, enabling the button only for a non-empty password.
        this.submitButton.setEnabled(!"".equals(password));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops all sensor updates for this listener while the activity is paused. onResume
        // registers both sensors again at normal delay.
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
}
