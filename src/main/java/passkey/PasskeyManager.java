/*
 * Connects WebAuthn-style JSON requests to the FIDO2 API client on an Android activity. register
 * and authenticate each parse a JSON object into creation or request options, store the caller's
 * callback in a shared field, ask the client for a pending intent and launch it with a fixed
 * request code. The host activity must forward its results to onActivityResult. That method
 * matches the request code, reads the returned credential from the intent extras and converts it
 * back to JSON with base64url fields before calling the stored callback. Availability checks
 * report false, instead of failing, when the client call errors.
 */
package passkey;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Base64;

import com.google.android.gms.fido.Fido;
import com.google.android.gms.fido.common.Transport;
import com.google.android.gms.fido.fido2.Fido2ApiClient;

import com.google.android.gms.fido.fido2.api.common.ResidentKeyRequirement;
import com.google.android.gms.fido.fido2.api.common.Attachment;
import com.google.android.gms.fido.fido2.api.common.AttestationConveyancePreference;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAssertionResponse;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAttestationResponse;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorErrorResponse;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorSelectionCriteria;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredential;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialDescriptor;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialParameters;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRpEntity;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialUserEntity;

import phone.hint.Logger;

import callbacks.PasskeyCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one pending callback. Each new register or authenticate call overwrites it, so a result is
 * delivered to whichever caller started a request most recently.
 */
public class PasskeyManager implements PasskeyHandler {
    /**
     * Obtained once from the activity in the constructor and reused for availability, registration
     * and sign requests.
     */
    public final Fido2ApiClient fidoClient;

    /**
     * Set by register and authenticate and read later in onActivityResult. It stays null until one
     * of those has run.
     */
    public PasskeyCallback<JSONObject> callback;
    public final Activity activity;

    // Request codes
    private static final int REQUEST_CODE_REGISTER = 9767357;
    /**
     * Two distinct codes let onActivityResult tell registration results apart from sign results,
     * and pass over results that belong to other requests made by the activity.
     */
    private static final int REQUEST_CODE_SIGN = 9767358;


    /**
     * The same activity supplies the FIDO2 client and launches the pending intents, so it is the
     * one that has to forward onActivityResult here.
     */
    public PasskeyManager(Activity activity) {
        this.fidoClient = Fido.getFido2ApiClient(activity);
        this.activity = activity;
    }

    @Override
    public void checkAvailability(ResultHandler<Boolean, Void> handler) {
        // Asks whether a user-verifying platform authenticator exists. On success the client's
        // Boolean goes straight to the handler; on failure onAvailabilityFailure logs the error
        // and answers false instead.
        fidoClient.isUserVerifyingPlatformAuthenticatorAvailable()
                .addOnSuccessListener(handler::invoke)
                .addOnFailureListener(e -> onAvailabilityFailure(handler, e));
    }

    public static void onAvailabilityFailure(ResultHandler<Boolean, Void> handler, Exception e) {
        Logger.error(e);
        handler.invoke(false);
    }


    @Override
    public void register(JSONObject json, PasskeyCallback<JSONObject> callback) throws JSONException, Attachment.UnsupportedAttachmentException, ResidentKeyRequirement.UnsupportedResidentKeyRequirementException, Transport.UnsupportedTransportException, AttestationConveyancePreference.UnsupportedAttestationConveyancePreferenceException {
        // Stored before the asynchronous request so onActivityResult can reach it once the UI
        // returns. The lambdas below use the argument directly for errors that happen before
        // anything is launched.
        this.callback = callback;
        // Parsing is synchronous, so malformed JSON or an unsupported enum string throws out of
        // register itself and the callback is never invoked.
        PublicKeyCredentialCreationOptions options = buildMakeCredentialOptions(json);
        // The pending intent arrives asynchronously. Success opens the registration UI; failure is
        // logged and sent to onError.
        fidoClient.getRegisterPendingIntent(options)
                .addOnSuccessListener(intent -> launchRegisterIntent(callback, intent))
                .addOnFailureListener(e -> onRegisterFailure(callback, e));
    }

