/*
 * Turns a result set into XML text. write assembles the whole output in a StringBuilder
 * (declaration, optional stylesheet instruction, optional DTD from the result's metadata, and the
 * rows from document) and hands it to the LOB writer in one call. The setters only change fields
 * that write reads, so they take effect only for calls made after them. dtd and document name
 * elements through the same tag rules, so the DTD describes the rows written, array items and the
 * NULL attribute included.
 */
package oracle.xml.sql.query;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.xml.sql.OracleXMLSQLException;
import oracle.xml.sql.dataset.OracleXMLDataSetExtJdbc;
import oracle.xml.sql.docgen.OracleXMLDocGenLob;

/**
 * Writes the rows of a data set as an XML document, or its DTD, shaped by the options set on it.
 */
public class OracleXMLQuery
{
  // Kinds of metadata
  private static final int DTD = 1;

  private OracleXMLDataSetExtJdbc data;
  private Exception exception = null;
  private String rowsetTag = "ROWSET";
  private String rowTag = "ROW";
  private String rowIdAttrName = "num";
  private String rowIdColumn = null;
  private String collIdAttrName = null;
  private boolean raiseException = false;
  private String errorTag = "ERROR";
  private boolean nullIndicator = false;
  /**
   * Read to its end by the first document that uses it; a later document gets only what the reader
   * still holds, which applies to metaHeader as well.
   */
  private Reader dataHeader = null;
  private String docTag = null;
  private Reader metaHeader = null;
  private SimpleDateFormat dateFormat = null;
  private String encoding = null;
  private int tagCase = 0; // 1 upper, -1 lower, 0 as given
  private String stylesheet = null;
  private String stylesheetType = "text/xsl";
  /**
   * Below 0 means no limit.
   */
  private int maxRows = -1;
  private int skipRows = 0;

  public OracleXMLQuery(OracleXMLDataSetExtJdbc data)
  {
    this.data = data;
  }

  // A failure making the data set, given instead of the document.
  public void setException(Exception e)
  {
    exception = e;
  }

  public void setRowsetTag(String tag)
  {
    rowsetTag = tag;
  }

  public void setRowTag(String tag)
  {
    rowTag = tag;
  }

  public void setCollIdAttrName(String name)
  {
    collIdAttrName = name;
  }

  public void setRaiseException(boolean raise)
  {
    raiseException = raise;
  }

  public void setErrorTag(String tag)
  {
    errorTag = tag;
  }

  public void useNullAttributeIndicator(boolean indicate)
  {
    nullIndicator = indicate;
  }

  public void setDataHeader(Reader header, String tag)
  {
    dataHeader = header;
    docTag = tag;
  }

  public void setMetaHeader(Reader header)
  {
    metaHeader = header;
  }

  public void setDateFormat(String pattern)
  {
    dateFormat = (pattern == null) ? null : new SimpleDateFormat(pattern);
  }

  public void setRowIdAttrName(String name)
  {
    rowIdAttrName = name;
  }

  public void setRowIdAttrValue(String column)
  {
    rowIdColumn = column;
  }

  public void setEncoding(String name)
  {
    encoding = name;
  }

  public void useUpperCaseTagNames()
  {
    tagCase = 1;
  }

  public void useLowerCaseTagNames()
  {
    tagCase = -1;
  }

  public void setStylesheetHeader(String href, String type)
  {
    stylesheet = href;
    stylesheetType = type;
  }

  public void setStylesheetHeader(String href)
  {
    // Keeps the type set before, text/xsl unless changed.
    stylesheet = href;
  }

  public void setMaxRows(int rows)
  {
    maxRows = rows;
  }

  public void setSkipRows(int rows)
  {
    skipRows = rows;
  }

  public void getXML(OracleXMLDocGenLob gen, int metaType) throws IOException
  {
    // metaType 1 adds a DTD before the rows; any other value adds none.
    write(gen, metaType, true, true);
  }

  public void getXMLMetaData(int metaType, boolean withDeclaration, OracleXMLDocGenLob gen)
    throws IOException
  {
    // Writes no rows and no stylesheet instruction, only the declaration if asked and the DTD when
    // metaType is 1.
    write(gen, metaType, withDeclaration, false);
  }

  public void close() throws SQLException
  {
    if (data != null) data.getResultSet().close();
  }

  // The whole text is made first, so a failure leaves no part of the document behind.
  private void write(OracleXMLDocGenLob gen, int metaType, boolean declare, boolean rows)
    throws IOException
  {
    StringBuilder out = new StringBuilder();
    try
    {
      // A failure stored by setException is thrown here, so it takes the same path as one from the
      // query.
      if (exception != null) throw exception;
      ResultSet result = data.getResultSet();
      if (declare) out.append(declaration());
      if (rows && stylesheet != null)
        out.append("<?xml-stylesheet href=\"" + escape(stylesheet) + "\" type=\""
                   + escape(stylesheetType) + "\"?>\n");
      if (metaType == DTD) dtd(out, result.getMetaData());
      if (rows) document(out, result);
    }
    catch (Exception e)
    {
      // When raised, nothing reaches gen; otherwise everything made so far is dropped for the
      // declaration and one error element holding the escaped message.
      if (raiseException) throw new OracleXMLSQLException(e);
      out.setLength(0);
      out.append(declaration() + '<' + tag(errorTag) + '>' + escape(e.getMessage()) + "</"
                 + tag(errorTag) + ">\n");
    }
    gen.write(out.toString());
  }

  private String declaration()
  {
    return "<?xml version = '1.0'" + ((encoding == null) ? "" : " encoding = '" + encoding + "'")
      + "?>\n";
  }

