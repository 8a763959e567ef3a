/*
 * Base for retry policies that track how often a transaction was retried and report limit and
 * waiting interval.
 */
package com.miriria.mms.transaction;

public abstract class AbstractRetryScheme {
    public static final int OUTGOING = 0x1;
    public static final int INCOMING = 0x2;
    protected int mRetriedTimes;

    public AbstractRetryScheme(int retriedTimes) {
        mRetriedTimes = retriedTimes;
    }

    public abstract int getRetryLimit();

    public abstract long getWaitingInterval();
}