    private void launchRegisterIntent(PasskeyCallback<JSONObject> callback, PendingIntent intent) {
        try {
            // Uses no fill-in intent, zero flag masks and no options. The outcome comes back
            // through the activity's onActivityResult under REQUEST_CODE_REGISTER.
            activity.startIntentSenderForResult(intent.getIntentSender(), REQUEST_CODE_REGISTER, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Logger.error(e);
            // If sending fails the UI never opens and no activity result will follow, so the error
            // has to be reported here.
            callback.onError(e);
        }
    }

    public static void onRegisterFailure(PasskeyCallback<JSONObject> callback, Exception e) {
        Logger.error(e);
        callback.onError(e);
    }

    @Override
    public void authenticate(JSONObject json, PasskeyCallback<JSONObject> callback) throws JSONException, Transport.UnsupportedTransportException {
        // Same flow as register, but it builds request options and uses the sign request code.
        this.callback = callback;
        PublicKeyCredentialRequestOptions options = buildGetAssertionOptions(json);
        fidoClient.getSignPendingIntent(options)
                .addOnSuccessListener(intent -> launchSignIntent(callback, intent))
                .addOnFailureListener(e -> onSignFailure(callback, e));
    }

    private void launchSignIntent(PasskeyCallback<JSONObject> callback, PendingIntent intent) {
        try {
            // The outcome returns through onActivityResult under REQUEST_CODE_SIGN.
            activity.startIntentSenderForResult(intent.getIntentSender(), REQUEST_CODE_SIGN, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Logger.error(e);
            callback.onError(e);
        }
    }

    public static void onSignFailure(PasskeyCallback<JSONObject> callback, Exception e) {
        Logger.error(e);
        callback.onError(e);
    }

    /**
     * Registration and sign results both carry the serialized credential in the
     * FIDO2_CREDENTIAL_EXTRA byte array. A missing intent or missing extra becomes a plain
     * Exception, which onActivityResult passes to onError.
     */
    public final PublicKeyCredential parseCredentialFromIntent(Intent data) throws Exception {
        if (data == null) throw new Exception("error intent data");
        byte[] bytes = data.getByteArrayExtra("FIDO2_CREDENTIAL_EXTRA");
        if (bytes == null) throw new Exception("error byte array data");

        PublicKeyCredential credential = PublicKeyCredential.deserializeFromBytes(bytes);
        // An error response from the authenticator is reported as a failure
        if (credential.getResponse() instanceof AuthenticatorErrorResponse) {
            // The error response's string form becomes the exception message that the callback's
            // onError finally receives.
            String response = credential.getResponse().toString();
            Logger.debug("public key credential register: " + response);
            throw new Exception(response);
        }

        return credential;
    }

    /**
     * Decodes URL-safe, unpadded, single-line base64 (base64url), the form WebAuthn JSON uses for
     * binary fields. For example, the bytes 0xFB 0xFF 0xBF are written "-_-_" here rather than
     * "+/+/".
     */
    public final byte[] decodeBase64(String value) {
        return Base64.decode(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Inverse of decodeBase64. Without padding a 32-byte value becomes 43 characters instead of
     * 44, and NO_WRAP keeps long values such as attestation objects on a single line.
     */
    public final String encodeBase64(byte[] value) {
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns true for either of this class's request codes, consuming the result even when it
        // is a failure. It returns false for any other code so the activity can handle that result
        // elsewhere.
        switch (requestCode) {
            case REQUEST_CODE_REGISTER:
                // Any result code other than RESULT_OK is reported as a user cancellation, and the
                // intent is not read.
                if (resultCode == Activity.RESULT_OK) {
                    // Parse and conversion errors, including an authenticator error response
                    // rethrown by parseCredentialFromIntent, all end in onError.
                    try {
                        PublicKeyCredential key = parseCredentialFromIntent(data);
                        JSONObject response = toRegisterResponseJson(key);
                        callback.onSuccess(response);
                    } catch (Exception e) {
                        callback.onError(e);
                    }
                } else {
                    callback.onError(new Exception("User cancelled"));
                }
                return true;
            case REQUEST_CODE_SIGN:
                // Mirrors the registration branch but converts the credential as an assertion.
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        PublicKeyCredential key = parseCredentialFromIntent(data);
                        JSONObject response = toAuthenticateResponseJson(key);
                        callback.onSuccess(response);
                    } catch (Exception e) {
                        callback.onError(e);
                    }
                } else {
                    callback.onError(new Exception("User cancelled"));
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Maps a WebAuthn creation-options JSON object onto the FIDO2 builder. The fields user, rp,
     * challenge and pubKeyCredParams are required, and getJSONObject, getString or getJSONArray
     * throw JSONException when one is absent; every other field is optional.
     */
    public final PublicKeyCredentialCreationOptions buildMakeCredentialOptions(JSONObject json) throws JSONException, Attachment.UnsupportedAttachmentException, ResidentKeyRequirement.UnsupportedResidentKeyRequirementException, Transport.UnsupportedTransportException, AttestationConveyancePreference.UnsupportedAttestationConveyancePreferenceException {
        PublicKeyCredentialCreationOptions.Builder builder = new PublicKeyCredentialCreationOptions.Builder();

        JSONObject user = json.getJSONObject("user");
        // The user id arrives base64url-encoded and is decoded to raw bytes. name and displayName
        // are required strings.
        PublicKeyCredentialUserEntity userEntity = new PublicKeyCredentialUserEntity(
                decodeBase64(user.getString("id")),
                user.getString("name"),
                "",
                user.getString("displayName")
        );
        builder.setUser(userEntity);

        JSONObject rp = json.getJSONObject("rp");
        // The rp id and name are both required, and the third argument is passed as null.
        PublicKeyCredentialRpEntity rpEntity = new PublicKeyCredentialRpEntity(
                rp.getString("id"),
                rp.getString("name"),
                null
        );
        builder.setRp(rpEntity);

        // The challenge is decoded to raw bytes, so the authenticator signs over the original
        // bytes rather than over their text form.
        builder.setChallenge(decodeBase64(json.getString("challenge")));


        // A missing timeout and an explicit 0 both leave the builder's default in place. Any other
        // value is passed to setTimeoutSeconds as is, so 60 becomes 60.0.
        long timeout = json.optLong("timeout", 0);
        if (timeout != 0) {
            builder.setTimeoutSeconds((double) timeout);
        }

        List<PublicKeyCredentialParameters> pubKeyCredParams = new ArrayList<>();
        // Each entry needs a type and an integer alg, for example {"type":"public-key","alg":-7}.
        // Entries keep the order they have in the array.
        JSONArray params = json.getJSONArray("pubKeyCredParams");
        for (int i = 0; i < params.length(); i++) {
            JSONObject param = params.getJSONObject(i);
            PublicKeyCredentialParameters credParam = new PublicKeyCredentialParameters(
                    param.getString("type"),
                    param.getInt("alg")
            );
            pubKeyCredParams.add(credParam);
        }
        builder.setParameters(pubKeyCredParams);

        // Applied only when the object is present. Inside it, requireResidentKey defaults to
        // false, and each string field is applied only if it is non-empty.
        JSONObject authSelection = json.optJSONObject("authenticatorSelection");
        if (authSelection != null) {
            AuthenticatorSelectionCriteria.Builder authBuilder = new AuthenticatorSelectionCriteria.Builder();
            authBuilder.setRequireResidentKey(authSelection.optBoolean("requireResidentKey", false));

            String residentKeyRequirement = authSelection.optString("residentKeyRequirement");
            if (!residentKeyRequirement.isEmpty()) {
                // An unrecognised value makes fromString throw
                // UnsupportedResidentKeyRequirementException, which propagates out of register.
                authBuilder.setResidentKeyRequirement(ResidentKeyRequirement.fromString(residentKeyRequirement));
            }

            String authenticatorAttachment = authSelection.optString("authenticatorAttachment");
            if (!authenticatorAttachment.isEmpty()) {
                // An unrecognised attachment string throws UnsupportedAttachmentException out of
                // register.
                authBuilder.setAttachment(Attachment.fromString(authSelection.getString("authenticatorAttachment")));
            }

            builder.setAuthenticatorSelection(authBuilder.build());
        }

        // Lists credentials to exclude. Each id is decoded from base64url, an entry with no
        // transports array gets an empty list, and an unknown transport name throws
        // UnsupportedTransportException.
        JSONArray excludeCredentials = json.optJSONArray("excludeCredentials");
        if (excludeCredentials != null) {
            List<PublicKeyCredentialDescriptor> excludeCredDescriptors = new ArrayList<>();
            for (int i = 0; i < excludeCredentials.length(); i++) {
                JSONObject credential = excludeCredentials.getJSONObject(i);
                List<Transport> transports = new ArrayList<>();
                JSONArray transportsJson = credential.optJSONArray("transports");
                if (transportsJson != null) {
                    int transportsLength = transportsJson.length();
                    for (int j = 0; j < transportsLength; j++) {
                        Transport transport = Transport.fromString(transportsJson.getString(j));
                        transports.add(transport);
                    }
                }
                PublicKeyCredentialDescriptor descriptor = new PublicKeyCredentialDescriptor(
                        credential.getString("type"),
                        decodeBase64(credential.getString("id")),
                        transports
                );
                excludeCredDescriptors.add(descriptor);
            }
            builder.setExcludeList(excludeCredDescriptors);
        }

        // Set only when the value is non-empty. An unsupported value throws out of register.
        String attestation = json.optString("attestation", "");
        if (!attestation.isEmpty()) {
            builder.setAttestationConveyancePreference(AttestationConveyancePreference.fromString(attestation));
        }
        return builder.build();
    }

    /**
     * Maps WebAuthn request-options JSON. challenge and rpId are required; allowCredentials and
     * timeout are optional.
     */
    public final PublicKeyCredentialRequestOptions buildGetAssertionOptions(JSONObject json) throws JSONException, Transport.UnsupportedTransportException {
        PublicKeyCredentialRequestOptions.Builder builder = new PublicKeyCredentialRequestOptions.Builder();

        builder.setChallenge(decodeBase64(json.getString("challenge")));

        // When allowCredentials is absent the allow list is left unset. Entries are decoded the
        // same way as the exclude list in buildMakeCredentialOptions.
        JSONArray allowCredentials = json.optJSONArray("allowCredentials");
        if (allowCredentials != null) {
            List<PublicKeyCredentialDescriptor> allowCredDescriptors = new ArrayList<>();
            int len = allowCredentials.length();
            for (int i = 0; i < len; i++) {
                JSONObject credential = allowCredentials.getJSONObject(i);
                List<Transport> transports = new ArrayList<>();
                JSONArray transportsJson = credential.optJSONArray("transports");
                if (transportsJson != null) {
                    int transportsLength = transportsJson.length();
                    for (int j = 0; j < transportsLength; j++) {
                        Transport transport = Transport.fromString(transportsJson.getString(j));
                        transports.add(transport);
                    }
                }
                PublicKeyCredentialDescriptor descriptor = new PublicKeyCredentialDescriptor(
                        credential.getString("type"),
                        decodeBase64(credential.getString("id")),
                        transports
                );
                allowCredDescriptors.add(descriptor);
            }
            builder.setAllowList(allowCredDescriptors);
        }

        // getString throws JSONException if rpId is missing, so authenticate fails before any
        // request is sent.
        String rpId = json.getString("rpId");
        builder.setRpId(rpId);

        // Same rule as registration: 0 or a missing value keeps the builder default.
        long timeout = json.optLong("timeout", 0);
        if (timeout != 0) {
            builder.setTimeoutSeconds((double) timeout);
        }

        return builder.build();
    }

    /**
     * Produces the registration result JSON: id, base64url rawId, type, and a response object that
     * holds clientDataJSON and attestationObject, both base64url-encoded.
     */
    public final JSONObject toRegisterResponseJson(PublicKeyCredential key) throws Exception {
        // Assumes the payload is an AuthenticatorAttestationResponse. Any other type throws
        // ClassCastException, which onActivityResult reports through onError.
        AuthenticatorAttestationResponse response = (AuthenticatorAttestationResponse) key.getResponse();

        JSONObject resp = new JSONObject();
        resp.put("clientDataJSON", encodeBase64(response.getClientDataJSON()));
        resp.put("attestationObject", encodeBase64(response.getAttestationObject()));

        JSONObject res = new JSONObject();
        // getId already returns a string and is stored unchanged, while the rawId bytes are
        // encoded here.
        res.put("id", key.getId());
        res.put("rawId", encodeBase64(key.getRawId()));
        res.put("type", key.getType());
        res.put("response", resp);

        return res;
    }

    /**
     * Same outer shape as the registration result, but the response holds authenticatorData and
     * signature. The cast throws ClassCastException for a non-assertion payload, and
     * onActivityResult routes that to onError.
     */
    public final JSONObject toAuthenticateResponseJson(PublicKeyCredential key) throws Exception {
        AuthenticatorAssertionResponse response = (AuthenticatorAssertionResponse) key.getResponse();

        // When the assertion has no user handle, the userHandle key is left out of the JSON
        // instead of being written as null.
        String userHandle = null;
        if (response.getUserHandle() != null) {
            userHandle = encodeBase64(response.getUserHandle());
        }

        JSONObject resp = new JSONObject();
        resp.put("clientDataJSON", encodeBase64(response.getClientDataJSON()));
        resp.put("authenticatorData", encodeBase64(response.getAuthenticatorData()));
        resp.put("signature", encodeBase64(response.getSignature()));
        if (userHandle != null) {
            resp.put("userHandle", userHandle);
        }

        JSONObject res = new JSONObject();

        res.put("id", key.getId());
        res.put("rawId", encodeBase64(key.getRawId()));
        res.put("type", key.getType());
        res.put("response", resp);

        return res;
    }
}
