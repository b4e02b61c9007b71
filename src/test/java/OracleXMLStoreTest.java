/*
 * Checks, through OracleXMLStore's static calls, the exact text of documents and DTDs made from
 * queries and the rows saved from XML into an EMP table. setUp resets every static option and
 * recreates and refills the table before each test, since options set by one test would otherwise
 * carry into the next. clob and text move strings into and out of a CLOB, and xml runs a query
 * with metaType 0, so with no DTD, and returns the document as text with \n line ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.jdbc.driver.OracleDriver;
import oracle.sql.CLOB;
import oracle.xml.sql.OracleXMLSQLException;
import org.junit.Before;
import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Calls OracleXMLStore as the database does, on a table EMP of two rows.
 */
public class OracleXMLStoreTest
{
  /**
   * SMITH gives no COMM, so that column is null, which lets tests see how nulls are written.
   */
  private static final String ROWS = "<ROWSET><ROW><EMPNO>1</EMPNO><ENAME>SMITH</ENAME></ROW>"
    + "<ROW><EMPNO>2</EMPNO><ENAME>ALLEN</ENAME><COMM>300</COMM></ROW></ROWSET>";
  /**
   * num is the default row id attribute, and every column is optional.
   */
  private static final String DTD = "<!DOCTYPE ROWSET [\n<!ELEMENT ROWSET (ROW)*>\n"
    + "<!ELEMENT ROW (EMPNO?, ENAME?, COMM?)>\n<!ATTLIST ROW num CDATA #REQUIRED>\n"
    + "<!ELEMENT EMPNO (#PCDATA)>\n<!ELEMENT ENAME (#PCDATA)>\n<!ELEMENT COMM (#PCDATA)>\n]>\n";

  private Connection conn;

  @Before
  public void setUp() throws Exception
  {
    OracleXMLStore.resetOptions();
    OracleXMLStore.setRaiseException(0);
    OracleXMLStore.propagateOriginalException(0);
    OracleXMLStore.useNullAttributeIndicator(0);
    OracleXMLStore.setCollIdAttr(null);
    OracleXMLStore.clearKeyColumnList();
    OracleXMLStore.clearUpdateColumnList();
    OracleXMLStore.setBatchSize(0);
    OracleXMLStore.setCommitBatch(0);
    conn = (new OracleDriver()).defaultConnection();
    Statement statement = conn.createStatement();
    statement.execute("drop table if exists emp");
    statement.execute("create table emp (empno number, ename varchar2(20), comm number)");
    // The two rows give different column sets, so the second prepares its own insert after the
    // first is sent; the counts add up to 2.
    assertEquals(2, OracleXMLStore.insertXML("EMP", ROWS));
  }

  private static CLOB clob(String text) throws Exception
  {
    CLOB clob = new CLOB();
    // Writing from position 1 replaces the text from the start.
    Writer writer = clob.setCharacterStream(1);
    writer.write(text);
    writer.close();
    return clob;
  }

  private static String text(CLOB clob) throws Exception
  {
    StringBuilder text = new StringBuilder();
    BufferedReader reader = new BufferedReader(clob.getCharacterStream());
    for (String line; (line = reader.readLine()) != null; )
      text.append(line).append('\n');
    return text.toString();
  }

  private static String xml(String query) throws Exception
  {
    CLOB clob = new CLOB();
    OracleXMLStore.getXML(query, 0, clob);
    return text(clob);
  }

  @Test
  public void writesTheRowsOfAQuery() throws Exception
  {
    // SMITH's null COMM writes no element, since the null indicator is off.
    assertEquals("<?xml version = '1.0'?>\n<ROWSET>\n"
                 + "   <ROW num=\"1\">\n      <EMPNO>1</EMPNO>\n      <ENAME>SMITH</ENAME>\n   </ROW>\n"
                 + "   <ROW num=\"2\">\n      <EMPNO>2</EMPNO>\n      <ENAME>ALLEN</ENAME>\n"
                 + "      <COMM>300</COMM>\n   </ROW>\n</ROWSET>\n", xml("select * from emp"));
  }

