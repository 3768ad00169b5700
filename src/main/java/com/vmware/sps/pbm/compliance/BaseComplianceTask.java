/*
 * Base for runnable compliance tasks that submit themselves to an executor and keep the returned
 * Future, so callers can later poll whether the task finished or fetch the Future itself.
 */
package com.vmware.sps.pbm.compliance;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for all compliance check tasks that subclass from it.
 *
 */
public abstract class BaseComplianceTask implements Runnable {
   private static final Log _logger = LogFactory.getLog(BaseComplianceTask.class);
   protected Future _future;

   protected Throwable _error;

   public Future getFuture() {
      return _future;
   }

   public void submit (ExecutorService execService) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("Task submitted to Executor service " + this);
      }
      // Each call replaces the stored Future, so only the latest submission is tracked.
      _future = execService.submit(this);
   }

   /**
    * Must follow submit; before that _future is null and this throws NullPointerException.
    */
   public boolean isCompleted() {
      if (_logger.isDebugEnabled()) {
         _logger.debug(this + " Task complete status " + _future.isDone());
      }
      return _future.isDone();
   }
}
