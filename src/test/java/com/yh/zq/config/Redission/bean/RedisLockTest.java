/*
 * Exercises RedisLock.tryLockAndRun on one random key: the form that gives up at once when the key
 * is held, the form that waits a given time, the Supplier form that answers a LockRunResult, an
 * expired lease, a thrown exception and an interrupted waiter. holdKey creates contention by
 * having a pooled thread take the key and block inside its runnable until release completes. The
 * test thread goes on only after that thread signals it holds the key. freeKey then completes
 * release, drains the pool and deletes the key.
 */
package com.yh.zq.config.Redission.bean;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;

@SpringBootTest
class RedisLockTest {

    @Autowired
    private RedisLock redisLock;
    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    private final String key = "test:lock:" + UUID.randomUUID();
    private final AtomicBoolean ran = new AtomicBoolean();
    /**
     * One future shared by every holder; completing it lets each blocked runnable return and free
     * the key.
     */
    private final CompletableFuture<Void> release = new CompletableFuture<>();
    /**
     * A cached pool gives each holdKey call its own thread, so a blocked holder never stops
     * another task from starting.
     */
    private final ExecutorService others = Executors.newCachedThreadPool();

    @AfterEach
    void freeKey() throws InterruptedException {
        // Must come before awaitTermination: a holder still blocked on release.join would
        // otherwise keep the pool busy for the whole 5-second wait.
        release.complete(null);
        others.shutdown();
        others.awaitTermination(5, SECONDS);
        stringRedisTemplate.delete(key);
    }

    /** Another thread takes the key, with the given lease, and keeps it until release completes. */
    private Future<Boolean> holdKey(long expireMillis) throws Exception {
        CompletableFuture<Void> held = new CompletableFuture<>();
        Future<Boolean> holder = others.submit(() -> redisLock.tryLockAndRun(key, expireMillis, () -> {
            held.complete(null);
            release.join();
        }));
        // Throws a TimeoutException if the holder never got the key, so no test goes on against a
        // free key.
        held.get(5, SECONDS);
        // Handed back so a test can check whether the holder has finished yet.
        return holder;
    }

    @Test
    void runnableRunsAndFreesKey() {
        assertTrue(redisLock.tryLockAndRun(key, 5000, () -> ran.set(true)));
        assertTrue(ran.get());
        assertFalse(stringRedisTemplate.hasKey(key));
    }

    @Test
    void runnableIsSkippedWhileKeyIsHeld() throws Exception {
        // A 10-second lease outlasts the test, so only completing release frees the key.
        holdKey(10_000);

        assertFalse(redisLock.tryLockAndRun(key, 5000, () -> ran.set(true)));
        assertFalse(ran.get());
    }

    @Test
    void runnableWaitsForHolderWithinWaitTime() throws Exception {
        holdKey(10_000);
        // Completes release after 300 ms, well inside the 5000 ms wait, so the waiter can get the
        // key once the holder returns.
        CompletableFuture.runAsync(() -> release.complete(null), CompletableFuture.delayedExecutor(300, MILLISECONDS));

        assertTrue(redisLock.tryLockAndRun(key, 5000, 5000, MILLISECONDS, () -> ran.set(true)));
        assertTrue(ran.get());
    }

    @Test
    void exceptionReachesCallerAndKeyIsFreed() {
        // A lambda that only throws fits both Runnable and Supplier, so the cast picks the
        // Runnable overload.
        assertThrows(IllegalStateException.class, () -> redisLock.tryLockAndRun(key, 5000, (Runnable) () -> {
            throw new IllegalStateException("boom");
        }));
        assertFalse(stringRedisTemplate.hasKey(key));
    }

    @Test
    void expiredLeaseLetsAnotherCallerIn() throws Exception {
        // Lease of 300 ms against a 600 ms sleep, so the lease has run out while the holder is
        // still inside its runnable.
        Future<Boolean> holder = holdKey(300);
        Thread.sleep(600);

        assertTrue(redisLock.tryLockAndRun(key, 5000, () -> ran.set(true)));
        // The holder is still blocked on release, so the second caller got in only because the
        // lease expired.
        assertFalse(holder.isDone());
    }

    @Test
    void interruptedWaiterAnswersFalseAndKeepsItsFlag() throws Exception {
        holdKey(10_000);
        // Starts true, so a false at the end shows the call itself answered false.
        AtomicBoolean answer = new AtomicBoolean(true);
        AtomicBoolean interrupted = new AtomicBoolean();
        Thread waiter = new Thread(() -> {
            answer.set(redisLock.tryLockAndRun(key, 10_000, 5000, MILLISECONDS, () -> ran.set(true)));
            interrupted.set(Thread.currentThread().isInterrupted());
        });
        waiter.start();
        // Gives the waiter time to start waiting on the held key before it is interrupted.
        Thread.sleep(300);
        waiter.interrupt();
        waiter.join(5000);

        assertFalse(answer.get());
        assertTrue(interrupted.get());
        assertFalse(ran.get());
    }

    @Test
    void supplierAnswersItsValue() {
        // The lambda returns a value, so this picks the Supplier overload, which wraps the answer
        // in a LockRunResult.
        LockRunResult<String> result = redisLock.tryLockAndRun(key, 5000, () -> "done");

        assertTrue(result.isLockSuccess());
        assertEquals("done", result.getRes());
    }

    @Test
    void supplierAnswersNoLockWhileKeyIsHeld() throws Exception {
        holdKey(10_000);

        LockRunResult<String> result = redisLock.tryLockAndRun(key, 5000, () -> "done");

        assertFalse(result.isLockSuccess());
        assertNull(result.getRes());
    }
}