  private void dtd(StringBuilder out, ResultSetMetaData meta) throws Exception
  {
    String row = tag(rowTag);
    StringBuilder columns = new StringBuilder();
    StringBuilder elements = new StringBuilder();
    for (int i = 1; i <= meta.getColumnCount(); i++)
    {
      String name = meta.getColumnLabel(i);
      // Each column is optional, since a null value with the indicator off writes no element.
      columns.append((i > 1) ? ", " : "").append(tag(name)).append('?');
      if (meta.getColumnType(i) == Types.ARRAY)
      {
        // An array column TEL holds zero or more TEL_ITEM elements, which carry the numbering
        // attribute when collIdAttrName is set.
        elements.append(declare(tag(name), "(" + tag(name + "_ITEM") + ")*", null));
        elements.append(declare(tag(name + "_ITEM"), "(#PCDATA)", collIdAttrName));
      }
      else
        elements.append(declare(tag(name), "(#PCDATA)", null));
    }
    // The root is docTag when a data header wraps the rowset; the meta header text goes unescaped
    // into the internal subset, just before ]>.
    out.append("<!DOCTYPE " + tag((dataHeader != null) ? docTag : rowsetTag) + " [\n"
               + "<!ELEMENT " + tag(rowsetTag) + " (" + row + ")*>\n"
               + "<!ELEMENT " + row + " (" + columns + ")>\n"
               + "<!ATTLIST " + row + ' ' + rowIdAttrName + " CDATA #REQUIRED>\n" + elements
               + ((metaHeader != null) ? read(metaHeader) : "") + "]>\n");
  }

  private String declare(String element, String content, String idAttrName)
  {
    String text = "<!ELEMENT " + element + ' ' + content + ">\n";
    if (idAttrName != null)
      text += "<!ATTLIST " + element + ' ' + idAttrName + " CDATA #REQUIRED>\n";
    // Matches element, which writes NULL="YES" on a null value when the indicator is on.
    if (nullIndicator)
      text += "<!ATTLIST " + element + " NULL (YES) #IMPLIED>\n";
    return text;
  }

  private void document(StringBuilder out, ResultSet result) throws Exception
  {
    ResultSetMetaData meta = result.getMetaData();
    if (dataHeader != null)
      out.append('<' + tag(docTag) + ">\n" + read(dataHeader));
    out.append('<' + tag(rowsetTag) + ">\n");
    // num is the row's position in the result, skipped rows included.
    for (int position = 1; result.next(); position++)
    {
      if (position <= skipRows) continue;
      // With skipRows 1 and maxRows 1, position 1 is skipped, position 2 is written with num 2,
      // and position 3 ends the loop since 3 - 1 > 1; maxRows 0 writes no row.
      if (maxRows >= 0 && position - Math.max(skipRows, 0) > maxRows) break;
      // A null value in rowIdColumn gives an empty attribute.
      String id = (rowIdColumn == null) ? String.valueOf(position) : result.getString(rowIdColumn);
      out.append("   <" + tag(rowTag) + ' ' + rowIdAttrName + "=\"" + escape((id == null) ? "" : id)
                 + "\">\n");
      for (int i = 1; i <= meta.getColumnCount(); i++)
      {
        Object value = result.getObject(i);
        if (value instanceof Array)
          value = ((Array) value).getArray();
        else if (value instanceof BigDecimal) // in plain digits, never with an exponent
          value = ((BigDecimal) value).toPlainString();
        else if (!(value instanceof Date && dateFormat != null))
          value = result.getString(i);
        element(out, "      ", meta.getColumnLabel(i), "", value);
      }
      out.append("   </" + tag(rowTag) + ">\n");
    }
    out.append("</" + tag(rowsetTag) + ">\n");
    if (dataHeader != null)
      out.append("</" + tag(docTag) + ">\n");
  }

  // An array's items are elements named after it with _ITEM, numbered once collIdAttrName is set.
  private void element(StringBuilder out, String indent, String name, String attributes,
                       Object value)
  {
    String start = indent + '<' + tag(name) + attributes;
    if (value == null)
    {
      // With the indicator off, a null writes nothing, which the DTD's optional columns allow.
      if (nullIndicator) out.append(start + " NULL=\"YES\"/>\n");
    }
    else if (value instanceof Object[])
    {
      Object[] items = (Object[]) value;
      out.append(start + ">\n");
      for (int i = 0; i < items.length; i++)
        element(out, indent + "   ", name + "_ITEM",
                (collIdAttrName == null) ? "" : " " + collIdAttrName + "=\"" + (i + 1) + '"', items[i]);
      out.append(indent + "</" + tag(name) + ">\n");
    }
    else
    {
      // java.util.Date covers java.sql.Date and Timestamp, so both are formatted with the set
      // pattern.
      String text = (value instanceof Date && dateFormat != null) ? dateFormat.format(value)
        : value.toString();
      out.append(start + '>' + escape(text) + "</" + tag(name) + ">\n");
    }
  }

  private String tag(String name)
  {
    // Only element names pass through here; attribute names such as rowIdAttrName, collIdAttrName
    // and NULL keep their case.
    return (tagCase > 0) ? name.toUpperCase() : (tagCase < 0) ? name.toLowerCase() : name;
  }

  private static String escape(String text)
  {
    // & goes first so that the & of the entities added after it is not escaped again: "a<b"
    // becomes "a&lt;b". Apostrophes stay, as every escaped attribute value here is in double
    // quotes.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
      .replace("\"", "&quot;");
  }

  private static String read(Reader reader) throws IOException
  {
    StringBuilder text = new StringBuilder();
    BufferedReader lines = new BufferedReader(reader);
    // Line ends become \n, and a \n follows the last line even if the text had none.
    for (String line; (line = lines.readLine()) != null; )
      text.append(line).append('\n');
    return text.toString();
  }
}
