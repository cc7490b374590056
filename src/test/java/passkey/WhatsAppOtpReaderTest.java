/*
 * Tests WhatsAppOtpReader through the example activity. Availability follows whether the WhatsApp
 * package is installed. A one-tap read sends handshake broadcasts and takes the answer through
 * onNewIntent, while a zero-tap read takes it through a broadcast. Answers are intents whose
 * "_ci_" PendingIntent names its creator package, which the reader checks before accepting them.
 * Results go into one list through a Kotlin Function1 callback.
 */
package passkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;

import example.ExampleActivity;
import example.MainLooper;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import phone.hint.SmsResult;

@RunWith(RobolectricTestRunner.class)
public class WhatsAppOtpReaderTest {
    private ActivityController<ExampleActivity> controller;
    private ExampleActivity activity;
    private final List<SmsResult> results = new ArrayList<>();
    private final Function1<SmsResult, Unit> callback = result -> {
        results.add(result);
        return Unit.INSTANCE;
    };

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void availableOnlyWithWhatsAppInstalled() {
        // No package named com.whatsapp is installed in a fresh Robolectric environment.
        assertFalse(activity.whatsAppOtpReader.isAvailable(activity));

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(activity.getPackageManager()).installPackage(whatsApp);
        // The check is made on a reader in a newly built activity, after the install.
        ExampleActivity next = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        assertTrue(next.whatsAppOtpReader.isAvailable(next));
    }

    @Test
    public void oneTapCodeReachesTheCallback() {
        activity.whatsAppOtpReader.startOneTapRead(callback);

        // The handshakes are the broadcasts the application has sent so far: exactly two, one for
        // each WhatsApp package.
        List<Intent> handshakes = shadowOf(activity.getApplication()).getBroadcastIntents();
        assertEquals(2, handshakes.size());
        for (int i = 0; i < 2; i++) {
            assertEquals("com.whatsapp.otp.OTP_REQUESTED", handshakes.get(i).getAction());
            // Each handshake carries a PendingIntent that identifies who asked.
            assertNotNull(handshakes.get(i).getParcelableExtra("_ci_"));
        }
        assertEquals("com.whatsapp", handshakes.get(0).getPackage());
        assertEquals("com.whatsapp.w4b", handshakes.get(1).getPackage());

        // Delivered as a new intent, so ExampleActivity.onNewIntent passes it to the reader.
        controller.newIntent(answer("482913", "com.whatsapp"));
        assertTrue(results.get(0).isSuccess);
        assertEquals("482913", results.get(0).otp);
    }

    @Test
    public void zeroTapCodeReachesTheCallbackThroughTheReceiver() throws Exception {
        // Returns true when the zero-tap read has started.
        assertTrue(activity.whatsAppOtpReader.startZeroTapRead(callback));

        // Sent as a broadcast, so it reaches the reader through OtplessZeroTapReceiver. Delivery
        // is queued, which is why the test waits on the looper.
        activity.sendBroadcast(answer("5512", "com.whatsapp"));
        MainLooper.idleUntil(() -> !results.isEmpty());
        assertEquals("5512", results.get(0).otp);
    }

    @Test
    public void failedOrForeignAnswers() {
        activity.whatsAppOtpReader.startOneTapRead(callback);

        // An answer without "code" fails with status 0 and a message that begins with the
        // CODE_MISSING name.
        controller.newIntent(answer(null, "com.whatsapp"));
        assertFalse(results.get(0).isSuccess);
        assertEquals(0, results.get(0).statusCode);
        assertTrue(results.get(0).errorMessage.startsWith(sc.b_2.CODE_MISSING.name()));

        Intent foreign = answer("482913", "com.example.other");
        // A creator outside the WhatsApp packages is refused, so onNewIntent hands it to nobody
        // and the list keeps its one result.
        assertFalse(activity.whatsAppOtpReader.canHandleIntent(foreign));
        controller.newIntent(foreign);
        assertEquals(1, results.size());
    }

    /** WhatsApp's answer: its PendingIntent tells who made it. */
    private Intent answer(String code, String creator) {
        // Request code 1 and FLAG_IMMUTABLE are only there to make a valid PendingIntent; the
        // shadow then sets the creator package that the reader checks.
        PendingIntent caller = PendingIntent.getActivity(activity, 1, new Intent(creator), PendingIntent.FLAG_IMMUTABLE);
        shadowOf(caller).setCreatorPackage(creator);
        Intent answer = new Intent("com.whatsapp.otp.OTP_RETRIEVED").putExtra("_ci_", caller);
        // Leaving out "code" gives the failing answer.
        return code == null ? answer : answer.putExtra("code", code);
    }
}
