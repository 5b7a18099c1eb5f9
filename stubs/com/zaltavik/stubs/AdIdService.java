// Stand-in for the device's advertising-id service (Google Play services' advertising id
// service): a plain Binder answering AdIdFetcher's two transactions, registered with Robolectric
// for the intent AdIdFetcher binds (ApiNames.SERVICE_ACTION in package ApiNames.SERVICE_PACKAGE).
package com.zaltavik.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

public class AdIdService extends Binder {

    // ApiNames.INTERFACE_DESCRIPTOR, SERVICE_ACTION and SERVICE_PACKAGE.
    static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    static final String PACKAGE = "com.google.android.gms";

    /** The id register() hands out. */
    public static final String DEFAULT_ID = "38400000-8cf0-11bd-b23e-10b96e40000d";

    private final String id;
    private final boolean limitAdTracking;

    public AdIdService(String id, boolean limitAdTracking) {
        this.id = id;
        this.limitAdTracking = limitAdTracking;
    }

    /**
     * Transaction 1 answers the id as a string; transaction 2 reads the int flag the caller sends
     * and answers the limit-ad-tracking flag as an int (1 or 0). Both after the interface token.
     */
    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == 1) {
            data.enforceInterface(DESCRIPTOR);
            reply.writeNoException();
            reply.writeString(id);
            return true;
        }
        if (code == 2) {
            data.enforceInterface(DESCRIPTOR);
            data.readInt();
            reply.writeNoException();
            reply.writeInt(limitAdTracking ? 1 : 0);
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }

    /** register(DEFAULT_ID, false). */
    public static AdIdService register() {
        return register(DEFAULT_ID, false);
    }

    /**
     * Makes the current Robolectric application bind this service for AdIdFetcher's intent. The
     * connection is handed over on the binding thread, as AdIdFetcher runs off the main thread and
     * waits for it there.
     */
    public static AdIdService register(String id, boolean limitAdTracking) {
        AdIdService service = new AdIdService(id, limitAdTracking);
        ShadowApplication application = shadowOf((Application) RuntimeEnvironment.getApplication());
        application.setBindServiceCallsOnServiceConnectedDirectly(true);
        application.setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION).setPackage(PACKAGE),
                new ComponentName(PACKAGE, PACKAGE + ".ads.identifier.service.AdvertisingIdService"), service);
        return service;
    }
}
