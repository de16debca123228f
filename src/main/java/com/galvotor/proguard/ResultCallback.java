/*
 * Generic callback reporting, for a slot id, a typed result or a failure.
 */
package com.galvotor.proguard;

interface ResultCallback<T> {
    void onSuccess(int sid, T result);

    void onFailure(int sid);
}
