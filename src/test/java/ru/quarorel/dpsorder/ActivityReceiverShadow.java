/*
 * Shadows every ContextImpl so that a receiver registered from an activity's context is wrapped in
 * a proxy for that context, and the proxy delivers broadcasts with the activity as context.
 * unregisterReceiver looks up the caller's receiver and removes its proxy, so removing it through
 * one activity leaves other activities' registrations in place. Receivers registered from
 * non-activity contexts pass through unchanged.
 */
package ru.quarorel.dpsorder;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * As Android does, a receiver that an activity registers gets that activity as onReceive's context
 * and is registered per activity (Robolectric passes the sender's context and unregisters a
 * receiver object everywhere). Needs the system property robolectric.createActivityContexts=true,
 * which gives every activity its own ContextImpl.
 */
@Implements(className = "android.app.ContextImpl")
public class ActivityReceiverShadow extends ShadowContextImpl {

    @RealObject
    Context realContext;

    /**
     * Maps each original receiver to its proxy for this context only, since each ContextImpl gets
     * its own shadow. Lookups go by identity, because BroadcastReceiver does not override equals.
     */
    private final Map<BroadcastReceiver, BroadcastReceiver> registered = new HashMap<>();

    private BroadcastReceiver forActivity(final BroadcastReceiver receiver) {
        // getOuterContext is read by reflection. It is an activity only when this ContextImpl was
        // created for one, which the required system property arranges for every activity.
        final Object outer = ReflectionHelpers.callInstanceMethod(realContext, "getOuterContext");
        if (!(outer instanceof Activity)) return receiver;
        // Registering the same receiver twice from this context reuses its proxy, so a single
        // unregister removes it.
        BroadcastReceiver proxy = registered.get(receiver);
        if (proxy == null) {
            proxy = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The context the framework passes in is ignored, and the owning activity is
                    // used instead.
                    receiver.onReceive((Activity) outer, intent);
                }
            };
            registered.put(receiver, proxy);
        }
        return proxy;
    }

    @Override
    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return super.registerReceiver(forActivity(receiver), filter);
    }

    @Override
    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler scheduler) {
        return super.registerReceiver(forActivity(receiver), filter, permission, scheduler);
    }

    @Override
    @Implementation
    protected void unregisterReceiver(BroadcastReceiver receiver) {
        BroadcastReceiver proxy = registered.remove(receiver);
        // A receiver that was never proxied here, such as one from a non-activity context, is
        // unregistered as itself.
        super.unregisterReceiver(proxy != null ? proxy : receiver);
    }
}
