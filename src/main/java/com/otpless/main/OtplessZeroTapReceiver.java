package com.otpless.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.DefaultConstructorMarker;

import passkey.OtpReader;

import java.lang.ref.WeakReference;

/**
 * Started by WhatsApp with its zero-tap answer, which goes to the reader that set itself here when
 * it is still there and accepts the intent.
 */
public final class OtplessZeroTapReceiver extends BroadcastReceiver {
    public static final Companion Companion = new Companion(null);
    public static WeakReference<OtpReader> otpReader;

    @Override
    public void onReceive(Context context, Intent intent) {
        OtpReader reader = otpReader != null ? otpReader.get() : null;
        if (reader != null && reader.canHandleIntent(intent)) {
            reader.handleIntent(intent);
        }
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final void setOtpReader(WeakReference<OtpReader> reader) {
            otpReader = reader;
        }
    }
}
