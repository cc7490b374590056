/*
 * Runs one SMS Retriever session through a lazily created shared instance. start records the
 * context and listener, registers a broadcast receiver whose result goes to handleResult, and asks
 * Play services to begin listening; a start failure goes to handleError. Both outcomes notify the
 * listener and then call reset, which unregisters the receiver and clears the context and
 * listener, so another start is needed for the next message.
 */
package phone.hint;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.auth.api.phone.SmsRetriever;

public class SmsRetrieverManager {
    public static SmsRetrieverManager instance;
    public Context context;
    public SmsResultListener listener;
    public SmsBroadcastReceiver receiver = null;

    /**
     * The lock is taken only while no instance exists, and the second check stops two threads from
     * each creating one.
     */
    public static SmsRetrieverManager getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (SmsRetrieverManager.class) {
            if (instance != null) {
                return instance;
            }
            return instance = new SmsRetrieverManager();
        }
    }

    private void handleError(Exception e) {
        // The listener hears of the failure, then reset drops both the listener and the receiver.
        if (listener != null) {
            listener.onResult(new SmsResult(false, null, "Runtime Error: Failed to initialized sms retriever").setStatusCode(0));
        }
        reset();
    }

    public final void handleResult(SmsResult result) {
        if (listener != null) {
            listener.onResult(result);
        }
        reset();
    }

    /**
     * Registration is skipped while a receiver exists, so repeated starts share one receiver; if
     * registering throws, the receiver is dropped so a later call can try again.
     */
    public final void registerReceiver(Context context) {
        if (receiver != null) {
            return;
        }

        receiver = new SmsBroadcastReceiver(result -> {
            handleResult(result);
        });

        try {

            // Only versions above TIRAMISU pass the export flag; both branches require the sender
            // to hold SmsRetriever.SEND_PERMISSION.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(
                        receiver,
                        SmsBroadcastReceiver.createIntentFilter(),
                        SmsRetriever.SEND_PERMISSION,
                        null,
                        Context.RECEIVER_EXPORTED
                );
            } else {
                context.registerReceiver(
                        receiver,
                        SmsBroadcastReceiver.createIntentFilter(),
                        SmsRetriever.SEND_PERMISSION,
                        null
                );
            }
        } catch (Exception e) {
            receiver = null;
        }
    }

    public void start(Context context, SmsResultListener listener) {
        // A repeated start keeps the context that the first receiver is registered on.
        if (receiver == null) {
            this.context = context;
        }
        this.listener = listener;

        registerReceiver(context);

        SmsRetriever.getClient(context)
                .startSmsRetriever()
                .addOnFailureListener(this::handleError);
    }

    public void reset() {
        if (context != null) {
            unregisterReceiver(context);
            context = null;
        }
        listener = null;
    }

    public final void unregisterReceiver(Context context) {
        if (receiver == null) {
            return;
        }

        try {
            context.unregisterReceiver(receiver);
        } catch (Exception ignore) {

        } finally {
            // receiver is cleared in finally, so an unregister that throws still leaves the
            // manager able to register again.
            receiver = null;
        }
    }
}
