/*
 * Polls the inventory's change feed for one VC server and hands each entry to a list of entry
 * notifiers. The stored generation marks where the last poll ended. A ValidationException from
 * getFeed sets it back to 0 and ends the poll, and the next poll at generation 0 calls reset on
 * every notifier before any entry is handled. Each entry's id is checked for vmomi form, and then
 * each notifier in turn has the entry set and update called, so notifiers see one entry at a time.
 */
package com.vmware.sps.qs.notify;

import com.vmware.sps.InventoryService;
import com.vmware.sps.fault.FeedAcquisitionException;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.vim.query.client.exception.ValidationException;
import com.vmware.vim.query.core.provider.pull.PullAtomFeed;
import com.vmware.vim.query.core.provider.pull.PullAtomFeedEntry;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves the info change from the VC server.
 */
public class VcProviderNotifier implements QsInfoNotifier {
   private static Log _logger =
      LogFactory.getLog(VcProviderNotifier.class);

   private InventoryService _inventoryService;

   // generation number to poll information
   private long _generation;

   // vc server guid, which will be used to query information.
   private String _serverGuid;

   // notifies for handle information changing in VC
   private List<AtomFeedEntryNotifier> _notifiers;

   public VcProviderNotifier(InventoryService inventoryService,
                             List<AtomFeedEntryNotifier> notifiers,
                             String vcServerGuid) {
      _generation = 0;
      _inventoryService = inventoryService;
      _notifiers = notifiers;
      _serverGuid = vcServerGuid;
   }

   protected void setVcServerGuid(String serverGuid) {
      _serverGuid = serverGuid;
   }

   private void commitGeneration(long generation) {
      _generation = generation;
   }

   protected long getGeneration() {
      return _generation;
   }

   @Override
   public void update() throws QsQueryException {
      PullAtomFeed feed;

      try {
         feed = _inventoryService.getFeed(getGeneration(), _serverGuid);
      } catch (FeedAcquisitionException e) {
         if (e.getCause() instanceof ValidationException) {
            // We need to update context _generation with 0, since
            // FeedAcquisitionException indicates we need to use
            // _generation=0 to query again.
            if (_logger.isDebugEnabled()) {
               _logger.debug(
                  "Generation number is too old for polling change with"
                  + " VC provider: " + _serverGuid
                  + ", need to retry with generation number 0");
            }
            commitGeneration(0);
            return;
         } else {
            // Any other cause of the feed failure is wrapped and thrown, and the stored generation
            // is left unchanged.
            throw new QsQueryException("Disposing VC provider change error: ",
               e);
         }
      }

      // This test runs before the commit below, so it reflects the generation this feed was
      // requested with.
      if (getGeneration() == 0) {
         // When generation is 0, we need to reset all information in SPS.
         for (AtomFeedEntryNotifier notifier : _notifiers) {
            notifier.reset();
         }
      }
      // The new generation is stored before entries are handled, so if checkQsId or a notifier
      // throws below, the next poll still starts after this feed.
      commitGeneration(feed.getGeneration());

      Iterator<PullAtomFeedEntry> it = feed.getFeedEntries();

      if (_logger.isDebugEnabled()) {
         _logger.debug(
            "Try to get info change notification for VC provider: "
            + _serverGuid);
      }

      while (it.hasNext()) {
         PullAtomFeedEntry entry = it.next();
         // An id that is not valid throws and stops handling of the remaining entries in this
         // feed.
         checkQsId(entry.getObjectId().toString());
         for (AtomFeedEntryNotifier notifier : _notifiers) {
            // The entry must be set before update, because update reads the stored entry.
            notifier.setAtomFeedEntry(entry);
            notifier.update();
         }
      }
   }

   private void checkQsId(String qsId) throws QsQueryException {
      if (_logger.isDebugEnabled()) {
         _logger.debug("qsid is: " + qsId);
      }
      String[] idParts = qsId.split(AtomFeedEntryNotifier.ID_SEPARATOR);
      // Only ids with exactly five ":"-separated parts starting with urn and vmomi pass. For
      // example, urn:vmomi:Datastore:ds-1:X is accepted, while a four-part id is rejected.
      if (idParts.length == 5 && idParts[0].equals("urn")
          && idParts[1].equals("vmomi")) {
         return;
      }
      _logger.error("Invalid uri: " + qsId);
      // qsId not in valid vmomi format
      throw new QsQueryException("Invalid uri: " + qsId);
   }
}
