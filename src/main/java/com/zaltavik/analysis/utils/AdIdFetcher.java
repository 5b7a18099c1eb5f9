/*
 * Reads an advertising ID and a limit-tracking flag by binding directly to a service named in
 * ApiNames and sending raw Binder transactions. fetchAdInfo binds with a BinderConnection, whose
 * onServiceConnected callback passes the IBinder through a one-slot blocking queue to the waiting
 * caller. AdIdRemote wraps that binder: transaction 1 returns the ID and transaction 2 the flag.
 * The service is unbound in a finally block, and any failure becomes an IOException.
 */
package com.zaltavik.analysis.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.zaltavik.analysis.strings.ApiNames;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 直接绑定广告 ID 服务读取广告信息，不能在主线程调用
 */
public class AdIdFetcher {
    public static AdInfo fetchAdInfo(Context context) throws Exception {
        // ServiceConnection callbacks arrive on the main thread, so blocking there in getBinder
        // would wait forever for a binder that can never be delivered.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }

        try {
            // The result and any exception are discarded; a missing package does not stop the bind
            // attempt.
            context.getPackageManager().getPackageInfo(ApiNames.GOOGLE_PLAY_PACKAGE, 0);
        } catch (Exception e) {
            // Ignore
        }

        try {
            BinderConnection connection = new BinderConnection();
            Intent intent = new Intent(ApiNames.SERVICE_ACTION);
            intent.setPackage(ApiNames.SERVICE_PACKAGE);
            boolean bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (bound) {
                try {
                    // Blocks with no timeout until onServiceConnected has queued the binder.
                    AdIdRemote remote = new AdIdRemote(connection.getBinder());
                    return new AdInfo(remote.getId(), remote.queryLimitAdTracking(true));
                } finally {
                    context.unbindService(connection);
                }
            }
        } catch (Throwable th) {
            // Ignore
        }

        // Reached when binding returns false or anything above throws; the original cause is not
        // passed on.
        throw new IOException(ApiNames.BINDING_FAILED_MESSAGE);
    }

    public static final class AdInfo {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        AdInfo(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return this.id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return this.limitAdTrackingEnabled;
        }
    }

    private static final class AdIdRemote implements IInterface {
        private IBinder binder;

        public AdIdRemote(IBinder binder) {
            this.binder = binder;
        }

        @Override
        public IBinder asBinder() {
            return binder;
        }

        public String getId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String id;
            try {
                data.writeInterfaceToken(ApiNames.INTERFACE_DESCRIPTOR);
                // The request carries only the interface token; readException rethrows any
                // exception the service reported before the reply string is read.
                binder.transact(1, data, reply, 0);
                reply.readException();
                id = reply.readString();
            } finally {
                // Both pooled parcels are recycled even when the transaction throws.
                reply.recycle();
                data.recycle();
            }

            return id;
        }

        public boolean queryLimitAdTracking(boolean isAdTrackingForced) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            boolean limitAdTracking;
            try {
                data.writeInterfaceToken(ApiNames.INTERFACE_DESCRIPTOR);
                data.writeInt(isAdTrackingForced ? 1 : 0);
                binder.transact(2, data, reply, 0);
                reply.readException();
                // The service answers with an int, and any nonzero value is treated as true.
                limitAdTracking = 0 != reply.readInt();
            } finally {
                reply.recycle();
                data.recycle();
            }

            return limitAdTracking;
        }
    }

    /**
     * The queue holds at most one binder. The consumed flag allows getBinder only once per
     * connection, and a second call throws IllegalStateException.
     */
    private static final class BinderConnection implements ServiceConnection {
        private final LinkedBlockingQueue<IBinder> binderQueue;
        boolean consumed;

        private BinderConnection() {
            consumed = false;
            binderQueue = new LinkedBlockingQueue<>(1);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                binderQueue.put(service);
            } catch (InterruptedException ignored) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        public IBinder getBinder() throws InterruptedException {
            if (consumed) {
                throw new IllegalStateException();
            }

            consumed = true;
            return binderQueue.take();
        }
    }
}
