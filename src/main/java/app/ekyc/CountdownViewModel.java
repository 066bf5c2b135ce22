package app.ekyc;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class CountdownViewModel extends ViewModel {
    private final MutableLiveData<Long> remainingTime = new MutableLiveData<>();
    private final MutableLiveData<Boolean> finished = new MutableLiveData<>();

    public LiveData<Long> getRemainingTime() {
        return remainingTime;
    }

    public LiveData<Boolean> getFinished() {
        return finished;
    }

    public void startTimer(long millis) {
    }
}
