/*
 * Launches the PendingIntent produced by the Identity phone number hint task. When the helper
 * holds the Identity launcher, the intent is sent through it so the result returns to that
 * launcher's handler. Otherwise the activity starts the intent with request code 9767355, which
 * the helper's onActivityResult handles. invoke is the entry point from the task's success
 * listener and casts its argument to PendingIntent.
 */
package phone.hint;

import android.app.Activity;
import android.app.PendingIntent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import result.HintResult;

import passkey.CredentialProvider;

public final class StartIntentCallback extends Lambda implements Function1 {
    public final PhoneNumberHintHelper helper;
    public final Function1<? super HintResult<String, Exception>, Unit> callback;

    public StartIntentCallback(PhoneNumberHintHelper helper, Function1<? super HintResult<String, Exception>, Unit> callback) {
        super(1);
        this.helper = helper;
        this.callback = callback;
    }

    public final void startIntentSender(PendingIntent result) {
        Intrinsics.checkNotNullParameter(result, "result");
        try {
            if (PhoneNumberHintHelper.getPhoneNumberHintLauncher(this.helper) != null) {
                ActivityResultLauncher<IntentSenderRequest> launcher = PhoneNumberHintHelper.launcherFor(this.helper, CredentialProvider.GoogleIdentity);
                IntentSenderRequest request = new IntentSenderRequest.Builder(result.getIntentSender()).build();
                launcher.launch(request);
            } else {
                Activity activity = PhoneNumberHintHelper.getActivity(this.helper);
                if (activity == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mActivity");
                }
                activity.startIntentSenderForResult(result.getIntentSender(), 9767355, null, 0, 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.callback.invoke(new HintResult<>(null, e));
        }
    }

    @Override
    public Object invoke(Object p1) {
        startIntentSender((PendingIntent) p1);
        return Unit.INSTANCE;
    }
}
