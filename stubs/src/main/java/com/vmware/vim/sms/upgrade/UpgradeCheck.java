/*
 * Stand-in for the outside storage monitoring container's UpgradeCheck: whether the upgrade step
 * of the process has finished (successfully or not), after which old storage-provider data is no
 * longer rewritten.
 */
package com.vmware.vim.sms.upgrade;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class UpgradeCheck {

   private static Log _logger = LogFactory.getLog(UpgradeCheck.class);

   private static volatile boolean _upgradeComplete;

   private UpgradeCheck() {
   }

   public static void setUpgradeComplete() {
      _upgradeComplete = true;
      _logger.info("Upgrade step complete");
   }

   public static boolean isUpgradeComplete() {
      return _upgradeComplete;
   }
}
