package com.zw.common.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 按任务命名线程的线程池
 */
public class F3ExecutorPool {
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public void executeRunnable(String threadName, Runnable runnable) {
        pool.execute(() -> {
            Thread.currentThread().setName(threadName);
            runnable.run();
        });
    }
}
