package com.bribetra.sdk.manager.executor;

import com.bribetra.sdk.request.RetryableRequest.Priority;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One executor per request priority, made on first use. Retries sleep on its threads, so each is
 * a cached pool rather than a single thread.
 */
public class ExecutorManager {

    private static final ExecutorManager instance = new ExecutorManager();

    /**
     * EnumMap is not thread-safe; only the synchronized getExecutor touches it.
     */
    private final Map<Priority, ExecutorService> executors = new EnumMap<>(Priority.class);

    public static ExecutorManager getInstance() {
        return instance;
    }

    public synchronized ExecutorService getExecutor(Priority priority) {
        // The same pool is returned for a priority on every later call, and this class never shuts
        // it down.
        return this.executors.computeIfAbsent(priority, p -> Executors.newCachedThreadPool());
    }
}
