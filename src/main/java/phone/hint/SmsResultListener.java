/*
 * Single-method callback through which SmsRetrieverManager hands each SmsResult to its client.
 */
package phone.hint;

@FunctionalInterface
public interface SmsResultListener {

    void onResult(SmsResult result);
}
