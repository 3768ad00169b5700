package com.vmware.sps.qs;

import com.vmware.sps.fault.QsQueryException;

import java.io.InputStream;

/**
 * Turns the result of a QS query into the value the caller wants.
 */
public interface QsQueryResultCallback<T> {

   /**
    * Reads the whole result; the caller closes the stream afterwards.
    *
    * @param inputStream the query result, a root element holding one <code>item</code> per
    *        result
    */
   T resolveQueryResult(InputStream inputStream) throws QsQueryException;
}
