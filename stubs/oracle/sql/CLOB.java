// Stand-in for the host database's CLOB: a character large object held in memory.
package oracle.sql;

import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

public class CLOB
{
  private final StringBuffer text = new StringBuffer();

  public CLOB() { }

  public Reader getCharacterStream()
  {
    return new StringReader(text.toString());
  }

  // Writes over the text from position pos, 1 being the start.
  public Writer setCharacterStream(final long pos)
  {
    return new Writer()
    {
      private int at = (int) pos - 1;

      public void write(char[] buffer, int offset, int length)
      {
        text.replace(at, at + length, new String(buffer, offset, length));
        at += length;
      }

      public void flush() { }

      // Writes land in the text at once, so close does nothing here; a database CLOB's writer
      // buffers until flush or close.
      public void close() { }
    };
  }
}
