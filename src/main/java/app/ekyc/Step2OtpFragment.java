/*
 * Runs the OTP step of the eKYC flow: the user enters a six-character code and submits it for
 * checking, or asks for a new one to be sent to their email. Six single-character boxes are
 * chained by OtpBoxWatcher, so typing moves focus forward and backspace on an empty box moves
 * back. Every edit rechecks whether submit may be enabled. Email and countdown state live in
 * activity-scoped view models that this fragment observes, and it restarts the timer after a
 * successful resend. Network callbacks arrive off the main thread and are posted through a
 * main-looper Handler before they touch views or the host activity.
 */
package app.ekyc;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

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
 * Views are looked up in onCreateView, so the view fields stay null until then, and every helper
 * below assumes that method has run.
 */
public class Step2OtpFragment extends Fragment {

    private TextView
            emailText, changeEmailText,
            resendOtpText, otpTimerText, otpErrorText;

    private Button submitButton;
    private ProgressBar progressBar;

    private TextInputEditText
            otpBox1, otpBox2, otpBox3,
            otpBox4, otpBox5, otpBox6;

    /**
     * Both come from the activity's ViewModelProvider, so anything else in the same activity that
     * asks for these classes gets the same instances.
     */
    private EmailViewModel verifyViewModel;
    private CountdownViewModel timerViewModel;
    private Handler handler;

    /**
     * email mirrors the view model through setEmail, sessionId is re-read from the activity in
     * onResume, and otpCode keeps the last code built by collectOtp.
     */
    private String email, sessionId, otpCode;

    /**
     * One instance per box: it moves focus forward once its box holds one character and moves back
     * on backspace. The first box gets a null previous box and the last a null next box.
     */
    private class OtpBoxWatcher implements TextWatcher, View.OnKeyListener {

        private final TextInputEditText currentBox;
        private final TextInputEditText nextBox;
        private final TextInputEditText previousBox;

