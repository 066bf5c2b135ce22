package app.ekyc;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class EmailViewModel extends ViewModel {
    private final MutableLiveData<String> email = new MutableLiveData<>();

    public LiveData<String> getEmail() {
        return email;
    }

    public void setOtp(String otp) {
    }

    public void reset() {
    }
}
