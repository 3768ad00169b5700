/*
 * Stand-in for the outside binding class TaskInfoImpl: the data object behind TaskInfo.
 */
package com.vmware.vim.binding.impl.vim;

import com.vmware.vim.binding.vim.TaskInfo;

/**
 * Only state and result; vSphere's TaskInfo also has error and progress.
 */
public class TaskInfoImpl implements TaskInfo {

   private static final long serialVersionUID = 1L;

   private TaskInfo.State _state;
   private Object _result;

   public TaskInfoImpl() {
   }

   @Override
   public TaskInfo.State getState() {
      return _state;
   }

   @Override
   public void setState(TaskInfo.State state) {
      _state = state;
   }

   @Override
   public Object getResult() {
      return _result;
   }

   @Override
   public void setResult(Object result) {
      _result = result;
   }
}