        public OtpBoxWatcher(
                TextInputEditText currentBox,
                TextInputEditText nextBox,
                TextInputEditText previousBox
        ) {
            this.currentBox = currentBox;
            this.nextBox = nextBox;
            this.previousBox = previousBox;
            // The caller registers the text half with addTextChangedListener, while the
            // constructor registers the key half itself.
            this.currentBox.setOnKeyListener(this);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Only a box holding exactly one character moves focus on; pasted longer text or a
            // cleared box leaves focus where it is, but the submit check still runs.
            if (s.length() == 1) {
                if (nextBox != null) nextBox.requestFocus();
            }
            updateSubmitButton();
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Backspace on an empty box clears the previous box and moves focus there
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (currentBox.getText().toString().isEmpty() && previousBox != null) {
                    previousBox.setText("");
                    previousBox.requestFocus();
                    // Returning true consumes the delete, so the empty box does not handle it as
                    // well.
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Submit is enabled only when all six boxes hold non-blank text after trimming; a box with
     * just a space counts as empty.
     */
    private void updateSubmitButton() {
        String val1 = otpBox1.getText().toString().trim();
        String val2 = otpBox2.getText().toString().trim();
        String val3 = otpBox3.getText().toString().trim();
        String val4 = otpBox4.getText().toString().trim();
        String val5 = otpBox5.getText().toString().trim();
        String val6 = otpBox6.getText().toString().trim();

        boolean isValid = !val1.isEmpty() && !val2.isEmpty() && !val3.isEmpty() && !val4.isEmpty() && !val5.isEmpty() && !val6.isEmpty();
        submitButton.setEnabled(isValid);
    }

    private void clearOtpFields() {
        // The box watchers also react to these changes. The explicit call at the end leaves the
        // button disabled because every box is now empty.
        otpBox1.setText(null);
        otpBox2.setText(null);
        otpBox3.setText(null);
        otpBox4.setText(null);
        otpBox5.setText(null);
        otpBox6.setText(null);
        updateSubmitButton();
    }

    private String collectOtp() {
        // Joins the trimmed boxes in order from box 1, so boxes holding 1,2,3,4,5,6 give "123456".
        // The code is pushed into the shared view model before it is returned for the request.
        otpCode = otpBox1.getText().toString().trim()
                + otpBox2.getText().toString().trim()
                + otpBox3.getText().toString().trim()
                + otpBox4.getText().toString().trim()
                + otpBox5.getText().toString().trim()
                + otpBox6.getText().toString().trim();

        verifyViewModel.setOtp(otpCode);
        return otpCode;
    }

    private void setEmail(String email) {
        this.email = email;
        emailText.setText(email);
    }

    private void updateTimerText(Long millisUntilFinished) {
        // Whole seconds are taken first and then split. For example, 125000 ms gives 125 s, which
        // is minutes 2 and seconds 5, shown as 02:05. Leftover milliseconds are dropped, so 999 ms
        // shows as 00:00.
        int minutes = (int) (millisUntilFinished / 1000) / 60;
        int seconds = (int) (millisUntilFinished / 1000) % 60;
        String timeFormatted = String.format("%02d:%02d", minutes, seconds);

        otpTimerText.setText("OTP tamat tempoh dalam " + timeFormatted);
        resendOtpText.setText("Hantar semula OTP (" + timeFormatted + ")");
        // Each tick disables resend, and only onTimerFinished turns it back on, so no new code can
        // be requested while the countdown is running.
        resendOtpText.setEnabled(false);
    }

    private void onTimerFinished(Boolean isFinished) {
        // On expiry the typed code is discarded, the expiry message is shown and resend is
        // unlocked. A false value does nothing, so the message is hidden only by a successful
        // resend or by onResume.
        if (isFinished) {
            clearOtpFields();
            otpErrorText.setVisibility(View.VISIBLE);
            resendOtpText.setEnabled(true);
        }
    }

    private void sendResendOtp(Context context) {
        EKYCNativeActivity activity = (EKYCNativeActivity) getActivity();

        EkycApi.requestOtp(activity.getOnboardingSessionId(), email, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the callback thread, before posting, so the blocking network
                // read stays off the main looper.
                final String responseData = response.body().string();

                handler.post(() -> {
                    try {
                        JSONObject json = new JSONObject(responseData);
                        String message = json.optString("message");
                        String status = json.optString("status");
                        String errorCode = json.optString("code");

                        // Any non-successful HTTP status counts as failure even when the JSON
                        // parses. Three server codes get their own messages; any other code keeps
                        // the generic message and logs the raw body.
                        if (!response.isSuccessful()) {
                            String errorMsg = "Ralat ketika menghantar semula OTP. Sila cuba lagi";

                            switch (errorCode) {
                                case "108": errorMsg = "Sesi eKYC tidak dijumpai. (Ralat " + errorCode + ")"; break;
                                case "109": errorMsg = "Alamat e-mel tidak dijumpai. (Ralat " + errorCode + ")"; break;
                                case "110": errorMsg = "Format e-mel salah. (Ralat " + errorCode + ")"; break;
                                default: activity.logError("Ralat Langkah 2 OTP: " + responseData, null); break;
                            }
                            activity.showError(errorMsg);
                        } else {
                            // Success hides the expiry message and restarts the countdown, whose
                            // next remaining-time values disable resend again through
                            // updateTimerText.
                            otpErrorText.setVisibility(View.GONE);
                            timerViewModel.startTimer(300000L); // restart the 5-minute countdown
                        }

                    } catch (JSONException e) {
                        // A body that is not valid JSON shows the parser's own message.
                        activity.showError(e.getMessage());
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures such as no connection or a timeout are logged and shown on
                // the main thread.
                handler.post(() -> {
                    activity.logError("Ralat Langkah 2 OTP: " + e.getMessage(), null);
                    activity.showError("Ralat ketika menghantar OTP. Sila cuba lagi.");
                });
            }
        });
    }

    /**
     * With everything selected on focus, typing into a filled box replaces its character instead
     * of adding a second one.
     */
    private void setSelectAllOnFocus(TextInputEditText otpBox) {
        otpBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ((TextInputEditText) v).selectAll();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        View view = getView();
        if (view != null) {
            view.requestLayout();
        }

        EKYCNativeActivity activity = (EKYCNativeActivity) getActivity();

        if (activity != null) {
            // The session id is re-read on every resume, so submit uses whatever session the
            // activity holds at that moment.
            this.sessionId = activity.getOnboardingSessionId();

            emailText.setText(email);
            // An expired countdown keeps its message: its finished value is not delivered again.
            otpErrorText.setVisibility(Boolean.TRUE.equals(timerViewModel.getFinished().getValue()) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ekyc_native_step2, container, false);

        timerViewModel = new ViewModelProvider(requireActivity()).get(CountdownViewModel.class);
        verifyViewModel = new ViewModelProvider(requireActivity()).get(EmailViewModel.class);

        // These observers are registered before the views are found. That works because LiveData
        // delivers values only once the view lifecycle is started, which is after onCreateView
        // returns. The observers stop when the view is destroyed and get the latest values again
        // when it is recreated.
        verifyViewModel.getEmail().observe(getViewLifecycleOwner(), email -> setEmail(email));
        timerViewModel.getRemainingTime().observe(getViewLifecycleOwner(), remaining -> updateTimerText(remaining));
        timerViewModel.getFinished().observe(getViewLifecycleOwner(), isFinished -> onTimerFinished(isFinished));

        // Every network callback uses this main-looper handler to get back onto the UI thread.
        handler = new Handler(Looper.getMainLooper());
        emailText = view.findViewById(R.id.ekycStep2Email);

        submitButton = view.findViewById(R.id.ekycStep2Btn);
        progressBar = view.findViewById(R.id.step2ProgressBar);

        changeEmailText = view.findViewById(R.id.changeEmail);
        resendOtpText = view.findViewById(R.id.resendOTP);
        otpTimerText = view.findViewById(R.id.otpTimer);
        otpErrorText = view.findViewById(R.id.otpError);

        otpBox1 = view.findViewById(R.id.otp1);
        otpBox2 = view.findViewById(R.id.otp2);
        otpBox3 = view.findViewById(R.id.otp3);
        otpBox4 = view.findViewById(R.id.otp4);
        otpBox5 = view.findViewById(R.id.otp5);
        otpBox6 = view.findViewById(R.id.otp6);

        setSelectAllOnFocus(otpBox1);
        setSelectAllOnFocus(otpBox2);
        setSelectAllOnFocus(otpBox3);
        setSelectAllOnFocus(otpBox4);
        setSelectAllOnFocus(otpBox5);
        setSelectAllOnFocus(otpBox6);

        // Boxes are chained 1 through 6, and the null ends mean focus never wraps from the last
        // box to the first or back.
        otpBox1.addTextChangedListener(new OtpBoxWatcher(otpBox1, otpBox2, null));
        otpBox2.addTextChangedListener(new OtpBoxWatcher(otpBox2, otpBox3, otpBox1));
        otpBox3.addTextChangedListener(new OtpBoxWatcher(otpBox3, otpBox4, otpBox2));
        otpBox4.addTextChangedListener(new OtpBoxWatcher(otpBox4, otpBox5, otpBox3));
        otpBox5.addTextChangedListener(new OtpBoxWatcher(otpBox5, otpBox6, otpBox4));
        otpBox6.addTextChangedListener(new OtpBoxWatcher(otpBox6, null, otpBox5));

        // Captured once here for the click listeners below, so they act on the activity that was
        // current when the view was created.
        EKYCNativeActivity activity = (EKYCNativeActivity) getActivity();

        changeEmailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The boxes are cleared and the email view model is reset before leaving, so
                // returning to this step starts with an empty code.
                clearOtpFields();
                verifyViewModel.reset();

                // Return to the first step
                activity.goToPage(0);
            }
        });

        resendOtpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1) Show confirmation dialog
                new AlertDialog.Builder(v.getContext())
                    .setTitle("OTP")
                    .setMessage("Adakah anda ingin hantar semula OTP?")
                    .setPositiveButton("OK", (dialog, which) -> {
                        // 2) Clear text fields of otp and disable continue button
                        clearOtpFields();

                        // 3) Request a new OTP
                        sendResendOtp(v.getContext());
                    })
                    .setNegativeButton("Batal", (dialog, which) -> dialog.dismiss())
                    .setCancelable(true)
                    .show();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loading is switched on before the request and switched off on every callback
                // path: error response, success, JSON failure and transport failure.
                activity.setLoadingState(submitButton, progressBar, true);

                    // collectOtp runs while the arguments are evaluated, so the shared view model
                    // holds the code before the request is sent.
                    EkycApi.checkOtp(sessionId, collectOtp(), new Callback() {
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            final String responseData = response.body().string();

                            handler.post(() -> {
                                 try {
                                    JSONObject json = new JSONObject(responseData);

                                    String message = json.optString("message");
                                    String status = json.optString("status");
                                    String errorCode = json.optString("code");

                                    // Codes 101 and 103 share the wrong-code message. Unlisted
                                    // codes keep the generic text and log the raw body.
                                    if (!response.isSuccessful()) {
                                        String errorMsg = "Ralat ketika memeriksa OTP. Sila cuba lagi";

                                        switch (errorCode) {
                                            case "101": errorMsg = "Kod OTP salah. (Ralat " + errorCode + ")"; break;
                                            case "106": errorMsg = "Kod OTP tidak dijumpai. (Ralat " + errorCode + ")"; break;
                                            case "108": errorMsg = "Sesi eKYC tidak dijumpai. (Ralat " + errorCode + ")"; break;
                                            case "102": errorMsg = "Kod OTP tamat tempoh. (Ralat " + errorCode + ")"; break;
                                            case "103": errorMsg = "Kod OTP salah. (Ralat " + errorCode + ")"; break;
                                            default: activity.logError("Ralat Langkah 2: " + responseData, null); break;
                                        }

                                        activity.showError(errorMsg);
                                    } else {
                                        // Only a successful response moves to the next page, and
                                        // the loading state is still cleared afterwards.
                                        activity.goToPage(2);
                                    }

                                    activity.setLoadingState(submitButton, progressBar, false);
                                } catch (JSONException e) {
                                    activity.showError(e.getMessage());
                                    activity.setLoadingState(submitButton, progressBar, false);
                                }
                            });
                        }

                        @Override
                        public void onFailure(Call call, IOException e) {
                            handler.post(() -> {
                                activity.logError("Ralat Langkah 2: " + e.getMessage(), null);
                                activity.showError("Ralat ketika memeriksa OTP. Sila cuba lagi.");
                                activity.setLoadingState(submitButton, progressBar, false);
                            });
                        }
                    });
            }
        });

        return view;
    }
}
