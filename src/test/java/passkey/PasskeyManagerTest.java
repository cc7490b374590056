/*
 * Drives PasskeyManager through the example activity under Robolectric, where Google Play services
 * are absent, so each register or authenticate call first yields an error. The test then feeds
 * Google Play services' answers straight into onActivityResult. Answers are built by hand:
 * responses through their hidden constructors, and the credential as SafeParcel bytes in an intent
 * extra. The shared callback appends successes and errors to one list in arrival order, so indexes
 * in the assertions count results, with index 0 the initial failure.
 */
package passkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.fido.common.Transport;
import com.google.android.gms.fido.fido2.api.common.Attachment;
import com.google.android.gms.fido.fido2.api.common.AttestationConveyancePreference;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAssertionResponse;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAttestationResponse;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorErrorResponse;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorResponse;
import com.google.android.gms.fido.fido2.api.common.ErrorCode;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialDescriptor;
import com.google.android.gms.fido.fido2.api.common.ResidentKeyRequirement;

import callbacks.PasskeyCallback;
import example.ExampleActivity;
import example.MainLooper;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasskeyManagerTest {
    /**
     * Request codes that the manager's onActivityResult answers to. They are fed through the
     * activity, so ExampleActivity's chain reaches the manager.
     */
    private static final int REGISTER = 9767357;
    private static final int SIGN = 9767358;
    /**
     * Registration options in JSON. Binary fields are unpadded URL-safe Base64, as the assertions
     * on the user id, challenge and excluded id show.
     */
    private static final String REGISTRATION = "{"
            + "\"rp\":{\"id\":\"example.com\",\"name\":\"Example\"},"
            + "\"user\":{\"id\":\"dXNlci0x\",\"name\":\"ada\",\"displayName\":\"Ada\"},"
            + "\"challenge\":\"-_8AAQ\","
            + "\"pubKeyCredParams\":[{\"type\":\"public-key\",\"alg\":-7},{\"type\":\"public-key\",\"alg\":-257}],"
            + "\"authenticatorSelection\":{\"authenticatorAttachment\":\"platform\",\"residentKeyRequirement\":\"required\"},"
            + "\"excludeCredentials\":[{\"type\":\"public-key\",\"id\":\"AQI\",\"transports\":[\"internal\",\"usb\"]}],"
            + "\"attestation\":\"direct\",\"timeout\":60}";
    /**
     * Sign-in options; invalidOptionsThrow swaps its transport "nfc" for an unknown name.
     */
    private static final String SIGN_IN = "{\"challenge\":\"AAEC\",\"rpId\":\"example.com\","
            + "\"allowCredentials\":[{\"type\":\"public-key\",\"id\":\"AQI\",\"transports\":[\"nfc\"]}],\"timeout\":30}";

    private ExampleActivity activity;
    /**
     * Every outcome in arrival order, JSONObject or Exception; JUnit builds a new test instance
     * per test, so each test starts with an empty list.
     */
    private final List<Object> results = new ArrayList<>();
    private final PasskeyCallback<JSONObject> callback = new PasskeyCallback<JSONObject>() {
        @Override
        public void onSuccess(JSONObject result) {
            results.add(result);
        }

        @Override
        public void onError(Exception e) {
            results.add(e);
        }
    };

    @Before
    public void setUp() {
        // setup() runs onCreate, so the managers exist and the phone hint launchers are registered
        // before each test.
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    }

    @Test
    public void availabilityIsFalseWithoutGooglePlayServices() throws Exception {
        AtomicReference<Boolean> available = new AtomicReference<>();
        // The handler returns null for its Void part.
        activity.passkeyManager.checkAvailability(result -> {
            available.set(result);
            return null;
        });
        // The answer comes through a Google Play services task, so the main looper must run before
        // it is set.
        MainLooper.idleUntil(() -> available.get() != null);
        assertEquals(Boolean.FALSE, available.get());
    }

    @Test
    public void registrationReturnsTheAttestation() throws Exception {
        PublicKeyCredentialCreationOptions options = activity.passkeyManager.buildMakeCredentialOptions(new JSONObject(REGISTRATION));
        assertEquals("example.com", options.getRp().getId());
        // The user id is decoded from Base64 to the bytes of "user-1", not kept as text.
        assertArrayEquals("user-1".getBytes(), options.getUser().getId());
        // The URL-safe alphabet is used: the challenge becomes the four bytes 0xFB, 0xFF, 0 and 1.
        assertArrayEquals(new byte[]{(byte) 0xFB, (byte) 0xFF, 0, 1}, options.getChallenge());
        // Parameters keep their JSON order: index 1 is the second entry, alg -257.
        assertEquals(-257, options.getParameters().get(1).getAlgorithmIdAsInteger());
        assertEquals(Attachment.PLATFORM, options.getAuthenticatorSelection().getAttachment());
        assertEquals(ResidentKeyRequirement.RESIDENT_KEY_REQUIRED, options.getAuthenticatorSelection().getResidentKeyRequirement());
        PublicKeyCredentialDescriptor excluded = options.getExcludeList().get(0);
        assertArrayEquals(new byte[]{1, 2}, excluded.getId());
        // Transport names map to the library enum in their JSON order.
        assertEquals(List.of(Transport.INTERNAL, Transport.USB), excluded.getTransports());
        assertEquals(AttestationConveyancePreference.DIRECT, options.getAttestationConveyancePreference());
        // The JSON timeout is read as seconds: 60 gives 60.0.
        assertEquals(60.0, options.getTimeoutSeconds(), 0);

        // Result 0 is the failed start without Google Play services; the answer below becomes
        // result 1.
        startAndAwaitPlayServices(() -> activity.passkeyManager.register(new JSONObject(REGISTRATION), callback));
        // Arguments in constructor order: key handle, client data JSON, attestation object and
        // transports.
        AuthenticatorResponse attestation = create(AuthenticatorAttestationResponse.class,
                new Class<?>[]{byte[].class, byte[].class, byte[].class, String[].class},
                new byte[]{9}, "{\"type\":\"webauthn.create\"}".getBytes(), new byte[]{(byte) 0xA3, 0x01}, new String[0]);
        // Field 4 carries the attestation.
        shadowOf(activity).callOnActivityResult(REGISTER, Activity.RESULT_OK, answer(4, attestation));

        JSONObject json = (JSONObject) results.get(1);
        // id is passed through as written in field 1, while rawId is re-encoded from the field 3
        // bytes 0xFB 0xFF as "-_8".
        assertEquals("Y3JlZA", json.getString("id"));
        assertEquals("-_8", json.getString("rawId"));
        assertEquals("public-key", json.getString("type"));
        // Response fields come back as unpadded URL-safe Base64 of the bytes given: the
        // attestation object 0xA3 0x01 gives "owE".
        assertEquals("eyJ0eXBlIjoid2ViYXV0aG4uY3JlYXRlIn0", json.getJSONObject("response").getString("clientDataJSON"));
        assertEquals("owE", json.getJSONObject("response").getString("attestationObject"));
    }

    @Test
    public void signInReturnsTheAssertion() throws Exception {
        startAndAwaitPlayServices(() -> activity.passkeyManager.authenticate(new JSONObject(SIGN_IN), callback));
        // Field 5 carries the assertion; its bytes {4,5}, {6}, {7} and {3,3} come back as "BAU",
        // "Bg", "Bw" and "AwM".
        shadowOf(activity).callOnActivityResult(SIGN, Activity.RESULT_OK, answer(5, assertion(new byte[]{7})));
        JSONObject response = ((JSONObject) results.get(1)).getJSONObject("response");
        assertEquals("BAU", response.getString("authenticatorData"));
        assertEquals("Bg", response.getString("signature"));
        assertEquals("Bw", response.getString("userHandle"));
        assertEquals("AwM", response.getString("clientDataJSON"));

        // A null user handle leaves the userHandle key out of the response.
        shadowOf(activity).callOnActivityResult(SIGN, Activity.RESULT_OK, answer(5, assertion(null)));
        assertFalse(((JSONObject) results.get(2)).getJSONObject("response").has("userHandle"));
    }

    @Test
    public void failedResultsReachTheCallback() throws Exception {
        startAndAwaitPlayServices(() -> activity.passkeyManager.register(new JSONObject(REGISTRATION), callback));
        AuthenticatorResponse error = create(AuthenticatorErrorResponse.class,
                new Class<?>[]{int.class, String.class, int.class}, ErrorCode.NOT_ALLOWED_ERR.getCode(), "not allowed", 0);

        // Three answers in a row, each reported to the same callback: a cancel, an error response
        // in field 6, and an OK result whose intent has no credential bytes.
        shadowOf(activity).callOnActivityResult(REGISTER, Activity.RESULT_CANCELED, null);
        shadowOf(activity).callOnActivityResult(REGISTER, Activity.RESULT_OK, answer(6, error));
        shadowOf(activity).callOnActivityResult(SIGN, Activity.RESULT_OK, new Intent());

        assertEquals("User cancelled", ((Exception) results.get(1)).getMessage());
        // An error response becomes an exception whose message is the response's toString().
        assertEquals(error.toString(), ((Exception) results.get(2)).getMessage());
        assertEquals("error byte array data", ((Exception) results.get(3)).getMessage());
        // An unknown request code returns false so the activity can pass it on.
        assertFalse(activity.passkeyManager.onActivityResult(1, Activity.RESULT_OK, null));
    }

    @Test
    public void invalidOptionsThrow() {
        JSONObject noChallenge = new JSONObject();
        // A JSONObject with no fields throws at once, and nothing reaches the callback.
        assertThrows(JSONException.class, () -> activity.passkeyManager.register(noChallenge, callback));
        assertThrows(Transport.UnsupportedTransportException.class, () -> activity.passkeyManager.authenticate(
                new JSONObject(SIGN_IN.replace("nfc", "pigeon")), callback));
        assertTrue(results.isEmpty());
    }

    /**
     * Like Runnable, but allowed to throw the checked exceptions of register and authenticate.
     */
    private interface Start {
        void run() throws Exception;
    }

    /** With no Google Play services here, the intent request fails first: that failure is result 0. */
    private void startAndAwaitPlayServices(Start start) throws Exception {
        start.run();
        // Waits up to five seconds on the main looper for the Google Play services failure.
        MainLooper.idleUntil(() -> !results.isEmpty());
        assertTrue(results.get(0) instanceof Exception);
    }

    /**
     * Google Play services' answer. PublicKeyCredential.serializeToBytes reads a flag of Google Play
     * services, which throws where it is missing, so the credential's SafeParcel fields are written
     * here: 1 id, 2 type, 3 raw id, then the response under 4 (attestation), 5 (assertion) or 6 (error).
     */
    private static Intent answer(int responseField, AuthenticatorResponse response) {
        Parcel parcel = Parcel.obtain();
        // beginObjectHeader writes a placeholder and returns its position. finishObjectHeader
        // fills in the length once the fields are written, so every field must be written between
        // the two calls.
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, "Y3JlZA", false);
        SafeParcelWriter.writeString(parcel, 2, "public-key", false);
        SafeParcelWriter.writeByteArray(parcel, 3, new byte[]{(byte) 0xFB, (byte) 0xFF}, false);
        // The response is written as a nested Parcelable under the chosen field number, so one
        // helper serves attestation, assertion and error.
        SafeParcelWriter.writeParcelable(parcel, responseField, response, 0, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        // marshall copies the bytes out before recycle returns the Parcel to its pool.
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        // The manager reads the credential from this extra as a byte array.
        return new Intent().putExtra("FIDO2_CREDENTIAL_EXTRA", bytes);
    }

    /**
     * Arguments in order: key handle {9}, client data JSON {3,3}, authenticator data {4,5},
     * signature {6}, then the user handle, which may be null.
     */
    private static AuthenticatorResponse assertion(byte[] userHandle) throws Exception {
        return create(AuthenticatorAssertionResponse.class,
                new Class<?>[]{byte[].class, byte[].class, byte[].class, byte[].class, byte[].class},
                new byte[]{9}, new byte[]{3, 3}, new byte[]{4, 5}, new byte[]{6}, userHandle);
    }

    /** Google Play services makes its responses; their constructors are not public. */
    private static <T> T create(Class<T> type, Class<?>[] parameters, Object... arguments) throws Exception {
        // The parameter types must match a declared constructor exactly, or NoSuchMethodException
        // is thrown.
        Constructor<T> constructor = type.getDeclaredConstructor(parameters);
        constructor.setAccessible(true);
        return constructor.newInstance(arguments);
    }
}
