// Stand-in for Google Maps' remote-call failure: the unchecked error a map or place call may throw.
package com.google.android.gms.maps.model;

public final class RuntimeRemoteException extends RuntimeException {

    public RuntimeRemoteException(Exception cause) {
        super(cause);
    }
}
