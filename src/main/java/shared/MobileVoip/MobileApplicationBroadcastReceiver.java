/*
 * Routes broadcasts to per-action handlers through one platform receiver. Handlers are collected
 * by action name. RegisterReceivers then registers the single receiver once per action on the
 * given context, and UnregisterReceivers removes it; a registered flag makes repeated calls of
 * either one no-ops. Incoming intents are looked up by action and handed to the matching handler,
 * and any throwable is logged instead of propagated.
 */
package shared.MobileVoip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.HashMap;

public class MobileApplicationBroadcastReceiver implements BroadcastSubscription {
    public interface IntentReceiver {
        public void receive(Intent intent);
    }

    /**
     * One receiver instance serves every action. Exceptions from handlers are caught here, so they
     * never escape onReceive.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Debug.Trace(this, "onReceive - context=%s, intent=%s, mContext=%s", context, intent,
                    mContext);
            try {
                onIntentReceived(intent);
            } catch (Throwable t) {
                Log.e("MobileVoip", "", t);
            }
        }
    };

    Context mContext;
    /**
     * One handler per action; adding the same action again replaces the handler. Additions reach
     * the platform only at the next RegisterReceivers.
     */
    private HashMap<String, IntentReceiver> mIntentReceivers = new HashMap<String, MobileApplicationBroadcastReceiver.IntentReceiver>();
    private boolean registered = false;

    public MobileApplicationBroadcastReceiver(Context context) {
        mContext = context;
    }

    public void AddIntentReceiver(String sActionName, IntentReceiver intentReceiver) {
        mIntentReceivers.put(sActionName, intentReceiver);
    }

    public void RemoveIntentReceiver(String sActionName) {
        mIntentReceivers.remove(sActionName);
    }

    public void RegisterReceivers() {
        if (registered) {
            Debug.Trace(this,
                    "unregisterReceivers - ############ ALREADY REGISTERED ############# mContext=%s",
                    mContext);
        } else {
            IntentFilter intentFilter;
            // The action set is read at registration time, so actions added later are not
            // registered until an unregister and a new register. With no actions, nothing is
            // registered but the flag still becomes true.
            for (String action : mIntentReceivers.keySet()) {
                Debug.Trace(this, "registerReceivers - register mReceiver=%s for '%s', mContext=%s",
                        mReceiver, action, mContext);
                intentFilter = new IntentFilter(action);
                mContext.registerReceiver(mReceiver, intentFilter);
            }
            registered = true;
        }
    }

    public void UnregisterReceivers() {
        Debug.Trace(this, "unregisterReceivers");
        if (!registered) {
            Debug.Trace(this,
                    "unregisterReceivers - ############ ALREADY UNREGISTERED #############  (mContext=%s)",
                    mContext);
        } else {
            if (mReceiver != null) {
                for (String action : mIntentReceivers.keySet()) {
                    Debug.Trace(this,
                            "unregisterReceivers - unregister mReceiver=%s for '%s' (mContext=%s)",
                            mReceiver, action, mContext);
                }
                // A single unregister call removes the receiver for every filter it was registered
                // with. The call is skipped when no actions remain.
                if (mIntentReceivers.size() > 0) {
                    Debug.Trace(this, "unregisterReceivers - mReceiver=%s (mContext=%s)", mReceiver,
                            mContext);
                    mContext.unregisterReceiver(mReceiver);
                }
            }
            registered = false;
        }
    }

    private void onIntentReceived(Intent intent) {
        // can be that we still receive intents while this activity is already non-visible/disabled
        if (registered && (mReceiver != null) && (mIntentReceivers.size() != 0)) {
            IntentReceiver intentReceiver = mIntentReceivers.get(intent.getAction());
            if (intentReceiver != null) {
                intentReceiver.receive(intent);
            } else {
                Debug.Trace(this, "onIntentReceived - No receiver found for intent=%s", intent);
            }
        } else {
            Debug.Trace(this,
                    "onIntentReceived - ############ NOT REGISTERED while receiving intent=%s ############# (mContext=%s)",
                    intent, mContext);
        }
    }

    @Override
    public void Add(String sAction, IntentReceiver intentReceiver) {
        mIntentReceivers.put(sAction, intentReceiver);
    }

    public boolean isRegistered() {
        return registered;
    }
}
