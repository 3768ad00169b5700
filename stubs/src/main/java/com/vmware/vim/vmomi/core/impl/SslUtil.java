/*
 * Stand-in for the outside remote-call runtime's SslUtil: the thumbprint of a certificate, as
 * used to pin a server certificate.
 */
package com.vmware.vim.vmomi.core.impl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class SslUtil {

   private SslUtil() {
   }

   /**
    * @return the SHA-1 digest of the encoded certificate as upper-case hex byte pairs joined by
    *         colons, e.g. {@code 3A:F0:...}
    */
   public static String computeCertificateThumbprint(X509Certificate cert)
         throws CertificateEncodingException {
      byte[] digest;
      try {
         digest = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalStateException(e);
      }
      StringBuilder sb = new StringBuilder(digest.length * 3);
      for (byte b : digest) {
         if (sb.length() > 0) {
            sb.append(':');
         }
         sb.append(String.format("%02X", b & 0xff));
      }
      return sb.toString();
   }
}
