/*
 * Declares what a passkey implementation offers: an availability check that answers through a
 * ResultHandler, and registration and sign-in that take WebAuthn options as JSON and answer
 * through a PasskeyCallback once the activity result comes back.
 */
package passkey;

import android.content.Intent;

import com.google.android.gms.fido.common.Transport;
import com.google.android.gms.fido.fido2.api.common.Attachment;
import com.google.android.gms.fido.fido2.api.common.AttestationConveyancePreference;
import com.google.android.gms.fido.fido2.api.common.ResidentKeyRequirement;

import callbacks.PasskeyCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passkey availability, registration and sign-in. Registration and sign-in results arrive through
 * onActivityResult, which returns true only for the request codes it handles.
 */
public interface PasskeyHandler {
    /**
     * Answers asynchronously with a Boolean, which is false where Google Play services are absent.
     */
    void checkAvailability(ResultHandler<Boolean, Void> handler);

    /**
     * Options are parsed before any request is made, so malformed JSON or an unknown attachment,
     * resident key, transport or attestation value is thrown to the caller instead of reaching the
     * callback.
     */
    void register(JSONObject json, PasskeyCallback<JSONObject> callback) throws JSONException, Attachment.UnsupportedAttachmentException, ResidentKeyRequirement.UnsupportedResidentKeyRequirementException, Transport.UnsupportedTransportException, AttestationConveyancePreference.UnsupportedAttestationConveyancePreferenceException;

    void authenticate(JSONObject json, PasskeyCallback<JSONObject> callback) throws JSONException, Transport.UnsupportedTransportException;

    /**
     * The host activity calls this first from its own onActivityResult; false leaves the result to
     * the next handler in its chain.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
