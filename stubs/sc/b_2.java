// Stand-in for WhatsApp's OTP SDK, which no registry here serves: the kinds of error that
// reading WhatsApp's OTP answer can end in.
package sc;

public enum b_2 {
    NOT_FROM_WHATSAPP,
    CODE_MISSING
}
