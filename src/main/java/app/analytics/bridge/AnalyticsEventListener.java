/*
 * Routes one logged analytics event to one of two message targets, chosen by kind. Kind 0 forwards
 * a name found in a HotSpot's item set under the key events, after NameMapper translation. Any
 * other kind forwards the whole event (name, timestamp, params) unless it has no origin or its
 * name is excluded.
 */
package app.analytics.bridge;

import android.os.Bundle;

import app.tasks.EventObserver;
import app.tasks.NameMapper;

import callbacks.CallbackHolder;

import collect.NameSet;

import java.util.HashSet;

import shared.HotSpot;

public final class AnalyticsEventListener implements EventObserver {
    public final int kind;
    public final Object owner;

    public AnalyticsEventListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onEvent(long timestamp, Bundle bundle, String origin, String name) {
        int i = kind;
        Object obj = owner;
        switch (i) {
            case 0:
                HotSpot hotSpot = (HotSpot) obj;
                // A name not in the set sends nothing; with items {a, b}, event c is dropped.
                if (((HashSet) hotSpot.items).contains(name)) {
                    Bundle bundle2 = new Bundle();
                    NameSet excluded = EventFilter.excludedNames;
                    String mapped = NameMapper.translate(name, NameMapper.sourceNames, NameMapper.targetNames);
                    // translate may return null, and then the original name is sent unchanged.
                    if (mapped != null) {
                        name = mapped;
                    }
                    bundle2.putString("events", name);
                    ((HotSpot) hotSpot.target).send(2, bundle2);
                    return;
                }
                return;
            default:
                if (origin == null || EventFilter.excludedNames.contains(name)) {
                    return;
                }
                Bundle bundle3 = new Bundle();
                bundle3.putString("name", name);
                bundle3.putLong("timestampInMillis", timestamp);
                bundle3.putBundle("params", bundle);
                // For this kind owner must be a CallbackHolder; the cast fails otherwise.
                CallbackHolder holder = (CallbackHolder) obj;
                ((HotSpot) holder.handler).send(3, bundle3);
                return;
        }
    }
}
