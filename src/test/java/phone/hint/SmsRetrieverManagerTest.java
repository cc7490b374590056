package phone.hint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import example.MainLooper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmsRetrieverManagerTest {
    private Application application;
    private SmsRetrieverManager manager;
    private final List<SmsResult> results = new ArrayList<>();

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(SmsRetriever.SEND_PERMISSION);
        // A session of an earlier test may still hear of its failed start: it keeps its own manager.
        SmsRetrieverManager.instance = null;
        manager = SmsRetrieverManager.getInstance();
    }

    @Test
    public void otpFromTheSmsReachesTheListener() throws Exception {
        manager.start(receivingSms(sms(CommonStatusCodes.SUCCESS, "<#> Your code is 482913\nFA+9qCX9VSu")), results::add);
        MainLooper.idleUntil(() -> !results.isEmpty());

        assertTrue(results.get(0).isSuccess);
        assertEquals("482913", results.get(0).otp);
        assertNull(manager.receiver);
        assertNull(manager.listener);
    }

    @Test
    public void timeoutAndMessageWithoutCodeFail() throws Exception {
        manager.start(receivingSms(sms(CommonStatusCodes.TIMEOUT, null)), results::add);
        MainLooper.idleUntil(() -> !results.isEmpty());
        // The failed start of the first session may still tear down its manager: the second has its own.
        new SmsRetrieverManager().start(receivingSms(sms(CommonStatusCodes.SUCCESS, "<#> Your code is on its way\nFA+9qCX9VSu")), results::add);
        MainLooper.idleUntil(() -> results.size() > 1);

        for (SmsResult result : results) {
            assertFalse(result.isSuccess);
            assertEquals(0, result.statusCode);
        }
        assertEquals(2, results.size());
    }

    @Test
    public void failedStartReachesTheListener() throws Exception {
        // Without Google Play services, startSmsRetriever() fails with an exception that has a message.
        manager.start(application, results::add);
        MainLooper.idleUntil(() -> !results.isEmpty());

        assertEquals(1, results.size());
        assertFalse(results.get(0).isSuccess);
        assertEquals(0, results.get(0).statusCode);
        assertNull(manager.receiver);
    }

    @Test
    public void secondStartKeepsTheFirstReceiver() {
        manager.start(application, results::add);
        SmsBroadcastReceiver first = manager.receiver;
        manager.start(application, results::add);
        assertSame(first, manager.receiver);
    }

    private static Intent sms(int statusCode, String message) {
        return new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(statusCode))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
    }

    /**
     * The application, with Google Play services sending the SMS as soon as the receiver is
     * registered: the broadcast is then queued before the failure of startSmsRetriever(), which
     * would end the session.
     */
    private Context receivingSms(Intent sms) {
        return new ContextWrapper(application) {
            @Override
            public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler scheduler, int flags) {
                Intent sticky = super.registerReceiver(receiver, filter, permission, scheduler, flags);
                sendBroadcast(sms);
                return sticky;
            }
        };
    }
}
