package net.landerio.fivefish.common;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("NewApi")
public abstract class ConcurrentAsyncTask<T, V, Q> extends AsyncTask<T, V, Q> {
    private static final int CORE_POOL_SIZE = 5;
    private static final int MAX_POOL_SIZE = 128;
    private static final int KEEP_ALIVE = 1;

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "ConcurrentAsyncTask #" + mCount.getAndIncrement());
        }
    };

    /**
     * Shared by every executor made below.
     */
    private static final BlockingQueue<Runnable> POOL_WORK_QUEUE = new LinkedBlockingQueue<Runnable>(10);

    @SafeVarargs
    public final void executeConcurrently(T... params) {
        // Each call builds a new executor, yet all of them share one ten-slot queue and one thread
        // counter. A pool starts threads beyond five only once that queue is full. Its idle
        // thread ends after KEEP_ALIVE seconds.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE,
                TimeUnit.SECONDS, POOL_WORK_QUEUE, THREAD_FACTORY);
        executor.allowCoreThreadTimeOut(true);
        executeOnExecutor(executor, params);
    }
}
