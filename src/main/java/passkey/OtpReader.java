package passkey;

import android.content.Context;
import android.content.Intent;

import phone.hint.OtpResult;

import de.p_2;

/**
 * Results reach the callback given to the most recent start call.
 */
public interface OtpReader {
    boolean canHandleIntent(Intent intent);

    boolean startZeroTapRead(qe.l_2<? super OtpResult, p_2> callback);

    void startOneTapRead(qe.l_2<? super OtpResult, p_2> callback);

    void handleIntent(Intent intent);

    boolean isAvailable(Context context);
}
