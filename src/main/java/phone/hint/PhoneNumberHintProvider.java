/*
 * Supplies a PhoneNumberHintClient to code that holds only this interface.
 */
package phone.hint;

public interface PhoneNumberHintProvider {
    PhoneNumberHintClient getPhoneNumberHintClient();
}
