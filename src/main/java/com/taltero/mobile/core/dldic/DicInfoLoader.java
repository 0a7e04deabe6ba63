/*
 * Finds services that answer the IDicProvider intent action, binds to them, asks each one for a
 * dictionary and collects the replies keyed by service class name. load chooses the services and
 * binds them. Each DicServiceConnection then calls getDictionary on connect, stores the DicBlob it
 * gets, and unbinds. isLoaded reports completion once the number of collected dictionaries matches
 * the number of remaining connections. cancel unbinds everything. All shared state is guarded by
 * one static lock, which is shared with every instance and connection.
 */
package com.taltero.mobile.core.dldic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.taltero.mobile.core.common.LogGuard;

public final class DicInfoLoader {

    /**
     * Static, so every DicInfoLoader instance and all of their connections serialize on the same
     * monitor.
     */
    private static final Object lock = new Object();

    /**
     * Builds one ProviderInfo per resolved service, in the order PackageManager returns them, and
     * loads each service's label for display.
     */
    public static List<ProviderInfo> listProviders(Context context) {
        List<ProviderInfo> providers = new ArrayList<ProviderInfo>();

        Intent intent = new Intent(IDicProvider.class.getName());

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> services = packageManager.queryIntentServices(intent, 0);

        for (int i = 0, m = services.size(); i < m; ++i) {
            ResolveInfo info = services.get(i);
            String packageName = info.serviceInfo.packageName;
            String className = info.serviceInfo.name;
            String label = info.serviceInfo.loadLabel(packageManager).toString();

            providers.add(new ProviderInfo(packageName, className, label));
        }

        return providers;
    }

    /**
     * A non-static inner class, so it can reach the outer loader's connections and dictionaries
     * maps directly.
     */
    private final class DicServiceConnection implements ServiceConnection {

        private final String packageName;

        private final String className;

        /**
         * Non-null while a binding is active. It is cleared by unbind, after a reply is handled,
         * and on disconnect. The callbacks check it so that a reply arriving after cancel is
         * ignored.
         */
        private Context boundContext;

        DicServiceConnection(String packageName, String className) {
            this.packageName = packageName;
            this.className = className;
        }

