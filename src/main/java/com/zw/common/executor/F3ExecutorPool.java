/*
 * Runs tasks on a cached pool of daemon threads, so idle threads never hold the JVM open, renaming
 * the thread before each task.
 */
package com.zw.common.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 按任务命名线程的线程池，守护线程不阻止容器关闭
 */
public class F3ExecutorPool {
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    });

    public void executeRunnable(String threadName, Runnable runnable) {
        pool.execute(() -> {
            // A reused thread keeps this name after the task ends, until the next task renames it.
            Thread.currentThread().setName(threadName);
            runnable.run();
        });
    }
}
