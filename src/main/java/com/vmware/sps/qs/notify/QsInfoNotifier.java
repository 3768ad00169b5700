package com.vmware.sps.qs.notify;

import com.vmware.sps.fault.QsQueryException;

/**
 * QS notifier which will handle all change information.
 */
public interface QsInfoNotifier {
   /**
    * update information which can be consumed by SPS.
    *
    * @throws QsQueryException exceptions occurs in updating information
    *
    */
   void update() throws QsQueryException;
}
