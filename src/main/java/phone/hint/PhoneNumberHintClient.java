/*
 * Contract for getting a phone number hint: attach an activity first, then request a number with a
 * callback, and feed activity results through onActivityResult.
 */
package phone.hint;

import android.app.Activity;
import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import result.HintResult;

public interface PhoneNumberHintClient {

    void requestPhoneNumber(boolean fallback, Function1<? super HintResult<String, Exception>, Unit> callback);

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void attach(Activity activity, boolean fallback);
}
