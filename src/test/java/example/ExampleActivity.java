package example;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

import passkey.PasskeyManager;
import passkey.WhatsAppOtpReader;
import phone.hint.PhoneNumberHintHelper;

/**
 * What an app does to use the library: it creates the managers in onCreate, where the phone number
 * hint launchers must be registered, and hands them the results and intents that come back.
 */
public class ExampleActivity extends ComponentActivity {
    public PasskeyManager passkeyManager;
    public WhatsAppOtpReader whatsAppOtpReader;
    public PhoneNumberHintHelper phoneNumberHintHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passkeyManager = new PasskeyManager(this);
        whatsAppOtpReader = new WhatsAppOtpReader(this);
        phoneNumberHintHelper = new PhoneNumberHintHelper();
        phoneNumberHintHelper.attach(this, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!passkeyManager.onActivityResult(requestCode, resultCode, data)
                && !phoneNumberHintHelper.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // WhatsApp's one-tap answer comes back to the activity.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (whatsAppOtpReader.canHandleIntent(intent)) {
            whatsAppOtpReader.handleIntent(intent);
        }
    }
}
