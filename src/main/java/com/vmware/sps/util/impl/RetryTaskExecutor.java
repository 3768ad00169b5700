package com.vmware.sps.util.impl;

import com.vmware.sps.util.RetryTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retries a task until it succeeds or the attempt limit is reached.
 */
public class RetryTaskExecutor {
    private final static Log _logger = LogFactory.getLog(RetryTaskExecutor.class);

    /**
     * Execute a specified task with a maximum number of times of retry when exception is caught
     * @param numOfAttempts The maximum number of times that a task could be retried before throwing
     *                      the last exception. -1 means there is no bound on the number of times a
     *                      task be retried.
     * @return The result of the execution of this task.
     * @throws Exception
     */
    public static <T> T execute(int numOfAttempts, int sleepInterval,
                                RetryTask<T> task) throws Exception {
        // count is 1-based and is compared with numOfAttempts only after a failure. With
        // numOfAttempts = 3 the task runs at most three times. With -1 or 0, count never equals
        // it, so retries never stop.
        int count = 1;
        while (true) {
            try {
                return task.execute();
            } catch (Exception e) {
                _logger.error("Task execution failed with exception: ", e);
                if(count == numOfAttempts) {
                    _logger.error("The maximum retry number has been reached, but it still " +
                            "failed with exception ", e);
                    throw e;
                }
                ++count;
                // sleepInterval is in milliseconds. An interrupt during the sleep ends the retries
                // with InterruptedException.
                Thread.sleep(sleepInterval);
            }
        }
    }
}
