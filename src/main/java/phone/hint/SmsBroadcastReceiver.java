/*
 * Turns each SMS Retriever broadcast into an SmsResult for the listener given at construction. A
 * success carries the first standalone code of 4 to 8 digits. A message with no code, or a
 * timeout, is a failure with status 0. createIntentFilter supplies the filter to register the
 * receiver with.
 */
package phone.hint;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the SMS Retriever broadcast and hands the OTP in the message, or the failure, to the
 * listener.
 */
public class SmsBroadcastReceiver extends BroadcastReceiver {
    // The first run of 4 to 8 digits that stands alone.
    private static final Pattern OTP_PATTERN = Pattern.compile("\\b\\d{4,8}\\b");

    /**
     * Set once in the constructor and called for every SUCCESS or TIMEOUT broadcast.
     */
    public final SmsResultListener listener;

    public SmsBroadcastReceiver(SmsResultListener listener) {
        this.listener = listener;
    }

    public static IntentFilter createIntentFilter() {
        return new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Status status = intent.getParcelableExtra(SmsRetriever.EXTRA_STATUS);
        // Status codes other than SUCCESS and TIMEOUT produce no result.
        switch (status.getStatusCode()) {
            case CommonStatusCodes.SUCCESS:
                String message = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                // find takes the first match: "Your code is 482913" yields 482913. A run of nine
                // digits has no word boundary after eight of them, so it yields nothing.
                Matcher matcher = OTP_PATTERN.matcher(message);
                if (matcher.find()) {
                    listener.onResult(new SmsResult(true, matcher.group(), null));
                } else {
                    // setStatusCode is chained, and its return value is what the listener gets.
                    listener.onResult(new SmsResult(false, null, "No OTP found in the message").setStatusCode(0));
                }
                break;
            case CommonStatusCodes.TIMEOUT:
                listener.onResult(new SmsResult(false, null, "SMS retrieval timed out").setStatusCode(0));
                break;
        }
    }
}
