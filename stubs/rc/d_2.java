// Stand-in for WhatsApp's OTP SDK, which no registry here serves: reads WhatsApp's OTP answer.
package rc;

import android.app.PendingIntent;
import android.content.Intent;

import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import sc.b_2;

public class d_2 {

    /** Whether the intent comes from WhatsApp: its PendingIntent was made by a WhatsApp package. */
    public boolean c(Intent intent) {
        PendingIntent caller = intent.getParcelableExtra(a_2.CALLER_EXTRA);
        return caller != null && Arrays.asList(a_2.PACKAGES).contains(caller.getCreatorPackage());
    }

    public void f(Intent intent, Consumer<String> onCode, BiConsumer<b_2, Exception> onError) {
        if (!c(intent)) {
            onError.accept(b_2.NOT_FROM_WHATSAPP, null);
            return;
        }
        String code = intent.getStringExtra("code");
        if (code == null) {
            onError.accept(b_2.CODE_MISSING, null);
        } else {
            onCode.accept(code);
        }
    }
}
