// Stand-in for Google Play billing, which is not here.
package com.common.util;

public class IabResult {
    private final boolean success;
    private final String message;

    public IabResult(boolean success, String message) { this.success = success; this.message = message; }
    public boolean isSuccess() { return success; }
    public boolean isFailure() { return !success; }
    public String getMessage() { return message; }
}
