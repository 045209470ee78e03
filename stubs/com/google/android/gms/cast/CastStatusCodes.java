// Stand-in for Play services' CastStatusCodes: the codes that the Cast stand-ins give, with the
// real API's values.
package com.google.android.gms.cast;

public final class CastStatusCodes {
    public static final int SUCCESS = 0;
    public static final int INVALID_REQUEST = 2001;
    public static final int NOT_ALLOWED = 2003;
    public static final int APPLICATION_NOT_RUNNING = 2005;
}
