/*
 * Stand-in for the outside type com.vmware.vim.query.core.provider.AtomFeedEntry: one change of
 * one document in a provider's change feed.
 */
package com.vmware.vim.query.core.provider;

import java.io.Serializable;
import java.net.URI;
import java.util.Calendar;

/**
 * A change of the document with the given id.
 */
public abstract class AtomFeedEntry implements Serializable {
   private static final long serialVersionUID = 1L;

   private final URI _objectId;
   private final Calendar _updated;
   private final ChangeType _changeType;

   /**
    * @param objectId id of the changed document, e.g. urn:vmomi:VirtualMachine:vm-1:guid
    * @param updated time of the change
    * @param changeType kind of change
    */
   protected AtomFeedEntry(URI objectId, Calendar updated, ChangeType changeType) {
      _objectId = objectId;
      _updated = updated;
      _changeType = changeType;
   }

   public URI getObjectId() {
      return _objectId;
   }

   public Calendar getUpdated() {
      return _updated;
   }

   public ChangeType getChangeType() {
      return _changeType;
   }

   /**
    * Kinds of change of a document.
    */
   public enum ChangeType {
      CREATE,
      DELETE,
      EDIT
   }
}
