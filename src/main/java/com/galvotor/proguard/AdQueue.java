package com.galvotor.proguard;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Loaded ads waiting for their slot, oldest first.
 */
public class AdQueue<T> extends ConcurrentLinkedQueue<T> {
}
