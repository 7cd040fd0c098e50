package app.billing.client;

/**
 * Outcome of a billing operation: a response code (0 is success; the negative codes are the
 * client's own) and a message.
 */
public class BillingResult {
    public final int responseCode;
    public final String message;

    public BillingResult(int responseCode, String message) {
        this.responseCode = responseCode;
        if (message == null || message.trim().length() == 0) {
            this.message = BillingClient.describeResponse(responseCode);
        } else {
            this.message = message + " (response: " + BillingClient.describeResponse(responseCode) + ")";
        }
    }

    public String toString() {
        return "BillingResult: " + message;
    }
}
