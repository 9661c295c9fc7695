/*
 * Holds one billing call's outcome as a numeric code and a message, where success means the code
 * equals IabHelper's OK constant.
 */
package com.syreno.hideme.bill;

/**
 * The outcome of a billing operation: the billing service's response code (0 is OK, negative
 * codes are IabHelper's own errors) and a message.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        // The code is folded into the stored text, so getMessage and toString both show it; for
        // example (3, "Fail") stores "Fail (response: 3)".
        this.message = message + " (response: " + response + ")";
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