  @Test
  public void optionsShapeTheDocument() throws Exception
  {
    OracleXMLStore.setRowsetTag("EMPS");
    OracleXMLStore.setRowTag("E");
    OracleXMLStore.setRowIdAttrName("id");
    OracleXMLStore.setRowIdColumn("ENAME");
    OracleXMLStore.useLowerCaseTagNames();
    OracleXMLStore.useNullAttributeIndicator(1);
    OracleXMLStore.setMaxRows(1);
    OracleXMLStore.setEncodingTag("UTF-8");
    OracleXMLStore.setStylesheetHeader("emp.xsl");
    // Lower case applies to element tags but not to the id attribute; the row id comes from ENAME,
    // maxRows 1 keeps only SMITH, his null COMM becomes an empty element marked NULL="YES", and
    // the stylesheet type defaults to text/xsl.
    assertEquals("<?xml version = '1.0' encoding = 'UTF-8'?>\n"
                 + "<?xml-stylesheet href=\"emp.xsl\" type=\"text/xsl\"?>\n<emps>\n"
                 + "   <e id=\"SMITH\">\n      <empno>1</empno>\n      <ename>SMITH</ename>\n"
                 + "      <comm NULL=\"YES\"/>\n   </e>\n</emps>\n", xml("select * from emp"));

    OracleXMLStore.resetOptions();
    OracleXMLStore.setSkipRows(1);
    OracleXMLStore.setDataHeader(new StringReader("<TITLE>A &amp; B</TITLE>"), "DOC");
    String skipped = xml("select ename from emp");
    // Skipping one row leaves ALLEN with num 2, as positions count skipped rows; the header text
    // is copied as it stands between the DOC start tag and the rowset.
    assertTrue(skipped, skipped.startsWith("<?xml version = '1.0'?>\n<DOC>\n"
                                           + "<TITLE>A &amp; B</TITLE>\n<ROWSET>\n   <ROW num=\"2\">"));
    assertTrue(skipped, skipped.endsWith("</ROW>\n</ROWSET>\n</DOC>\n"));

    OracleXMLStore.resetOptions();
    // The date format holds for the next query only.
    String query = "select timestamp '2024-01-02 03:04:05' as hired, 'a<b' as t from dual";
    OracleXMLStore.setQueryDateFormat("dd.MM.yyyy");
    // 'a<b' comes out escaped as a&lt;b.
    assertTrue(xml(query).contains("<HIRED>02.01.2024</HIRED>\n      <T>a&lt;b</T>"));
    assertTrue(xml(query).contains("<HIRED>2024-01-02 03:04:05</HIRED>"));

    OracleXMLStore.setCollIdAttr("id");
    // Each array item is a TEL_ITEM element, numbered by the id attribute from 1 and indented
    // three spaces deeper than TEL.
    assertTrue(xml("select array['x', 'y'] as tel from dual").contains("      <TEL>\n"
      + "         <TEL_ITEM id=\"1\">x</TEL_ITEM>\n         <TEL_ITEM id=\"2\">y</TEL_ITEM>\n"
      + "      </TEL>\n"));
  }

  @Test
  public void bindsTheValueLastBoundToEachName() throws Exception
  {
    OracleXMLStore.bindValue("EMPNO", "1");
    OracleXMLStore.bindValue("EMPNO", "2");
    CLOB clob = new CLOB();
    // The second bind replaces the first, so only ALLEN's row matches; ':X' sits in quotes and
    // needs no value.
    OracleXMLStore.getXML(clob("select ename from emp where empno = :EMPNO and ename <> ':X'"),
                          0, clob);
    assertTrue(text(clob).contains("<ENAME>ALLEN</ENAME>\n   </ROW>\n</ROWSET>"));
    OracleXMLStore.clearBindValues();
    // With the binds cleared, :EMPNO has no value, and the failure becomes an ERROR element since
    // exceptions are not raised.
    assertTrue(xml("select * from emp where empno = :EMPNO").contains("<ERROR>"));
  }

  @Test
  public void reportsErrors() throws Exception
  {
    OracleXMLStore.setErrorTag("OOPS");
    String error = xml("select * from nothing");
    // The set tag names the error element, and the message is the driver's, which names the
    // missing table.
    assertTrue(error, error.startsWith("<?xml version = '1.0'?>\n<OOPS>") && error.contains("NOTHING"));

    OracleXMLStore.setRaiseException(1);
    int[] code = new int[1];
    String[] message = new String[1];
    try
    {
      xml("select * from nothing");
      fail();
    }
    catch (OracleXMLSQLException e)
    {
      // getExceptionContent fills the arrays with the code and message of the last failure, here
      // the one caught.
      OracleXMLStore.getExceptionContent(code, message);
      assertEquals(42102, code[0]);
      assertEquals(e.getMessage(), message[0]);
    }
    // From here on the driver's SQLException is thrown itself, not the wrapper.
    OracleXMLStore.propagateOriginalException(1);
    try
    {
      xml("select * from nothing");
      fail();
    }
    catch (SQLException e)
    {
      assertEquals(42102, e.getErrorCode());
    }
  }

  @Test
  public void writesTheMetaData() throws Exception
  {
    CLOB clob = new CLOB();
    // metaType 1 with declaration flag 0 gives the DTD alone: no declaration and no rows.
    OracleXMLStore.getXMLMetaData("select * from emp", 1, 0, clob);
    assertEquals(DTD, text(clob));
    OracleXMLStore.setMetaHeader(new StringReader("<!ENTITY a \"b\">"));
    // The same CLOB is written over from the start; the new text is longer, so none of the old
    // remains.
    OracleXMLStore.getXMLMetaData(clob("select * from emp"), 1, 1, clob);
    // The meta header goes just before ]>, inside the internal subset.
    assertEquals("<?xml version = '1.0'?>\n" + DTD.replace("]>", "<!ENTITY a \"b\">\n]>"),
                 text(clob));
    // A failed metadata request leaves later queries writing data
    OracleXMLStore.setRaiseException(1);
    try
    {
      // metaType 0 writes no DTD, so the failure comes from querying the missing table.
      OracleXMLStore.getXMLMetaData("select * from nothing", 0, 0, clob);
      fail();
    }
    catch (OracleXMLSQLException e)
    {
      assertTrue(xml("select * from emp").contains("<ROW num=\"1\">"));
    }
  }

