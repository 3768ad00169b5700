/*
 * Stand-in for the outside remote-call runtime's SHA1HashGenerator: a short hash of a secret
 * (such as a session cookie) that can be logged in its place.
 */
package com.vmware.vim.vmomi.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1HashGenerator {

   private static final int TRUNCATED_LENGTH = 8;

   private SHA1HashGenerator() {
   }

   /**
    * @return the first 8 hex digits of the SHA-1 digest of the UTF-8 bytes of the value
    */
   public static String generateTruncated(String value) {
      byte[] digest;
      try {
         digest = MessageDigest.getInstance("SHA-1").digest(
               value.getBytes(StandardCharsets.UTF_8));
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalStateException(e);
      }
      StringBuilder sb = new StringBuilder();
      for (int i = 0; sb.length() < TRUNCATED_LENGTH; i++) {
         sb.append(String.format("%02x", digest[i] & 0xff));
      }
      return sb.toString();
   }
}
