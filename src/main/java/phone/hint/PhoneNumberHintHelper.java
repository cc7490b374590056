/*
 * Gets a phone number from the Google Identity phone number hint flow, and falls back to the older
 * Credentials hint picker when that flow fails and fallback is allowed. attach must run first: it
 * stores the activity and, for a ComponentActivity with fallback set, registers two result
 * launchers. requestPhoneNumber stores the callback and, on the UI thread, asks Identity for a
 * hint PendingIntent, which StartIntentCallback launches; a failure goes to handleHintFailure.
 * Results come back either through the registered launchers or, when there are none, through
 * onActivityResult by request code, and each path hands a HintResult to the stored callback if one
 * is set.
 */
package phone.hint;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts.StartIntentSenderForResult;

import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.auth.api.credentials.CredentialsOptions;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.tasks.Task;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import result.HintResult;

import passkey.CredentialProvider;

public final class PhoneNumberHintHelper implements PhoneNumberHintClient {
    public static final Companion COMPANION = new Companion(null);
    /**
     * Launcher for the Identity hint intent. It is set only by attach with a ComponentActivity and
     * fallback true; while it is null, StartIntentCallback starts the intent on the activity with
     * request code 9767355 instead.
     */
    public ActivityResultLauncher<IntentSenderRequest> phoneNumberHintLauncher;
    /**
     * Launcher for the Credentials hint picker, registered together with the one above; while it
     * is null, launchHintPicker starts the picker with request code 9767356 instead.
     */
    public ActivityResultLauncher<IntentSenderRequest> fallbackPhoneNumberHintLauncher;
    public Activity activity;
    /**
     * Callback from the latest requestPhoneNumber; every result path except the non-fallback
     * failure reads it here and skips delivery while it is null.
     */
    public Function1<? super HintResult<String, Exception>, Unit> callback;

    // Accessors used by StartIntentCallback
    public static final Activity getActivity(PhoneNumberHintHelper helper) {
        return helper.activity;
    }

    public static final ActivityResultLauncher getPhoneNumberHintLauncher(PhoneNumberHintHelper helper) {
        return helper.phoneNumberHintLauncher;
    }

    /**
     * Gives StartIntentCallback access to getLauncher, which throws when the chosen launcher was
     * never registered.
     */
    public static final ActivityResultLauncher launcherFor(PhoneNumberHintHelper helper, CredentialProvider provider) {
        return helper.getLauncher(provider);
    }

    public static final void handleGoogleIdentityResult(Activity activity, PhoneNumberHintHelper helper, ActivityResult result) {
        HintResult<String, Exception> hintResult;
        // getPhoneNumberFromIntent throws when the result holds no usable number; catching the
        // exception turns any failure into a HintResult with only the error set.
        try {
            String phoneNumber = Identity.getSignInClient(activity).getPhoneNumberFromIntent(result.getData());
            hintResult = new HintResult<>(phoneNumber, null);
        } catch (Exception e) {
            hintResult = new HintResult<>(null, e);
        }
        Function1<? super HintResult<String, Exception>, Unit> callback = helper.callback;
        if (callback != null) {
            callback.invoke(hintResult);
        }
    }

    public static final void handleFallbackResult(PhoneNumberHintHelper helper, ActivityResult result) {
        // Parsing goes to Logger.parsePhoneNumber, the same routine onActivityResult uses for
        // request code 9767356, so both fallback paths give the same kind of result.
        HintResult<String, Exception> hintResult = Logger.parsePhoneNumber(result);
        Function1<? super HintResult<String, Exception>, Unit> callback = helper.callback;
        if (callback != null) {
            callback.invoke(hintResult);
        }
    }

    /**
     * Runs on the UI thread, posted by requestPhoneNumber. It builds a default hint request and
     * fetches its PendingIntent asynchronously. On success StartIntentCallback launches the
     * intent; on failure handleHintFailure chooses between the fallback picker and an error.
     */
    public static final void requestHintOnUiThread(PhoneNumberHintHelper helper, Function1<? super HintResult<String, Exception>, Unit> callback, boolean fallback) {
        GetPhoneNumberHintIntentRequest request = GetPhoneNumberHintIntentRequest.builder().build();
        Activity activity = helper.activity;
        if (activity == null) {
            // throwUninitializedPropertyAccessException always throws, so a missing activity ends
            // the call here with the property name in the message.
            Intrinsics.throwUninitializedPropertyAccessException("mActivity");
        }
        Task<PendingIntent> task = Identity.getSignInClient(activity).getPhoneNumberHintIntent(request);
        Function1 startIntent = new StartIntentCallback(helper, callback);
        task.addOnSuccessListener(pendingIntent -> forwardResult(startIntent, pendingIntent))
                .addOnFailureListener(e -> handleHintFailure(fallback, helper, callback, e));
    }

    /**
     * Passes the hint task's PendingIntent to the Kotlin function type, which here is the
     * StartIntentCallback.
     */
    public static final void forwardResult(Function1 function, Object value) {
        function.invoke(value);
    }

