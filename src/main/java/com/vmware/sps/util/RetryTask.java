package com.vmware.sps.util;

/**
 * A unit of work that {@link com.vmware.sps.util.impl.RetryTaskExecutor} runs again when it
 * fails.
 */
public interface RetryTask<T> {

   /**
    * @return the result of one attempt
    * @throws Exception when the attempt fails
    */
   T execute() throws Exception;
}
