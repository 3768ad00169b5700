/*
 * Stand-in for the outside remote-call runtime's ThumbprintVerifier: decides whether a server
 * certificate, known by its thumbprint, is the expected one.
 */
package com.vmware.vim.vmomi.client.http;

import java.security.cert.X509Certificate;

public interface ThumbprintVerifier {

   /**
    * @param thumbprint the server certificate's thumbprint as
    *        {@link com.vmware.vim.vmomi.core.impl.SslUtil#computeCertificateThumbprint} gives it
    * @return MATCH to accept the server; anything else refuses the connection
    */
   Result verify(String thumbprint);

   /**
    * Told after an accepted check.
    *
    * @param selfSignedHost whether the server certificate is signed by itself
    * @param selfSignedAuth whether the chain ends in a self-signed authority certificate
    */
   void onSuccess(X509Certificate[] chain, String hostname, Result result,
         boolean selfSignedHost, boolean selfSignedAuth);

   enum Result {
      MATCH, MISMATCH
   }
}
