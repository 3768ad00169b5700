package com.vmware.sps.compliance;

import com.vmware.vim.vmomi.core.Future;

/**
 * Checks the parameter of a call before the call is served.
 */
public interface Validator<T> {

   /**
    * @param param the value to check
    * @param future the result of the call; an invalid value completes it with the fault
    * @return true when the value is valid; false after the fault was set on the future
    */
   boolean isValidParam(T param, Future future);
}
