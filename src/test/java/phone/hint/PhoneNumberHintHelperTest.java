/*
 * Tests PhoneNumberHintHelper under Robolectric, where the Identity hint request fails for want of
 * Google Play services. With fallback allowed, the helper then launches the Credentials picker.
 * Its answer comes back through the launcher registered in attach, or through onActivityResult
 * when there are no launchers. Without fallback, the failure itself reaches the callback. Every
 * result lands in one list, so indexes count results in order, and later results still reach the
 * callback of the earlier request.
 */
package phone.hint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.credentials.Credential;

import example.ExampleActivity;
import example.MainLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import result.HintResult;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberHintHelperTest {
    /**
     * The number the picker's credential carries as its id.
     */
    private static final String NUMBER = "+14155550123";

    private ExampleActivity activity;
    private final List<HintResult<String, Exception>> results = new ArrayList<>();
    private final Function1<HintResult<String, Exception>, Unit> callback = result -> {
        results.add(result);
        return Unit.INSTANCE;
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    }

    @Test
    public void fallbackPickerGivesTheNumber() throws Exception {
        IntentForResult picker = requestAndAwaitPicker();
        assertEquals("com.google.android.gms.auth.api.credentials.PICKER", picker.intent.getAction());

        // The picker returns the number as the id of a Credential under EXTRA_KEY, which is where
        // Logger.parsePhoneNumber reads it.
        Intent answer = new Intent().putExtra(Credential.EXTRA_KEY, new Credential.Builder(NUMBER).build());
        // receiveResult matches the started intent, so the result goes to the launcher that
        // started it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, answer);
        MainLooper.idleUntil(() -> !results.isEmpty());
        assertEquals(NUMBER, results.get(0).value);
        assertNull(results.get(0).error);
    }

    @Test
    public void identityFailureWithoutFallbackReachesTheCallback() throws Exception {
        // false turns off the picker fallback, so the Identity failure itself is the result.
        activity.phoneNumberHintHelper.requestPhoneNumber(false, callback);
        MainLooper.idleUntil(() -> !results.isEmpty());
        assertNull(results.get(0).value);
        assertNotNull(results.get(0).error);
    }

    @Test
    public void withoutLaunchersTheNumberComesThroughOnActivityResult() throws Exception {
        PhoneNumberHintHelper helper = new PhoneNumberHintHelper();
        // Passing false leaves this helper without launchers, so results must come through
        // onActivityResult.
        helper.attach(activity, false);
        helper.requestPhoneNumber(false, callback);
        // Result 0 is the Identity failure.
        MainLooper.idleUntil(() -> !results.isEmpty());

        // 9767355 is the code StartIntentCallback launches with when there is no launcher. The
        // number is read from the "phone_number_hint_result" extra, and the call returns true.
        assertEquals(true, helper.onActivityResult(9767355, Activity.RESULT_OK, new Intent().putExtra("phone_number_hint_result", NUMBER)));
        assertEquals(NUMBER, results.get(1).value);
    }

    @Test
    public void cancelledAndForeignResults() throws Exception {
        IntentForResult picker = requestAndAwaitPicker();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        MainLooper.idleUntil(() -> !results.isEmpty());
        // parsePhoneNumber on a cancelled result with no data gives the picker's cancel message
        // without launching anything.
        String pickerError = Logger.parsePhoneNumber(new androidx.activity.result.ActivityResult(Activity.RESULT_CANCELED, null)).error.getMessage();
        assertEquals(pickerError, results.get(0).error.getMessage());

        // Through the activity: the passkey manager declines code 9767356, and the helper reports
        // it as a cancelled picker.
        shadowOf(activity).callOnActivityResult(9767356, Activity.RESULT_CANCELED, null);
        assertEquals(pickerError, results.get(1).error.getMessage());
        // A cancel under code 9767355 has its own message.
        shadowOf(activity).callOnActivityResult(9767355, Activity.RESULT_CANCELED, null);
        assertEquals("User cancelled the hint selection", results.get(2).error.getMessage());
        assertFalse(activity.phoneNumberHintHelper.onActivityResult(1, Activity.RESULT_OK, null));
    }

    /** With no Google Play services the Identity request fails and the picker is launched instead. */
    private IntentForResult requestAndAwaitPicker() throws Exception {
        activity.phoneNumberHintHelper.requestPhoneNumber(true, callback);
        AtomicReference<IntentForResult> picker = new AtomicReference<>();
        // getNextStartedActivityForResult takes the entry off the queue, so updateAndGet keeps the
        // first one found instead of asking again.
        MainLooper.idleUntil(() -> picker.updateAndGet(p -> p != null ? p : shadowOf(activity).getNextStartedActivityForResult()) != null);
        return picker.get();
    }
}
