package app.ekyc;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * The e-mail being checked and the OTP last submitted for it, shared by the eKYC steps.
 */
public class EmailViewModel extends ViewModel {
    private final MutableLiveData<String> email = new MutableLiveData<>();
    private String otp;

    public LiveData<String> getEmail() {
        return email;
    }

    /** Step 1 sets the e-mail once the server has sent it an OTP. */
    public void setEmail(String email) {
        this.email.setValue(email);
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    /** Forgets the e-mail and the OTP, for a fresh step 1. */
    public void reset() {
        email.setValue(null);
        otp = null;
    }
}
