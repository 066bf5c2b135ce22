package my.bririlia.digitalid;

import android.widget.Button;
import android.widget.ProgressBar;

import app.ekyc.BaseActivity;

public class EKYCNativeActivity extends BaseActivity {
	public String getOnboardingSessionId() {
		throw new UnsupportedOperationException();
	}

	public void goToPage(int page) {
	}

	public void showError(String message) {
	}

	public void logError(String message, Throwable error) {
	}

	public void setLoadingState(Button button, ProgressBar progressBar, boolean loading) {
	}
}
