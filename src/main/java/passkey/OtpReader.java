/*
 * Contract for passcode readers: start a zero-tap or one-tap read with a callback that receives an
 * SmsResult, pass matching intents to handleIntent, and report availability for a context.
 */
package passkey;

import android.content.Context;
import android.content.Intent;

import phone.hint.SmsResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface OtpReader {
    boolean canHandleIntent(Intent intent);

    boolean startZeroTapRead(Function1<? super SmsResult, Unit> callback);

    void startOneTapRead(Function1<? super SmsResult, Unit> callback);

    void handleIntent(Intent intent);

    boolean isAvailable(Context context);
}
