// Stand-in for Google Play services' ConnectionResult: why a GoogleApiClient could not connect.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int NETWORK_ERROR = 7;

    private final int mErrorCode;
    private final String mErrorMessage;

    public ConnectionResult(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
