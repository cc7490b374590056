/*
 * Reads one-time passcodes that arrive through intents and reports them as SmsResult objects to
 * the callback given by the latest start call. Both start methods store the callback and perform
 * the same handshake with the activity. The zero-tap variant also registers this reader, held
 * weakly, with the zero-tap receiver class. Intents that pass canHandleIntent go to handleIntent,
 * which hands them to a lazily created helper that calls back onOtpReceived or onOtpError.
 * Availability is computed once and then cached.
 */
package passkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.otpless.main.OtplessZeroTapReceiver;

import phone.hint.Logger;
import phone.hint.SmsResult;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.lang.ref.WeakReference;

public final class WhatsAppOtpReader implements OtpReader {
    /**
     * Created on the first getApi call, so constructing the reader does no work for it.
     * LazyKt.lazy uses synchronized initialization by default.
     */
    public final Lazy<rc.d_2> whatsAppApi;
    public final rc.a_2 whatsAppHelper;

    public final Activity activity;
    public Function1<? super SmsResult, Unit> callback;
    /**
     * Null until isAvailable first runs. After that, the first answer is reused whatever context
     * is passed.
     */
    public Boolean cachedAvailable;

    public WhatsAppOtpReader(Activity activity) {
        this.activity = activity;
        this.whatsAppHelper = new rc.a_2();
        this.whatsAppApi = LazyKt.lazy(WhatsAppOtpReader.ApiInitializer.INSTANCE);
    }

    @Override
    public boolean canHandleIntent(Intent intent) {
        // A null intent returns false without creating the lazy object.
        if (intent == null) {
            return false;
        }
        return getApi().c(intent);
    }

    @Override
    public boolean startZeroTapRead(Function1<? super SmsResult, Unit> callback) {
        logDebug("handshaking with whatsapp for zerotap otp read");
        this.callback = callback;
        this.whatsAppHelper.d(activity);
        // The weak reference lets this reader be collected even while it is registered. The method
        // always returns true.
        OtplessZeroTapReceiver.Companion.setOtpReader(new WeakReference<>(this));
        return true;
    }

    @Override
    public void startOneTapRead(Function1<? super SmsResult, Unit> callback) {
        logDebug("handshaking with whatsapp for onetap otp read");
        this.callback = callback;
        // Performs the same handshake as the zero-tap read but does not register with the
        // receiver.
        this.whatsAppHelper.d(activity);
    }

    @Override
    public void handleIntent(Intent intent) {
        // Method references send the helper's outcomes to onOtpReceived and onOtpError, which
        // forward them to the stored callback.
        getApi().f(intent, this::onOtpReceived, this::onOtpError);
    }

    @Override
    public boolean isAvailable(Context context) {
        if (this.cachedAvailable == null) {
            this.cachedAvailable = this.whatsAppHelper.a(context);
        }
        return this.cachedAvailable;
    }

    public final void logDebug(String message) {
        Logger.debug(message);
    }

    public final rc.d_2 getApi() {
        return this.whatsAppApi.getValue();
    }

    /**
     * Builds the message from the error type name plus a newline, then the exception message,
     * skipping each part that is null. A type named X with a null exception gives "X\n". The
     * failure result carries a null code and status 0, and nothing is sent if no start call has
     * set a callback.
     */
    public final void onOtpError(sc.b_2 errorType, Exception e) {
        StringBuilder msgBuilder = new StringBuilder();
        if (errorType != null) {
            msgBuilder.append(errorType.name()).append('\n');
        }
        if (e != null) {
            String message = e.getMessage();
            if (message != null) {
                msgBuilder.append(message);
            }
        }
        String msg = msgBuilder.toString();
        logDebug("whatsapp otp error: " + msg);
        Function1<? super SmsResult, Unit> callback = this.callback;
        if (callback != null) {
            SmsResult result = new SmsResult(false, null, msg)
                    .setStatusCode(0);
            callback.invoke(result);
        }
    }

    /**
     * Wraps the code in a successful SmsResult with no error text. It is dropped if no callback
     * has been set.
     */
    public final void onOtpReceived(String otp) {
        logDebug("whatsapp otp received: " + otp);
        Function1<? super SmsResult, Unit> callback = this.callback;
        if (callback != null) {
            callback.invoke(new SmsResult(true, otp, null));
        }
    }

    // Lazily creates the incoming-intent handler
    public static final class ApiInitializer extends Lambda<rc.d_2> implements Function0<rc.d_2> {
        /**
         * A stateless singleton factory, so every reader shares it while each lazy holder still
         * gets its own new instance.
         */
        public static final ApiInitializer INSTANCE = new ApiInitializer();

        public ApiInitializer() {
            // Declares an arity of zero to the Kotlin Lambda base class, matching Function0.
            super(0);
        }

        @Override
        public final rc.d_2 invoke() {
            return new rc.d_2();
        }
    }
}
