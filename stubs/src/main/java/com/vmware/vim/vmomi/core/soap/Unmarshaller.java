/*
 * Stand-in for the outside remote-call runtime's unmarshaller: reads back a data object that a
 * Marshaller wrote.
 */
package com.vmware.vim.vmomi.core.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public interface Unmarshaller {

   /**
    * Reads the object whose start element the reader is on, and leaves the reader on its end
    * element.
    *
    * @param expectedType the type the object is read as when its element carries no xsi:type;
    *        null when the document says the type
    */
   Object unmarshal(Class<?> expectedType, XMLStreamReader reader) throws XMLStreamException;
}
