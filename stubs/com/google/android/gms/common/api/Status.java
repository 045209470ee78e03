// Stand-in for Google Play services' Status: a status code (0 is success) with an optional message.
package com.google.android.gms.common.api;

public class Status implements Result {
    private final int mStatusCode;
    private final String mStatusMessage;

    public Status(int statusCode, String statusMessage) {
        mStatusCode = statusCode;
        mStatusMessage = statusMessage;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }

    public boolean isSuccess() {
        // Only 0 counts as success here, while Play services also counts negative codes, such as
        // SUCCESS_CACHE, as success.
        return mStatusCode == 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
