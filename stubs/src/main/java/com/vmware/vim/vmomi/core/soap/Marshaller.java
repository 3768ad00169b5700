/*
 * Stand-in for the outside remote-call runtime's Marshaller: writes a data object as XML.
 */
package com.vmware.vim.vmomi.core.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public interface Marshaller {

   /**
    * Writes the object as one element (no XML declaration) and flushes the writer.
    *
    * @param tag the element name, or null for the object's type name
    */
   void marshal(String tag, Object obj, XMLStreamWriter writer) throws XMLStreamException;
}
