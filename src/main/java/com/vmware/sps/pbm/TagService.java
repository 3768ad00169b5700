/*
 * Contract for looking up the tag pairs associated with an object identified by a URI.
 */
package com.vmware.sps.pbm;

import java.net.URI;

public interface TagService {

   public TagInformation[] getAssociatedTags(URI objectId);
}
