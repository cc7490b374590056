package passkey;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Base64;

import com.google.android.gms.fido.common.Transport;

import k6.a0_2;
import k6.b_2;
import k6.c_2;
import k6.g_2;
import k6.h_2;
import k6.i_2;
import k6.k_2;
import k6.q_2;
import k6.r_2;
import k6.s_2;
import k6.t_2;
import k6.u_2;
import k6.v_2;
import k6.x_2;

import phone.hint.Logger;

import callbacks.PasskeyCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PasskeyManager implements PasskeyHandler {
    public final j6.a_2 fidoClient;

    public PasskeyCallback<JSONObject> callback;
    public final Activity activity;

    // Request codes
    private static final int REQUEST_CODE_REGISTER = 9767357;
    /**
     * Distinct request codes let onActivityResult tell a registration result from a sign-in
     * result; any other code is left to the host.
     */
    private static final int REQUEST_CODE_SIGN = 9767358;


    public PasskeyManager(Activity activity) {
        this.fidoClient = i6.a_2.a(activity);
        this.activity = activity;
    }

    @Override
    public void checkAvailability(ResultHandler<Boolean, Void> handler) {
        fidoClient.v()
                .f(handler::invoke)
                .d(e -> onAvailabilityFailure(handler, e));
    }

    public static void onAvailabilityFailure(ResultHandler<Boolean, Void> handler, Exception e) {
        Logger.error(e);
        handler.invoke(false);
    }


    /**
     * The callback is kept in a field because the result arrives later through onActivityResult; a
     * later register or authenticate call replaces it.
     */
    @Override
    public void register(JSONObject json, PasskeyCallback<JSONObject> callback) throws JSONException, b_2.a_2, a0_2.a_2, Transport.UnsupportedTransportException, c_2.a_2 {
        this.callback = callback;
        r_2 options = buildMakeCredentialOptions(json);
        fidoClient.t(options)
                .f(intent -> launchRegisterIntent(callback, intent))
                .d(e -> onRegisterFailure(callback, e));
    }

    /**
     * If the intent cannot be sent, the error goes straight to the callback, since
     * onActivityResult will not be called for it.
     */
    private void launchRegisterIntent(PasskeyCallback<JSONObject> callback, PendingIntent intent) {
        try {
            activity.startIntentSenderForResult(intent.getIntentSender(), REQUEST_CODE_REGISTER, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Logger.error(e);
            callback.onError(e);
        }
    }

    public static void onRegisterFailure(PasskeyCallback<JSONObject> callback, Exception e) {
        Logger.error(e);
        callback.onError(e);
    }

    @Override
    public void authenticate(JSONObject json, PasskeyCallback<JSONObject> callback) throws JSONException, Transport.UnsupportedTransportException {
        this.callback = callback;
        u_2 options = buildGetAssertionOptions(json);
        fidoClient.u(options)
                .f(intent -> launchSignIntent(callback, intent))
                .d(e -> onSignFailure(callback, e));
    }

    private void launchSignIntent(PasskeyCallback<JSONObject> callback, PendingIntent intent) {
        try {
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
     * Throws when the intent is null, when it has no "FIDO2_CREDENTIAL_EXTRA" bytes, or when the
     * payload is an error response.
     */
    public final q_2 parseCredentialFromIntent(Intent data) throws Exception {
        if (data == null) throw new Exception("error intent data");
        byte[] bytes = data.getByteArrayExtra("FIDO2_CREDENTIAL_EXTRA");
        if (bytes == null) throw new Exception("error byte array data");

        q_2 credential = q_2.i(bytes);
        // An error response from the authenticator is reported as a failure
        if (credential.J() instanceof i_2) {
            String response = credential.J().toString();
            Logger.debug("public key credential register: " + response);
            throw new Exception(response);
        }

        return credential;
    }

    /**
     * URL-safe alphabet, no '=' padding and no line breaks, the base64url form WebAuthn JSON uses.
     * For example, bytes FB FF encode as "-_8" rather than "+/8=".
     */
    public final byte[] decodeBase64(String value) {
        return Base64.decode(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public final String encodeBase64(byte[] value) {
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_REGISTER:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // Any failure, including a response of the wrong type in the cast inside
                        // the converter, ends in onError rather than propagating.
                        q_2 key = parseCredentialFromIntent(data);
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
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        q_2 key = parseCredentialFromIntent(data);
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
     * Required JSON keys (user, rp, challenge, pubKeyCredParams and their fields) throw
     * JSONException when missing. Optional ones are only set when present and non-empty.
     */
    public final r_2 buildMakeCredentialOptions(JSONObject json) throws JSONException, b_2.a_2, a0_2.a_2, Transport.UnsupportedTransportException, c_2.a_2 {
        r_2.a_2 builder = new r_2.a_2();

        JSONObject user = json.getJSONObject("user");
        x_2 userEntity = new x_2(
                decodeBase64(user.getString("id")),
                user.getString("name"),
                "",
                user.getString("displayName")
        );
        builder.i(userEntity);

        JSONObject rp = json.getJSONObject("rp");
        v_2 rpEntity = new v_2(
                rp.getString("id"),
                rp.getString("name"),
                null
        );
        builder.g(rpEntity);

        builder.d(decodeBase64(json.getString("challenge")));


        // An absent timeout and a timeout of 0 both leave the builder's timeout unset. Otherwise
        // the value is cast to double unchanged, with no unit conversion.
        long timeout = json.optLong("timeout", 0);
        if (timeout != 0) {
            builder.h((double) timeout);
        }

        List<t_2> pubKeyCredParams = new ArrayList<>();
        JSONArray params = json.getJSONArray("pubKeyCredParams");
        // Order is kept as given in the JSON.
        for (int i = 0; i < params.length(); i++) {
            JSONObject param = params.getJSONObject(i);
            t_2 credParam = new t_2(
                    param.getString("type"),
                    param.getInt("alg")
            );
            pubKeyCredParams.add(credParam);
        }
        builder.f(pubKeyCredParams);

        JSONObject authSelection = json.optJSONObject("authenticatorSelection");
        if (authSelection != null) {
            k_2.a_2 authBuilder = new k_2.a_2();
            // A missing requireResidentKey is sent as false rather than left unset.
            authBuilder.c(authSelection.optBoolean("requireResidentKey", false));

            // optString returns "" for a missing key, so an absent value leaves the field unset.
            String residentKeyRequirement = authSelection.optString("residentKeyRequirement");
            if (!residentKeyRequirement.isEmpty()) {
                authBuilder.d(a0_2.m(residentKeyRequirement));
            }

            String authenticatorAttachment = authSelection.optString("authenticatorAttachment");
            if (!authenticatorAttachment.isEmpty()) {
                authBuilder.b(b_2.m(authSelection.getString("authenticatorAttachment")));
            }

            builder.c(authBuilder.a());
        }

        JSONArray excludeCredentials = json.optJSONArray("excludeCredentials");
        if (excludeCredentials != null) {
            List<s_2> excludeCredDescriptors = new ArrayList<>();
            for (int i = 0; i < excludeCredentials.length(); i++) {
                JSONObject credential = excludeCredentials.getJSONObject(i);
                List<Transport> transports = new ArrayList<>();
                // A credential without a "transports" array gets an empty list. An unknown
                // transport string throws UnsupportedTransportException and aborts the whole
                // build.
                JSONArray transportsJson = credential.optJSONArray("transports");
                if (transportsJson != null) {
                    int pathsLength = transportsJson.length();
                    for (int j = 0; j < pathsLength; j++) {
                        Transport transport = Transport.fromString(transportsJson.getString(j));
                        transports.add(transport);
                    }
                }
                s_2 descriptor = new s_2(
                        credential.getString("type"),
                        decodeBase64(credential.getString("id")),
                        transports
                );
                excludeCredDescriptors.add(descriptor);
            }
            builder.e(excludeCredDescriptors);
        }

        String attestation = json.optString("attestation", "");
        if (!attestation.isEmpty()) {
            builder.b(c_2.m(attestation));
        }
        return builder.a();
    }

    /**
     * challenge and rpId are required. allowCredentials and timeout are optional and follow the
     * same rules as in buildMakeCredentialOptions.
     */
    public final u_2 buildGetAssertionOptions(JSONObject json) throws JSONException, Transport.UnsupportedTransportException {
        u_2.a_2 builder = new u_2.a_2();

        builder.c(decodeBase64(json.getString("challenge")));

        JSONArray allowCredentials = json.optJSONArray("allowCredentials");
        if (allowCredentials != null) {
            List<s_2> allowCredDescriptors = new ArrayList<>();
            int len = allowCredentials.length();
            for (int i = 0; i < len; i++) {
                JSONObject credential = allowCredentials.getJSONObject(i);
                List<Transport> transports = new ArrayList<>();
                JSONArray transportsJson = credential.optJSONArray("transports");
                if (transportsJson != null) {
                    int pathsLength = transportsJson.length();
                    for (int j = 0; j < pathsLength; j++) {
                        Transport transport = Transport.fromString(transportsJson.getString(j));
                        transports.add(transport);
                    }
                }
                s_2 descriptor = new s_2(
                        credential.getString("type"),
                        decodeBase64(credential.getString("id")),
                        transports
                );
                allowCredDescriptors.add(descriptor);
            }
            builder.b(allowCredDescriptors);
        }

        String rpId = json.getString("rpId");
        builder.d(rpId);

        long timeout = json.optLong("timeout", 0);
        if (timeout != 0) {
            builder.e((double) timeout);
        }

        return builder.a();
    }

    public final JSONObject toRegisterResponseJson(q_2 key) throws Exception {
        // Assumes the payload is an h_2. Any other type throws ClassCastException, which
        // onActivityResult reports through onError.
        h_2 response = (h_2) key.J();

        JSONObject resp = new JSONObject();
        resp.put("clientDataJSON", encodeBase64(response.F()));
        resp.put("attestationObject", encodeBase64(response.i()));

        JSONObject res = new JSONObject();
        // id is taken as returned, while rawId is re-encoded from raw bytes as base64url.
        res.put("id", key.H());
        res.put("rawId", encodeBase64(key.I()));
        res.put("type", key.K());
        res.put("response", resp);

        return res;
    }

    public final JSONObject toAuthenticateResponseJson(q_2 key) throws Exception {
        g_2 response = (g_2) key.J();

        // userHandle is optional, and the key is omitted rather than written as null when absent.
        String userHandle = null;
        if (response.I() != null) {
            userHandle = encodeBase64(response.I());
        }

        JSONObject resp = new JSONObject();
        resp.put("clientDataJSON", encodeBase64(response.F()));
        resp.put("authenticatorData", encodeBase64(response.i()));
        resp.put("signature", encodeBase64(response.H()));
        if (userHandle != null) {
            resp.put("userHandle", userHandle);
        }

        JSONObject res = new JSONObject();

        res.put("id", key.H());
        res.put("rawId", encodeBase64(key.I()));
        res.put("type", key.K());
        res.put("response", resp);

        return res;
    }
}
