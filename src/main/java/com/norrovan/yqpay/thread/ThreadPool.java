package com.norrovan.yqpay.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The pool that runs query and refund tasks off the caller's thread.
 */
public class ThreadPool {

    private static ExecutorService executor;

    public static synchronized void startup() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
    }

    public static void runOnPool(Runnable task) {
        executor.execute(task);
    }
}
