/*
 * Gives the canonical charset name for a Java charset name; an unknown name throws.
 */
package oracle.xml.sql;

import java.nio.charset.Charset;

public class XSULocale
{
  // The IANA name of a Java charset name: "UTF8" gives "UTF-8".
  public static String getIANACharset(String javaName)
  {
    return Charset.forName(javaName).name();
  }
}
