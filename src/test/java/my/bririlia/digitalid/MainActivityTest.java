/*
 * Launches MainActivity under Robolectric and clicks each of its two buttons. It reads the intent
 * the shadow activity recorded as next started, and checks that one button opens
 * EKYCNativeActivity and the other opens SavePasswordActivity.
 */
package my.bririlia.digitalid;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import my.bririlia.signetclient.R;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void buttonsOpenTheEkycAndPasswordScreens() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// What the launcher shows, printed for the README's start command.
		System.out.println(activity.getTitle() + ": [" + ((Button) activity.findViewById(R.id.ekycButton)).getText()
				+ "] [" + ((Button) activity.findViewById(R.id.savePasswordButton)).getText() + "]");

		activity.findViewById(R.id.ekycButton).performClick();
		// getNextStartedActivity takes the intent off the shadow's queue, so the second lookup
		// below sees only the intent from the second click.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(EKYCNativeActivity.class.getName(), next.getComponent().getClassName());

		activity.findViewById(R.id.savePasswordButton).performClick();
		next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SavePasswordActivity.class.getName(), next.getComponent().getClassName());
	}
}
