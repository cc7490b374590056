/*
 * Outcome of one SMS retrieval: a success flag, the one-time code and error text, which are all
 * final, plus a status code that can be changed.
 */
package phone.hint;

import java.util.Locale;

public class SmsResult {

    public int statusCode;
    public final boolean isSuccess;
    public final String errorMessage;
    public final String otp;

    public SmsResult(boolean isSuccess, String otp, String errorMessage) {
        // Status starts at 1; setStatusCode returns this so a result can be built and tagged in
        // one expression, as handleError does with 0.
        statusCode = 1;
        this.isSuccess = isSuccess;
        this.otp = otp;
        this.errorMessage = errorMessage;
    }

    public SmsResult setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    public String getOtp() {
        return otp;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    @Override
    public String toString() {
        return String.format(
                Locale.US,
                "isSuccess: %s, otp: %s, errorMessage: %s, status: %d ",
                isSuccess,
                otp,
                errorMessage,
                statusCode
        );
    }
}
