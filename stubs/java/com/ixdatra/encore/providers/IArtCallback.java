package com.ixdatra.encore.providers;

import android.graphics.Bitmap;
import android.os.RemoteException;

/**
 * Stand-in for the host app's provider library: receives the art that a provider loaded.
 */
public interface IArtCallback {
    void onArtLoaded(Bitmap bitmap) throws RemoteException;
}
