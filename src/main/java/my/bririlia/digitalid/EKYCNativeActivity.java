package my.bririlia.digitalid;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.ekyc.BaseActivity;
import app.ekyc.Step1EmailFragment;
import app.ekyc.Step2OtpFragment;

import java.util.UUID;

import my.bririlia.signetclient.R;

/**
 * The eKYC e-mail check. Its pages share the ekycPage frame: 0 the e-mail entry, 1 the OTP
 * (Step2OtpFragment), 2 the e-mail verified. Every opening is a new onboarding session that
 * starts at page 0.
 */
public class EKYCNativeActivity extends BaseActivity {

	private String onboardingSessionId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ekyc_native);

		// Generate session id
		onboardingSessionId = UUID.randomUUID().toString();
		goToPage(0);
	}

	public String getOnboardingSessionId() {
		return onboardingSessionId;
	}

	public void goToPage(int page) {
		Fragment fragment;
		switch (page) {
			case 0: fragment = new Step1EmailFragment(); break;
			case 1: fragment = new Step2OtpFragment(); break;
			default: fragment = new Fragment(R.layout.ekyc_native_step3); break;
		}
		// Pages change on server replies, which may come while the screen is stopped; a new
		// opening starts at page 0 anyway, so no saved state is lost.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.ekycPage, fragment)
				.commitAllowingStateLoss();
	}

	public void showError(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	public void logError(String message, Throwable error) {
		Log.e("EKYCNativeActivity", message, error);
	}

	/** While loading the button is off and the progress bar shows. */
	public void setLoadingState(Button button, ProgressBar progressBar, boolean loading) {
		button.setEnabled(!loading);
		progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
	}
}
