/*
 * Drives the real activity and fragments against a local stub server and checks what the user
 * would see. Before each test a stub is started and EkycApi is pointed at the port it reports
 * through the "ekyc.server" property. Each test then reaches the OTP page by sending an e-mail,
 * gets the code the stub holds for the activity's session id, and types into the six boxes. Server
 * replies come back on OkHttp's thread, so waitFor polls with sleeps while idling the main looper.
 * The countdown is moved only by advancing the Robolectric main-looper clock with idleFor.
 */
package app.ekyc;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import my.bririlia.digitalid.EKYCNativeActivity;
import my.bririlia.signetclient.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EkycEmailCheckTest {
    /**
     * Box i receives the i-th digit in type(), so the order here is the order the digits are
     * typed.
     */
    private static final int[] BOXES = {R.id.otp1, R.id.otp2, R.id.otp3, R.id.otp4, R.id.otp5, R.id.otp6};
    private EkycServerStub server;
    private EKYCNativeActivity activity;

    @Before
    public void start() throws Exception {
        server = new EkycServerStub(0);
        // EkycApi reads this property at each request, so every call in this test reaches this
        // test's stub.
        System.setProperty("ekyc.server", "http://127.0.0.1:" + server.port());
        activity = Robolectric.setupActivity(EKYCNativeActivity.class);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void otpSentToTheEmailVerifiesIt() {
        sendEmail("ali@contoh.my");
        String otp = server.lastOtp(activity.getOnboardingSessionId());
        type(otp.substring(0, 5));
        assertTrue(view(R.id.otp6).isFocused());
        assertFalse(view(R.id.ekycStep2Btn).isEnabled());
        view(R.id.otp6).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertTrue(view(R.id.otp5).isFocused());
        assertEquals("", text(R.id.otp5));
        // Retyping all six digits overwrites every box, so the whole correct code is submitted.
        type(otp);
        view(R.id.ekycStep2Btn).performClick();
        // ekycStep3Text exists only on page 2, so finding it proves the server accepted the code.
        waitFor(() -> view(R.id.ekycStep3Text) != null);
    }

    @Test
    public void wrongCodeShowsItsMessageAndKeepsTheOtpPage() {
        sendEmail("ali@contoh.my");
        int otp = Integer.parseInt(server.lastOtp(activity.getOnboardingSessionId()));
        // Adding one modulo a million always gives a different six-digit code: 999999 becomes 0,
        // formatted as "000000".
        type(String.format("%06d", (otp + 1) % 1000000));
        view(R.id.ekycStep2Btn).performClick();
        waitFor(() -> view(R.id.ekycStep2Btn).isEnabled());
        assertEquals("Kod OTP salah. (Ralat 101)", ShadowToast.getTextOfLatestToast());
        assertTrue(page() instanceof Step2OtpFragment);
    }

    @Test
    public void expiryClearsTheBoxesAndResendRestartsTheCountdown() {
        sendEmail("ali@contoh.my");
        type("123");
        // The countdown ticks only as the looper clock moves: 299 of the 300 seconds leaves one
        // second, shown as 00:01.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(299));
        assertEquals("OTP tamat tempoh dalam 00:01", text(R.id.otpTimer));
        assertFalse(view(R.id.resendOTP).isEnabled());
        // Two more seconds pass the 300-second mark, so the timer's finish runs.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", text(R.id.otp1));
        assertEquals(View.VISIBLE, view(R.id.otpError).getVisibility());
        assertTrue(view(R.id.resendOTP).isEnabled());

        type("12");
        view(R.id.resendOTP).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("", text(R.id.otp1));
        // The resend is a real HTTP request, so its reply has to be waited for.
        waitFor(() -> view(R.id.otpError).getVisibility() == View.GONE);
        // The pattern accepts both 05:00 and 04:59, so the check holds whether or not the first
        // tick has already been shown.
        assertTrue(text(R.id.otpTimer).matches("OTP tamat tempoh dalam 0(5:00|4:59)"));
        assertFalse(view(R.id.resendOTP).isEnabled());
    }

    @Test
    public void changeEmailGoesBackToStepOneWhichShowsTheServersError() {
        sendEmail("ali@contoh.my");
        view(R.id.changeEmail).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(page() instanceof Step1EmailFragment);
        assertNull(new ViewModelProvider(activity).get(EmailViewModel.class).getEmail().getValue());

        ((TextView) view(R.id.ekycStep1Email)).setText("ali@contoh");
        // The stub answers this address with error 110, and the fragment shows its message and
        // code.
        view(R.id.ekycStep1Btn).performClick();
        // The button comes back on only once the reply has been handled.
        waitFor(() -> view(R.id.ekycStep1Btn).isEnabled());
        assertEquals("Format e-mel salah. (Ralat 110)", ShadowToast.getTextOfLatestToast());
        assertTrue(page() instanceof Step1EmailFragment);
    }

    private void sendEmail(String email) {
        ((TextView) view(R.id.ekycStep1Email)).setText(email);
        view(R.id.ekycStep1Btn).performClick();
        waitFor(() -> page() instanceof Step2OtpFragment);
        // This confirms that step 2 shows the e-mail kept by step 1.
        assertEquals(email, text(R.id.ekycStep2Email));
    }

    private void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            ((TextView) view(BOXES[i])).setText(digits.substring(i, i + 1));
        }
    }

    /** Runs the main looper until the reply OkHttp's thread posts has done its work. */
    private void waitFor(BooleanSupplier done) {
        // At most 200 rounds of 25 ms, about 5 seconds. Each sleep lets OkHttp's thread progress,
        // and each idle runs whatever it posted to the main thread.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(getMainLooper()).idle();
        }
        // The condition is checked once more, so a test that timed out fails here.
        assertTrue(done.getAsBoolean());
    }

    private Fragment page() {
        // The current page is whichever fragment the activity last placed in the ekycPage frame.
        return activity.getSupportFragmentManager().findFragmentById(R.id.ekycPage);
    }

    private View view(int id) {
        // Views are looked up across the whole activity, so this gives null for a view on a page
        // that is not shown.
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