  @Test
  public void writesADocumentThatItsDtdValidates() throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setValidating(true);
    DocumentBuilder parser = factory.newDocumentBuilder();
    // DefaultHandler ignores validity errors, so error rethrows them to fail the test.
    parser.setErrorHandler(new DefaultHandler()
    {
      public void error(SAXParseException e) throws SAXParseException
      {
        throw e;
      }
    });
    // Both settings must validate: with the indicator off, SMITH's COMM is left out, as its
    // optional content allows; with it on, COMM carries NULL="YES", which the DTD must declare.
    for (int nullIndicator = 0; nullIndicator < 2; nullIndicator++)
    {
      OracleXMLStore.useNullAttributeIndicator(nullIndicator);
      CLOB clob = new CLOB();
      OracleXMLStore.getXML(conn, "select * from emp", 1, clob);
      // metaType 1 puts the DTD right before the rowset.
      assertTrue(text(clob).contains("]>\n<ROWSET>\n"));
      parser.parse(new InputSource(clob.getCharacterStream()));
    }
  }

  @Test
  public void updatesAndDeletesByTheKeyColumns() throws Exception
  {
    OracleXMLStore.setKeyColumn("EMPNO");
    // Both rows give the same update of COMM by EMPNO; <COMM/> is empty and so sets null.
    assertEquals(2, OracleXMLStore.updateXML("EMP", clob("<ROWSET><ROW><EMPNO>1</EMPNO>"
      + "<COMM>5</COMM></ROW><ROW><EMPNO>2</EMPNO><COMM/></ROW></ROWSET>")));
    assertTrue(xml("select comm from emp order by empno").contains(
      "<ROW num=\"1\">\n      <COMM>5</COMM>\n   </ROW>\n   <ROW num=\"2\">\n   </ROW>"));
    // With EMPNO as the key, ENAME X plays no part and EMPNO 1 is deleted.
    assertEquals(1, OracleXMLStore.deleteXML("EMP", "<ROW><EMPNO>1</EMPNO><ENAME>X</ENAME></ROW>"));
    OracleXMLStore.clearKeyColumnList();
    // Without keys every given column must match, and ALLEN's ENAME is not X.
    assertEquals(0, OracleXMLStore.deleteXML("EMP", "<ROW><EMPNO>2</EMPNO><ENAME>X</ENAME></ROW>"));
    assertEquals(1, OracleXMLStore.deleteXML("EMP", "<ROW><EMPNO>2</EMPNO><ENAME>ALLEN</ENAME></ROW>"));
  }

  @Test
  public void savesUnderTheTablesNamesAndTheDateFormat() throws Exception
  {
    conn.createStatement().execute("alter table emp add hired date");
    OracleXMLStore.setUpdateColumn("EMPNO");
    OracleXMLStore.setUpdateColumn("HIRED");
    OracleXMLStore.setDateFormat("dd.MM.yyyy");
    OracleXMLStore.setCommitBatch(1);
    String row = "<ROW><empno>3</empno><ENAME>KING</ENAME><HIRED>02.01.2024</HIRED></ROW>";
    try
    {
      OracleXMLStore.insertXML("EMP", row);
      fail();
    }
    catch (OracleXMLSQLException e)
    {
      // Tag case counts by default, so lower-case empno is not a column and the error names it.
      assertTrue(e.getMessage().contains("empno"));
    }
    OracleXMLStore.ignoreTagCase(1);
    // Only EMPNO and HIRED are listed for update, so ENAME is left out of the insert; the query
    // below then shows HIRED right after EMPNO, ENAME being null.
    assertEquals(1, OracleXMLStore.insertXML("EMP", row));
    OracleXMLStore.setQueryDateFormat("dd.MM.yyyy");
    assertTrue(xml("select * from emp where empno = 3")
               .contains("<EMPNO>3</EMPNO>\n      <HIRED>02.01.2024</HIRED>\n   </ROW>"));
  }

  @Test
  public void reportsSaveErrors() throws Exception
  {
    int[] code = new int[1];
    String[] message = new String[1];
    String[] documents = { ROWS, "<ROW>" };
    for (String document : documents)
      try
      {
        // Neither failure carries an SQL code, so both give 0; the key column set in the catch
        // lets the second document get as far as parsing.
        OracleXMLStore.updateXML("EMP", document); // without key columns, then malformed
        fail();
      }
      catch (OracleXMLSQLException e)
      {
        OracleXMLStore.getExceptionContent(code, message);
        assertEquals(0, code[0]);
        OracleXMLStore.setKeyColumn("EMPNO");
      }
    OracleXMLStore.propagateOriginalException(1);
    try
    {
      // The missing table fails at the column probe, and the driver's exception comes through with
      // its own code.
      OracleXMLStore.insertXML("NOTHING", ROWS);
      fail();
    }
    catch (SQLException e)
    {
      assertEquals(42102, e.getErrorCode());
    }
  }
}
