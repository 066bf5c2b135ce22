package my.bririlia.digitalid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.ekyc.BaseActivity;

import my.bririlia.signetclient.R;

/**
 * The launcher: opens the eKYC e-mail check and the password screen. Storing a certificate and
 * signing are started by other apps.
 */
public class MainActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_v2);
	}

	public void openEkyc(View view) {
		startActivity(new Intent(this, EKYCNativeActivity.class));
	}

	public void openSavePassword(View view) {
		startActivity(new Intent(this, SavePasswordActivity.class));
	}
}
