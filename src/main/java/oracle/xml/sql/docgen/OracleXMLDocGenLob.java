/*
 * Streams text into a CLOB from position 1, over what was there; flush closes the stream, so it
 * must follow the last write.
 */
package oracle.xml.sql.docgen;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;

import oracle.sql.CLOB;

/**
 * Writes a document's text into a CLOB, from its start.
 */
public class OracleXMLDocGenLob
{
  private final Writer out;

  public OracleXMLDocGenLob(Connection conn, CLOB clob)
  {
    out = clob.setCharacterStream(1);
  }

  public void write(String text) throws IOException
  {
    out.write(text);
  }

  public void flush() throws IOException
  {
    out.close();
  }
}
