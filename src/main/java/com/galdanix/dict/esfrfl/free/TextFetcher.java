/*
 * Reads a URL's whole body as one UTF-8 string. The \\A delimiter makes the stream a single token,
 * and any failure, including an empty body, yields "".
 */
package com.galdanix.dict.esfrfl.free;

import java.net.URL;
import java.util.Scanner;

public class TextFetcher
{
   /**
    * Returns the body at url read as UTF-8 text, or "" when it can't be had.
    */
   public static String downloadText(String url)
   {
      try (Scanner scanner = new Scanner(new URL(url).openStream(), "UTF-8")) {
         return scanner.useDelimiter("\\A").next();
      }
      catch (Exception e) {
         return "";
      }
   }
}
