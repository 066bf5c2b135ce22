/*
 * Stand-in for the device's fingerprint prompt (test class path only). It replaces Robolectric's
 * ShadowBiometricPrompt, the shadow of the framework BiometricPrompt that androidx BiometricPrompt
 * drives, which hands the app a result without its CryptoObject: this one keeps the CryptoObject
 * given to authenticate and returns it on success, so the app's own cipher encrypts or decrypts.
 * Use with @Config(shadows = ShadowCryptoBiometricPrompt.class); the test answers the open prompt
 * with succeed() or error(code).
 */
package my.bririlia.device;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;

@Implements(BiometricPrompt.class)
public class ShadowCryptoBiometricPrompt extends ShadowBiometricPrompt {

	private static BiometricPrompt.CryptoObject crypto;
	private static Executor executor;
	private static BiometricPrompt.AuthenticationCallback callback;

	@Implementation
	@Override
	protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
		ShadowCryptoBiometricPrompt.crypto = crypto;
		ShadowCryptoBiometricPrompt.executor = executor;
		ShadowCryptoBiometricPrompt.callback = callback;
	}

	/** The finger matches: the open prompt succeeds with its CryptoObject. */
	public static void succeed() {
		BiometricPrompt.AuthenticationCallback answer = take();
		BiometricPrompt.AuthenticationResult result = new BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
		executor.execute(() -> answer.onAuthenticationSucceeded(result));
	}

	/** The open prompt ends with an error, e.g. BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT. */
	public static void error(int code) {
		BiometricPrompt.AuthenticationCallback answer = take();
		executor.execute(() -> answer.onAuthenticationError(code, "error " + code));
	}

	private static BiometricPrompt.AuthenticationCallback take() {
		if (callback == null) {
			throw new IllegalStateException("no prompt is open");
		}
		BiometricPrompt.AuthenticationCallback open = callback;
		callback = null;
		return open;
	}
}
