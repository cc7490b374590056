// Stand-in for WhatsApp's OTP SDK, which no registry here serves: finds WhatsApp and sends it the
// OTP handshake.
package rc;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class a_2 {
    static final String[] PACKAGES = {"com.whatsapp", "com.whatsapp.w4b"};
    static final String CALLER_EXTRA = "_ci_";

    /** Whether WhatsApp or WhatsApp Business is installed. */
    public boolean a(Context context) {
        for (String pkg : PACKAGES) {
            try {
                context.getPackageManager().getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return false;
    }

    /** The handshake: WhatsApp learns the caller from the creator package of the PendingIntent. */
    public void d(Context context) {
        PendingIntent caller = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        for (String pkg : PACKAGES) {
            Intent handshake = new Intent("com.whatsapp.otp.OTP_REQUESTED")
                    .setPackage(pkg)
                    .putExtra(CALLER_EXTRA, caller);
            context.sendBroadcast(handshake);
        }
    }
}