        void bind(Context context) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, className));
            synchronized (lock) {
                // boundContext is set before bindService so that onServiceConnected finds it
                // non-null when the service answers.
                boundContext = context;
                context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            }
        }

        void unbind() {
            synchronized (lock) {
                if (boundContext != null) {
                    try {
                        // unbindService throws IllegalArgumentException for a connection that is
                        // not registered; here that is logged rather than propagated.
                        boundContext.unbindService(this);
                    } catch(IllegalArgumentException e) {
                        LogGuard.checkObjectError("DlDicInfoLoader#cancel()",
                                                  e.getLocalizedMessage());
                    }
                    boundContext = null;
                }
            }
        }

        /**
         * Removing a failed connection shrinks the list that isReady counts against. For example,
         * with 3 connections and one failure, 2 remain, and 2 replies are enough to report loaded.
         */
        private void dropConnection() {
            synchronized (lock) {
                if (connections != null) {
                    connections.remove(this);
                }
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ClassLoader loader;
            synchronized (lock) {
                // A null boundContext means the load was cancelled or the service disconnected, so
                // the reply is not requested at all.
                if (boundContext == null) {
                    return;
                }
                // The bound context's class loader is passed to the Bundle so it can unparcel
                // DicParcelable.
                loader = boundContext.getClassLoader();
            }

            try {
                DicBlob b;
                Bundle bundle;
                try {
                    IDicProvider provider = IDicProvider.Stub.asInterface(service);
                    bundle = new Bundle(loader);
                    // The provider fills this Bundle in place; the proxy reads the remote result
                    // back into the same object.
                    provider.getDictionary(bundle);
                } catch (RemoteException e) {
                    // Nothing is recorded for a provider that failed to answer.
                    dropConnection();
                    return;
                }
                // A provider that put nothing under "dldic" is dropped the same way as one that
                // failed.
                DicParcelable p = (DicParcelable) bundle.getParcelable("dldic");
                if (p == null) {
                    dropConnection();
                    return;
                }
                b = p.getDicBlob();
                synchronized (lock) {
                    // Checked again under the lock, because cancel may have run while the remote
                    // call was in progress.
                    if (boundContext != null) {
                        dictionaries.put(name.getClassName(), b);
                    }
                }
            } finally {
                synchronized (lock) {
                    if (boundContext != null) {
                        try {
                            boundContext.unbindService(this);
                        } catch(IllegalArgumentException e) {
                            LogGuard.checkObjectError("DlDicInfoLoader#unbindService()",
                                                      e.getLocalizedMessage());
                        }
                        boundContext = null;
                    }
                    isReady();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (lock) {
                boundContext = null;
            }
        }
    }

    private final Context context;

    /**
     * True from the start of a load until cancel. A new load uses it to decide whether the
     * previous one must be cancelled first.
     */
    private boolean loading;

    /**
     * When set, isReady reports finished regardless of how many replies have arrived.
     */
    private boolean cancelled;

    /**
     * The connections of the current load. It is null before any load and after cancel.
     */
    private ArrayList<DicServiceConnection> connections;

    /**
     * Replies keyed by service class name. Each load replaces it with a fresh map; cancel leaves
     * it in place.
     */
    private Map<String, DicBlob> dictionaries;

    public DicInfoLoader(Context context) {
        this.context = context;
    }

    /**
     * A null set loads from every provider; otherwise only services whose class name is in the set
     * are bound.
     */
    public void load(Set<String> classNames) {
        synchronized (lock) {
            if (loading) {
                cancel();
            }
        }

        boolean needToLoadAll = (classNames == null);
        // An empty set returns here, leaving the previous load cancelled if one was running, so
        // isLoaded reports true.
        if (!needToLoadAll && classNames.size() == 0) {
            return;
        }
        synchronized (lock) {
            loading = true;
            cancelled = false;
            dictionaries = new HashMap<String, DicBlob>();
        }

        // Queries the information for the services.
        Intent intent = new Intent(IDicProvider.class.getName());

        Context context = this.context;
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> services = packageManager.queryIntentServices(intent, 0);

        int m = services.size();
        ArrayList<DicServiceConnection> newConnections
            = new ArrayList<DicServiceConnection>();
        for (int i = 0; i < m; ++i) {
            ResolveInfo info = services.get(i);
            String packageName = info.serviceInfo.packageName;
            String className = info.serviceInfo.name;
            // The filter matches serviceInfo.name only, so the package name plays no part in
            // selection.
            if (needToLoadAll || classNames.contains(className)) {
                newConnections.add(new DicServiceConnection(packageName, className));
            }
        }

        // Binds the services to get dictionaries.
        synchronized (lock) {
            // Binding under the lock means no callback can call dropConnection or isReady until
            // every connection in the list has been bound.
            connections = newConnections;
            for (DicServiceConnection connection : newConnections) {
                connection.bind(context);
            }
        }
    }

    /**
     * Also true before any load and after cancel, because isReady treats those states as finished.
     */
    public boolean isLoaded() {
        synchronized (lock) {
            return isReady();
        }
    }

    /**
     * Returns a copy, so callbacks that arrive later do not change the caller's map. Before the
     * first load the result is an empty map.
     */
    public Map<String, DicBlob> getDictionaries() {
        synchronized (lock) {
            Map<String, DicBlob> map;
            if (dictionaries == null) {
                map = new HashMap<String, DicBlob>();
            }
            else {
                map = new ConcurrentHashMap<String, DicBlob>(dictionaries);
            }
            return map;
        }
    }

    /**
     * Unbinds every active connection and discards the list, but keeps dictionaries, so replies
     * already collected stay available from getDictionaries.
     */
    public void cancel() {
        synchronized (lock) {
            cancelled = true;
            loading = false;
            if (connections != null) {
                for (DicServiceConnection connection : connections) {
                    connection.unbind();
                }
                connections.clear();
                connections = null;
            }
        }
    }

    // True when cancelled, not started, or every bound service has delivered its dictionary.
    private boolean isReady() {
        if (cancelled || connections == null || dictionaries == null) {
            return true;
        }

        int m = connections.size();
        // For example, 3 connections and 2 stored replies give false; once the third reply arrives
        // the counts match and the result is true.
        if (dictionaries.values().size() != m) {
            return false;
        } else {
            return true;
        }
    }
}
