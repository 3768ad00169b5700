/*
 * Stand-in for the outside binding type TaskInfo: the state of a task of the inventory server and,
 * once it succeeded, its result.
 */
package com.vmware.vim.binding.vim;

import java.io.Serializable;

public interface TaskInfo extends Serializable {

   /**
    * The vSphere API also has the state running; this stub has no such state.
    */
   enum State {
      queued,
      success,
      error
   }

   State getState();

   void setState(State state);

   Object getResult();

   void setResult(Object result);
}
