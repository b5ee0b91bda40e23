package fr.welmevio.connectedpool.com;

import java.util.concurrent.CountDownLatch;

/**
 * Runs the task only after the latch reaches zero.
 */
public class Worker implements Runnable {
    private final CountDownLatch startSignal;
    private Runnable runnable;
    public Worker(CountDownLatch startSignal, Runnable runnable) {
        this.startSignal = startSignal;
        this.runnable = runnable;
    }
    @Override
    public void run() {
        try {
            startSignal.await();
            // If the thread is interrupted while waiting, the task is skipped and the interrupt status is kept.
            doWork();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    void doWork() {
        runnable.run();
    }
}
