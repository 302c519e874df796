/*
 * Turns rate-limit headers into a pause: update stores the time when calls may resume, and
 * throttle sleeps until then. resumeAt is volatile, so a time set by one thread is seen by others.
 */
package connector.common.http.throttling.impl;

import connector.common.http.throttling.ThrottlingAware;

import java.net.http.HttpResponse;

/**
 * Once an answer's headers say no calls remain, waits the reset header's seconds.
 */
public class ResponseHeaderBasedThrottler implements ThrottlingAware {

    private final String remainingHeader;
    private final String resetHeader;
    private volatile long resumeAt;

    public ResponseHeaderBasedThrottler(final String remainingHeader, final String resetHeader) {
        this.remainingHeader = remainingHeader;
        this.resetHeader = resetHeader;
    }

    public static ResponseHeaderBasedThrottler createDefault() {
        return new ResponseHeaderBasedThrottler("X-RateLimit-Remaining", "X-RateLimit-Reset");
    }

    @Override
    public void throttle() throws InterruptedException {
        // resumeAt starts at 0, so until a limit is seen the wait is negative and nothing sleeps.
        final long wait = resumeAt - System.currentTimeMillis();
        if (wait > 0) {
            Thread.sleep(wait);
        }
    }

    @Override
    public void update(final HttpResponse<?> response) {
        // A missing remaining header counts as 1, so only a value of 0 or less sets a pause. For
        // example, remaining 0 with reset 2 makes the next throttle sleep about 2000 ms. A missing
        // reset header gives no pause, and a non-numeric value throws NumberFormatException.
        if (response.headers().firstValue(remainingHeader).map(Long::parseLong).orElse(1L) <= 0) {
            resumeAt = System.currentTimeMillis() + response.headers().firstValue(resetHeader).map(Long::parseLong).orElse(0L) * 1000;
        }
    }
}
