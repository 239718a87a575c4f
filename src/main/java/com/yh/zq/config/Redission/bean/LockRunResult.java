/*
 * Carries the outcome of a locked run: whether the lock was taken and, if so, what the action
 * returned.
 */
package com.yh.zq.config.Redission.bean;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class LockRunResult<R> {

    /**
     * 为true时 表示锁成功 然后运行方法 为false时 说明获得锁失败
     */
    private boolean lockSuccess = false;
    /**
     * lockSuccess == true 时的方法运行结果值
     */
    private R res;

    /**
     * The flag is set even when the result is null, so callers test isLockSuccess, not the result.
     */
    public static <R> LockRunResult<R> buildSuccess(R r) {
        LockRunResult<R> res = new LockRunResult<>();
        res.setLockSuccess(true);
        res.setRes(r);
        return res;
    }

    /**
     * The result stays null.
     */
    public static <R> LockRunResult<R> buildGetLockErr() {
        LockRunResult<R> res = new LockRunResult<>();
        res.setLockSuccess(false);
        return res;
    }

    public boolean isLockSuccess() {
        return lockSuccess;
    }

    public R getRes() {
        return res;
    }

    public void setLockSuccess(boolean lockSuccess) {
        this.lockSuccess = lockSuccess;
    }

    public void setRes(R res) {
        this.res = res;
    }
}
