/*
 * A RemoteException subtype with only a no-argument constructor.
 */
package com.alibaba.batch;

import android.os.RemoteException;

public class RemoteCallException extends RemoteException {
    public RemoteCallException() {
        super();
    }
}
