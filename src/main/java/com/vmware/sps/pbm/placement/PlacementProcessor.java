package com.vmware.sps.pbm.placement;

import com.vmware.vim.binding.pbm.fault.PBMFault;

/**
 * A interface for Placement Processor. Processors are run in order as a
 * placement pipeline.
 */
public interface PlacementProcessor {
   /**
    * Uses the same value as PlacementHubFinderImpl.COMMON_NAMESPACE; if either changes, keep them
    * equal.
    */
   public static final String COMMON_NAMESPACE = "com.vmware.pbm.commons";

   /**
    * Each processor in the placement pipeline is called up in the order and
    * processes the requirements remaining in the placement context.
    * If context does not have any more requirements to process, processor
    * will not be called.
    * 
    * @param context A placement context
    * @throws PBMFault when processing fails
    */
   public void process(PlacementContext context) throws PBMFault;

   /**
    * Processor used by the APIs :
    * findMatchingHub
    * findMatchingHubWithSpec 
    * 
    * If context does not have any more constraints to process, processor
    * will not be called.
    * */
   public void process( MatchingContext context);

}
