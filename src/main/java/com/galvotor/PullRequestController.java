/*
 * Keeps one PullController per slot id in a process-wide singleton, created on first request.
 * Callers such as PkxNative.load and the priority update share the same controller for a given id.
 */
package com.galvotor;

import android.content.Context;
import android.util.SparseArray;

import com.galvotor.proguard.PullController;

/**
 * One PullController per slot id.
 */
public class PullRequestController {
    private static PullRequestController instance;
    private final SparseArray<PullController> controllers = new SparseArray<>();

    /**
     * The context is not used; every caller gets the same instance.
     */
    public static synchronized PullRequestController getInstance(Context context) {
        if (instance == null) {
            instance = new PullRequestController();
        }
        return instance;
    }

    /**
     * Synchronized so two threads asking for a new pid cannot create two controllers for it.
     * Repeated calls return the same object.
     */
    public synchronized PullController getPullController(int pid) {
        PullController controller = controllers.get(pid);
        if (controller == null) {
            controller = new PullController(pid);
            controllers.put(pid, controller);
        }
        return controller;
    }

    /**
     * The source order of a slot, as the config fetch gives it.
     */
    public void updatePriorityChange(int sid, String[] priority) {
        // Creates the controller if none exists yet, so a priority can be set before any ad of the
        // slot loads.
        getPullController(sid).priority = priority;
    }
}
