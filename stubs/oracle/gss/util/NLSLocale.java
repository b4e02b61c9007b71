// Stand-in for the host database's NLS locale: gives the IANA name of a Java charset name.
package oracle.gss.util;

import java.nio.charset.Charset;

public class NLSLocale
{
  public static NLSLocale getInstance()
  {
    return new NLSLocale();
  }

  public String getIANACharset(int kind, String javaName)
  {
    return Charset.forName(javaName).name();
  }
}
