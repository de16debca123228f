package com.galvotor.proguard;

import android.content.Context;

import com.galvotor.PullRequestController;

/** Hands each requested slot the source priority that an earlier config fetch saved. */
public class AdInitializer {

    /**
     * Hands a saved source priority to each slot id that PidConfig lists. The list is walked while
     * holding config.lock.
     */
    public static void init(Context context) {
        PidConfig config = PidConfig.getInstance(context);
        synchronized (config.lock) {
            for (int sid : config.requestSids) {
                // The key is "priotity_" followed by the sid, spelled exactly as written. A value
                // like "a#b" becomes ["a", "b"]. A slot with no saved value keeps its current
                // priority.
                String priority = PrefsStore.getInstance(context).getString("priotity_" + sid, null);
                if (priority != null) {
                    PullRequestController.getInstance(context).updatePriorityChange(sid, priority.split("#"));
                }
            }
        }
    }
}
