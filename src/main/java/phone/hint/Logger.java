/*
 * Logs under one tag and turns the Credentials hint picker's activity result into a HintResult
 * that holds either the phone number or an exception.
 */
package phone.hint;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import com.google.android.gms.auth.api.credentials.Credential;

import result.HintResult;

public final class Logger {
    private static final String TAG = "PhoneHint";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(Exception e) {
        // The exception's message is the log text, and its stack trace is logged with it.
        Log.e(TAG, e.getMessage(), e);
    }

    /**
     * Reads the Credentials hint picker's answer: the id of the chosen credential is the phone
     * number.
     */
    public static HintResult<String, Exception> parsePhoneNumber(ActivityResult result) {
        // Any result code but RESULT_OK, cancel included, is reported as a cancelled picker before
        // the data is looked at.
        if (result.getResultCode() != Activity.RESULT_OK) {
            return new HintResult<>(null, new Exception("Hint picker cancelled"));
        }
        Intent data = result.getData();
        if (data == null) {
            return new HintResult<>(null, new Exception("No data in hint picker result"));
        }
        // A missing extra gives null, not an exception, so each absent piece becomes its own error
        // result.
        Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
        if (credential == null) {
            return new HintResult<>(null, new Exception("No credential in hint picker result"));
        }
        return new HintResult<>(credential.getId(), null);
    }
}
