package com.yh.zq.config.Redission.bean;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs an action only while holding a Redisson lock on a key; a second caller with the same key
 * either waits up to waitTime or skips the action.
 */
public class RedisLock {

    private static final Logger log = LoggerFactory.getLogger(RedisLock.class);

    private RedissonClient redissonClient;

    public RedisLock(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    /**
     * @param key      key
     * @param expire   锁过期时间
     * @param timeUnit 时间单位
     * @param action   运行的方法
     * @return 是否运行了 action
     */
    public boolean tryLockAndRun(String key, long expire, TimeUnit timeUnit, Runnable action) {
        // waitTime 0 means one attempt with no waiting; the action is skipped if the key is
        // already locked.
        return tryLockAndRun(key, 0, expire, timeUnit, action);
    }

    /**
     * 默认 ms
     *
     * @param key    key
     * @param expire 锁过期时间
     * @param action 运行的方法
     * @return 是否运行了 action
     */
    public boolean tryLockAndRun(String key, long expire, Runnable action) {
        return tryLockAndRun(key, 0, expire, TimeUnit.MILLISECONDS, action);
    }

    /**
     * @param key      key
     * @param waitTime 等待锁时间 若超过就不启动运行
     * @param expire   锁过期时间
     * @param timeUnit 时间单位
     * @param action   运行的方法
     * @return 是否运行了 action
     */
    public boolean tryLockAndRun(String key, long waitTime, long expire, TimeUnit timeUnit, Runnable action) {
        RLock lock = redissonClient.getLock(key);
        boolean getLock;
        try {
            // The lease is released automatically after expire in timeUnit, so an action running
            // longer than that loses exclusivity; with expire 5000 in milliseconds the lock lasts
            // 5 seconds.
            getLock = lock.tryLock(waitTime, expire, timeUnit);
        } catch (InterruptedException e) {
            log.error("InterruptedException tryLockAndRun,key:{}", key, e);
            // Restores the interrupt flag so callers can still see the interruption after false is
            // returned.
            Thread.currentThread().interrupt();
            return false;
        }
        if (getLock) {
            try {
                // Exceptions from the action propagate to the caller, but the finally block still
                // unlocks first.
                action.run();
                return true;
            } finally {
                try {
                    // Unlock can fail if the lease already expired or another thread holds the
                    // lock; the failure is only logged so it does not hide the action's result or
                    // exception.
                    lock.unlock();
                } catch (Exception e1) {
                    log.error("unlock err,key:{}", key);
                }
            }
        }
        return false;
    }

    /**
     * @param key      key
     * @param expire   锁过期时间
     * @param timeUnit 时间单位
     * @param action   运行的方法
     * @param <R>      结果类型
     * @return LockRunResult
     */
    public <R> LockRunResult<R> tryLockAndRun(String key, long expire, TimeUnit timeUnit, Supplier<R> action) {
        return tryLockAndRun(key, 0, expire, timeUnit, action);
    }

    /**
     * 默认 ms
     *
     * @param key    key
     * @param expire 锁过期时间
     * @param action 运行的方法
     * @param <R>    结果类型
     * @return LockRunResult
     */
    public <R> LockRunResult<R> tryLockAndRun(String key, long expire, Supplier<R> action) {
        return tryLockAndRun(key, 0, expire, TimeUnit.MILLISECONDS, action);
    }

    /**
     * @param key      key
     * @param waitTime 等待锁时间 若超过就不启动运行
     * @param expire   锁过期时间
     * @param timeUnit 时间单位
     * @param action   运行的方法
     * @param <R>      结果类型
     * @return LockRunResult
     */
    public <R> LockRunResult<R> tryLockAndRun(String key, long waitTime, long expire, TimeUnit timeUnit, Supplier<R> action) {
        RLock lock = redissonClient.getLock(key);
        boolean getLock;
        try {
            // Same waiting and lease rules as the Runnable form.
            getLock = lock.tryLock(waitTime, expire, timeUnit);
        } catch (InterruptedException e) {
            log.error(String.format("InterruptedException tryLockAndRun,key:%s", key), e);
            Thread.currentThread().interrupt();
            return LockRunResult.buildGetLockErr();
        }
        if (getLock) {
            try {
                // The unlock in finally runs after action.get() returns, so the result is computed
                // while the lock is held.
                return LockRunResult.buildSuccess(action.get());
            } finally {
                try {
                    lock.unlock();
                } catch (Exception e1) {
                    log.error("unlock err,key:{}", key);
                }
            }
        } else {
            log.warn("tryLock not get Lock:{}", key);
        }
        return LockRunResult.buildGetLockErr();
    }
}
