// Stand-in for the Android support library's LocalBroadcastManager: keeps the app's own
// receivers in a list and hands each matching broadcast on to the main thread through a
// framework Handler; nothing leaves the process.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

    private static final Object INSTANCE_LOCK = new Object();
    // One instance for the current application; a new application context (Robolectric makes
    // one per test) replaces it, so old applications are not kept alive.
    private static LocalBroadcastManager instance;

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        volatile boolean unregistered;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<Registration>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public static LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        synchronized (INSTANCE_LOCK) {
            if (instance == null || instance.appContext != app) {
                instance = new LocalBroadcastManager(app);
            }
            return instance;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration r = registrations.get(i);
                if (r.receiver == receiver) {
                    r.unregistered = true;
                    registrations.remove(i);
                }
            }
        }
    }

    public boolean sendBroadcast(final Intent intent) {
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        synchronized (registrations) {
            final List<Registration> targets = new ArrayList<Registration>();
            for (Registration r : registrations) {
                if (r.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    targets.add(r);
                }
            }
            if (targets.isEmpty()) {
                return false;
            }
            // Posted while holding the lock, so broadcasts from several threads keep one order.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Registration r : targets) {
                        if (!r.unregistered) {
                            r.receiver.onReceive(appContext, intent);
                        }
                    }
                }
            });
            return true;
        }
    }
}
