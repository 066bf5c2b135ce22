package app.ekyc;

import android.os.CountDownTimer;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * The OTP's countdown: the remaining milliseconds, once a second, and whether it has run out.
 * Runs on the main thread.
 */
public class CountdownViewModel extends ViewModel {
    private final MutableLiveData<Long> remainingTime = new MutableLiveData<>();
    private final MutableLiveData<Boolean> finished = new MutableLiveData<>();
    private CountDownTimer timer;

    public LiveData<Long> getRemainingTime() {
        return remainingTime;
    }

    public LiveData<Boolean> getFinished() {
        return finished;
    }

    /** Starts counting down from millis, cancelling a countdown still running. */
    public void startTimer(long millis) {
        if (timer != null) {
            timer.cancel();
        }
        finished.setValue(false);
        timer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                remainingTime.setValue(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // 00:00 is shown first: each tick disables resend, the finish enables it.
                remainingTime.setValue(0L);
                finished.setValue(true);
            }
        }.start();
    }

    @Override
    protected void onCleared() {
        if (timer != null) {
            timer.cancel();
        }
    }
}
