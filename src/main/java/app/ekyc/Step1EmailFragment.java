/*
 * Turns a click into an OTP request and the reply into the next page. The click disables the
 * button and shows the progress bar. EkycApi.requestOtp sends the trimmed e-mail with the
 * activity's session id. The reply arrives on OkHttp's thread and is posted to the main thread
 * through a Handler. Every outcome first turns loading off, so the button works again for a retry.
 * The two ViewModels are scoped to the activity, not the fragment, so the OTP page that replaces
 * this one gets the same instances with the e-mail and countdown already set.
 */
package app.ekyc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;

import my.bririlia.digitalid.EKYCNativeActivity;
import my.bririlia.signetclient.R;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Step 1 of the eKYC e-mail check: asks the server to send an OTP to the e-mail entered, then
 * keeps the e-mail, starts the 5-minute countdown and moves on to step 2. The server judges the
 * e-mail; its error message is shown with its code.
 */
public class Step1EmailFragment extends Fragment {

    public Step1EmailFragment() {
        super(R.layout.ekyc_native_step1);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The cast assumes the host is EKYCNativeActivity; any other host throws
        // ClassCastException here.
        EKYCNativeActivity activity = (EKYCNativeActivity) requireActivity();
        EmailViewModel verifyViewModel = new ViewModelProvider(activity).get(EmailViewModel.class);
        CountdownViewModel timerViewModel = new ViewModelProvider(activity).get(CountdownViewModel.class);
        // OkHttp calls back off the main thread, but LiveData.setValue, fragment changes and views
        // must be used on it.
        Handler handler = new Handler(Looper.getMainLooper());

        TextInputEditText emailInput = view.findViewById(R.id.ekycStep1Email);
        Button sendButton = view.findViewById(R.id.ekycStep1Btn);
        ProgressBar progressBar = view.findViewById(R.id.step1ProgressBar);

        sendButton.setOnClickListener(v -> {
            // Only surrounding white space is removed; even an empty string is sent.
            String email = emailInput.getText().toString().trim();
            // The disabled button ignores further clicks, so only one request is pending at a
            // time.
            activity.setLoadingState(sendButton, progressBar, true);

            EkycApi.requestOtp(activity.getOnboardingSessionId(), email, new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read here, on the callback thread, because reading it may block
                    // on the network; only the finished string crosses to the main thread.
                    final String responseData = response.body().string();

                    handler.post(() -> {
                        activity.setLoadingState(sendButton, progressBar, false);
                        // On a 2xx reply the body is not looked at.
                        if (response.isSuccessful()) {
                            verifyViewModel.setEmail(email);
                            // startTimer cancels any countdown left from an earlier send before
                            // starting this one.
                            timerViewModel.startTimer(300000L); // the OTP lives 5 minutes
                            // Page 1 replaces this fragment; the return skips the error handling
                            // below.
                            activity.goToPage(1);
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(responseData);
                            // optString gives "" for a missing key, so
                            // {"code":"110","message":"Format e-mel salah."} shows "Format e-mel
                            // salah. (Ralat 110)".
                            activity.showError(json.optString("message") + " (Ralat " + json.optString("code") + ")");
                        } catch (JSONException e) {
                            activity.logError("Ralat Langkah 1: " + responseData, e);
                            activity.showError("Ralat ketika menghantar OTP. Sila cuba lagi.");
                        }
                    });
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    // No reply reached the app, so there is no server message to show: the same
                    // recovery as an unreadable error body.
                    handler.post(() -> {
                        activity.setLoadingState(sendButton, progressBar, false);
                        activity.logError("Ralat Langkah 1: " + e.getMessage(), e);
                        activity.showError("Ralat ketika menghantar OTP. Sila cuba lagi.");
                    });
                }
            });
        });
    }
}