    // Falls back to the Credentials hint picker when allowed, otherwise reports the failure
    public static final void handleHintFailure(boolean fallback, PhoneNumberHintHelper helper, Function1<? super HintResult<String, Exception>, Unit> callback, Exception e) {
        if (fallback) {
            helper.launchHintPicker();
        } else {
            // Without fallback, the task's exception goes to the callback captured with this
            // request, not to the stored field.
            callback.invoke(new HintResult<>(null, e));
        }
    }

    @Override
    public void requestPhoneNumber(boolean fallback, Function1<? super HintResult<String, Exception>, Unit> callback) {
        // The callback is stored before any async work, because the launcher and onActivityResult
        // paths read the field; a later request replaces it.
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.callback = callback;
        Activity activity = this.activity;
        if (activity == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mActivity");
        }
        // The request is posted to the UI thread, so this method returns before any result and the
        // callback runs later.
        activity.runOnUiThread(() -> requestHintOnUiThread(this, callback, fallback));
    }

    @Override
    public void attach(Activity activity, boolean fallback) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
        // Launchers are registered only for a ComponentActivity with fallback true. AndroidX
        // allows registerForActivityResult only before the activity is started, so attach must run
        // early. Otherwise both launchers stay null, and results reach the callback only if the
        // activity forwards them to onActivityResult.
        if (activity instanceof ComponentActivity && fallback) {
            ComponentActivity resultRegistryOwner = (ComponentActivity) activity;
            this.phoneNumberHintLauncher = resultRegistryOwner.registerForActivityResult(new StartIntentSenderForResult(), result -> {
                handleGoogleIdentityResult(activity, this, result);
            });
            this.fallbackPhoneNumberHintLauncher = resultRegistryOwner.registerForActivityResult(new StartIntentSenderForResult(), result -> {
                handleFallbackResult(this, result);
            });
        }
    }

    /**
     * GoogleIdentity selects the Identity launcher and every other provider value selects the
     * fallback launcher; a missing launcher throws instead of returning null.
     */
    public final ActivityResultLauncher<IntentSenderRequest> getLauncher(CredentialProvider provider) {
        if (provider == CredentialProvider.GoogleIdentity) {
            if (this.phoneNumberHintLauncher == null) {
                Intrinsics.throwUninitializedPropertyAccessException("phoneNumberHintIntentResultLauncher");
            }
            return this.phoneNumberHintLauncher;
        }
        if (this.fallbackPhoneNumberHintLauncher == null) {
            Intrinsics.throwUninitializedPropertyAccessException("fallbackPhoneNumberHintIntentResultLauncher");
        }
        return this.fallbackPhoneNumberHintLauncher;
    }

    /**
     * Builds a Credentials hint request limited to phone number identifiers and launches its
     * picker. It uses the fallback launcher when that is registered, and otherwise request code
     * 9767356, which onActivityResult handles.
     */
    public final void launchHintPicker() {
        HintRequest hintRequest = new HintRequest.Builder()
                .setPhoneNumberIdentifierSupported(true)
                .build();
        CredentialsOptions options = new CredentialsOptions.Builder()
                .forceEnableSaveDialog().build();
        Activity activity = this.activity;
        if (activity == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mActivity");
        }
        CredentialsClient client = Credentials.getClient(activity, options);
        PendingIntent hintPickerIntent = client.getHintPickerIntent(hintRequest);
        try {
            if (this.fallbackPhoneNumberHintLauncher != null) {
                ActivityResultLauncher<IntentSenderRequest> launcher = getLauncher(CredentialProvider.GoogleCredential);
                IntentSenderRequest request = new IntentSenderRequest.Builder(hintPickerIntent.getIntentSender()).build();
                launcher.launch(request);
            } else {
                activity.startIntentSenderForResult(hintPickerIntent.getIntentSender(), 9767356, null, 0, 0, 0);
            }
        } catch (Exception e) {
            Function1<? super HintResult<String, Exception>, Unit> callback = this.callback;
            if (callback != null) {
                callback.invoke(new HintResult<>(null, e));
            }
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        HintResult<String, Exception> hintResult;
        Function1<? super HintResult<String, Exception>, Unit> callback;
        boolean handled;
        switch (requestCode) {
            case 9767355:
                // Any result code but RESULT_OK is reported as a cancellation.
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        String phoneNumber = data.getStringExtra("phone_number_hint_result");
                        // A RESULT_OK with no data, or with data but without the extra, is
                        // reported as an error rather than as an empty number.
                        hintResult = phoneNumber != null ? new HintResult<>(phoneNumber, null) : new HintResult<>(null, new Exception("No phone number data found in intent"));
                    } else {
                        hintResult = new HintResult<>(null, new Exception("No phone number data found in intent"));
                    }
                } else {
                    hintResult = new HintResult<>(null, new Exception("User cancelled the hint selection"));
                }
                callback = this.callback;
                if (callback != null) {
                    callback.invoke(hintResult);
                }
                handled = true;
                break;
            case 9767356:
                callback = this.callback;
                if (callback != null) {
                    // The raw result code and data are wrapped in an ActivityResult so the
                    // launcher path's parser can be reused.
                    callback.invoke(Logger.parsePhoneNumber(new ActivityResult(resultCode, data)));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
