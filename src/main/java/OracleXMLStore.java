/*
 * Runs SQL queries whose XML result is written into a CLOB, and applies XML documents to a table
 * as inserts, updates or deletes, through the Oracle XML SQL utility classes. Every option lives
 * in a static field that the setter methods change before a call. The private getXML copies those
 * fields into a new OracleXMLQuery, and createSaveObject copies them into a new OracleXMLSave. The
 * connection, the options and the last error's code and message are shared by all callers and
 * persist between calls until resetOptions or a clear method changes them.
 */
import java.io.BufferedReader;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import oracle.gss.util.NLSLocale;
import oracle.jdbc.driver.OracleDriver;
import oracle.sql.CLOB;
import oracle.xml.sql.OracleXMLSQLException;
import oracle.xml.sql.XSULocale;
import oracle.xml.sql.dataset.OracleXMLDataSetExtJdbc;
import oracle.xml.sql.dml.OracleXMLSave;
import oracle.xml.sql.docgen.OracleXMLDocGenLob;
import oracle.xml.sql.query.OracleXMLQuery;

public class OracleXMLStore
{
  /**
   * Set by the getXML overload that takes a connection, or filled from the driver's default
   * connection when null; later calls reuse it and nothing here closes it.
   */
  private static Connection conn; // tmp connection object
  /**
   * Holds the charset name that setEncodingTag works out the first time; it is reused afterwards
   * and resetOptions does not clear it.
   */
  private static String connEnc = null; // tmp string for connection encoding
  private static String encTag = null; // tmp string for encoding tag
  /**
   * Passing exactly this value to setEncodingTag asks for the runtime's encoding instead of a
   * literal encoding name.
   */
  private static final String DBENCODING = "_";

  // Operations
  private static final int INSERT = 1;
  /**
   * Operation codes matched by the switch in saveXML; any other code makes saveXML return 0
   * without calling the save object.
   */
  private static final int UPDATE = 2;
  private static final int DELETE = 3;

  // Query Options
  private static int maxRows    = -1;
  /**
   * setMaxRows and setSkipRows store -1 for any negative input; both are applied only when docType
   * is 1.
   */
  private static int skipRows   = 0;
  private static String rowSetTag = "ROWSET";
  private static String rowTag    = "ROW";
  /**
   * When null, setRowIdAttrValue is not called on the query; rowIdAttr likewise is applied only
   * when non-null.
   */
  private static String rowIdCol  = null;
  private static String rowIdAttr = "num";
  private static String errorTag  = "ERROR";


  private static final int LOWER_CASE   = 1;
  private static final int UPPER_CASE   = 2;
  private static final int DEFAULT_CASE = 3;
  /**
   * With DEFAULT_CASE neither case method is called on the query.
   */
  private static int       tagcase = DEFAULT_CASE;
  private static String    styleSheet = null;
  /**
   * Used only when styleSheet is also set; it picks the two-argument stylesheet header call.
   */
  private static String    styleSheetType = null;
  private static boolean   nullAttrInd = false;
  private static String    collIdAttr  = null;
  private static boolean   raiseException = false;
  private static boolean   propagateOriginalException = false;
  /**
   * Code and message of the last OracleXMLSQLException caught by a public getXML or saveXML; a
   * later successful call does not clear them, only resetOptions does.
   */
  private static int       errCode = 0;
  private static String    errMsg = null;
  /**
   * Parallel lists: element i of bindNames pairs with element i of bindValues, and they are always
   * created and cleared together.
   */
  private static Vector    bindNames  = null;
  private static Vector    bindValues = null;
  private static Reader    metaHeader = null;
  private static Reader    dataHeader = null;
  private static String    docTag     = "DOCUMENT";
  /**
   * 1 produces a data document; 2 produces metadata with the boolean argument true; any other
   * value produces metadata with false.
   */
  private static int       docType = 1;
  private static String    queryDateFormat = null;
  /**
   * One-shot flag: queryDateFormat reaches only the next query built after setQueryDateFormat.
   */
  private static boolean   updateQueryDateFormat = false;

  // Save options
  private static String dateFormat = "MM/dd/yyyy HH:mm:ss";
  private static boolean ignoreCase = false;
  /**
   * Both batch values are passed to the save object only when greater than zero, so -1 leaves the
   * library defaults.
   */
  private static int batchSize = -1;
  private static int cmtBatch  = -1;
  private static String  lobDuration = "DBMS_LOB.SESSION";
  private static Vector  updColList  = null;
  private static Vector  keyColList  = null;

  public  OracleXMLStore(){ }

  /**
   * Stores the given connection for later calls. On OracleXMLSQLException it records code and
   * message, then rethrows the parent exception when propagation is on and a parent exists,
   * otherwise the caught exception.
   */
  public static void getXML(Connection connection, String xmlQuery, int flag, CLOB xmlCLOB)
    throws Exception
  {
    try
    {
      conn = connection;
      getXML (new StringReader(xmlQuery), flag, xmlCLOB);
    }
    catch (OracleXMLSQLException e)
    {
      Exception e2 = null;
      errCode = e.getErrorCode();
      errMsg  = e.getMessage();
      if (propagateOriginalException && (e2 = e.getParentException()) != null)
        throw e2;
      else
        throw e;
    }
  }

  public static void getXML(CLOB xmlQuery, int flag, CLOB xmlCLOB)
    throws Exception
  {
    // Lazily takes the driver's default connection the first time no connection has been set.
    if (conn == null) // connect to the database
      conn = (new OracleDriver()).defaultConnection();
    try {
      // The query text is read from the CLOB's character stream.
      getXML (xmlQuery.getCharacterStream(), flag, xmlCLOB);
    }
    catch (OracleXMLSQLException e)
    {
      Exception e2 = null;
      errCode = e.getErrorCode();
      errMsg  = e.getMessage();
      if (propagateOriginalException && (e2 = e.getParentException()) != null)
        throw e2;
      else
        throw e;
    }
  }

  public static void getXML(String xmlQuery, int flag, CLOB xmlCLOB)
    throws Exception
  {
    if (conn == null) // connect to the database
      conn = (new OracleDriver()).defaultConnection();
    try {
      getXML (new StringReader(xmlQuery), flag, xmlCLOB);
    }
    catch (OracleXMLSQLException e)
    {
      Exception e2 = null;
      errCode = e.getErrorCode();
      errMsg  = e.getMessage();
      if (propagateOriginalException && (e2 = e.getParentException()) != null)
        throw e2;
      else
        throw e;
    }
  }

  /**
   * A failure while building the dataset is not thrown here; it is handed to the query through
   * setException, and the query is still configured and run with a possibly null dataset.
   */
  private static void getXML(Reader xml, int flag, CLOB clob) throws Exception
  {
    Exception ee = null;
    OracleXMLDataSetExtJdbc data = null;
    try {
      data = new OracleXMLDataSetExtJdbc(conn, new BufferedReader(xml),
                                         bindNames, bindValues);
    } catch (Exception e) { ee = e; }

    OracleXMLQuery query = new OracleXMLQuery(data);
    if (ee != null) query.setException(ee);

    query.setRowsetTag(rowSetTag);
    query.setRowTag(rowTag);
    query.setCollIdAttrName(collIdAttr);
    query.setRaiseException(raiseException);
    query.setErrorTag(errorTag);
    query.useNullAttributeIndicator(nullAttrInd);
    query.setDataHeader(dataHeader, docTag);
    query.setMetaHeader(metaHeader);
    // After applying the format the flag is cleared, so the next query is built without
    // setDateFormat unless setQueryDateFormat is called again.
    if (updateQueryDateFormat) {
      query.setDateFormat(queryDateFormat);
      updateQueryDateFormat = false;
    }

    if (rowIdAttr != null)
      query.setRowIdAttrName(rowIdAttr);

    if (rowIdCol != null)
      query.setRowIdAttrValue(rowIdCol);

    // encTag may be null when setEncodingTag was never called or was given null.
    query.setEncoding(encTag);

    if (tagcase == UPPER_CASE)
      query.useUpperCaseTagNames();
    else if (tagcase == LOWER_CASE)
      query.useLowerCaseTagNames();

    if (styleSheet != null)
    {
      if (styleSheetType != null)
        query.setStylesheetHeader(styleSheet,styleSheetType);
      else
        query.setStylesheetHeader(styleSheet);
    }

    try
    {
      // Row limits apply only to data documents; metadata generation skips them.
      if (docType == 1)
      {
        query.setMaxRows(maxRows);
        query.setSkipRows(skipRows);

        OracleXMLDocGenLob gen = new OracleXMLDocGenLob(conn,clob);
        query.getXML(gen,flag);
        // Flushed inside the try, before the finally block closes the query and the dataset.
        gen.flush();
      }
      else
      {
        OracleXMLDocGenLob gen = new OracleXMLDocGenLob(conn,clob);
        if (docType == 2)
          query.getXMLMetaData(flag,true,gen);
        else
          query.getXMLMetaData(flag,false,gen);
        gen.flush();
      }
    }
    catch (Exception e)
    {
      // fillInStackTrace resets the same exception's trace to this point before rethrowing it.
      e.fillInStackTrace(); throw e;
    }
    finally
    {
      if (query != null) query.close();
      // data is null when its constructor failed, so only a built dataset is closed.
      if (data  != null) data.close();
    }
  }

  public static void getXMLMetaData(CLOB query, int flag,
                                    int withDeclaration, CLOB clob)
    throws Exception
  {
    // Any nonzero withDeclaration selects docType 2, and zero selects 0; the value is set back
    // to 1 on return, thrown or not.
    docType = (withDeclaration != 0) ? 2 : 0;
    try
    {
      // Example: withDeclaration 5 gives docType 2, so the core calls getXMLMetaData(flag, true,
      // gen); 0 gives docType 0 and false.
      getXML(query,flag,clob);
    }
    finally
    {
      docType = 1;
    }
  }

  public static void getXMLMetaData(String query, int flag,
                                    int withDeclaration, CLOB clob)
    throws Exception
  {
    // Same mapping and restore as the CLOB overload; this one goes through the String getXML,
    // which may open the default connection.
    docType = (withDeclaration != 0) ? 2 : 0;
    try
    {
      getXML(query, flag, clob);
    }
    finally
    {
      docType = 1;
    }
  }

  /**
   * A null column name is ignored, but a null value is stored; repeating a name appends another
   * pair rather than replacing the first. Both vectors start with capacity 10 and grow by 10.
   */
  public static void bindValue(String col_name, String value)
  {
    if (col_name == null) return;
    if (bindNames == null)
    {
      bindNames  = new Vector(10,10);
      bindValues = new Vector(10,10);
    }
    bindNames. addElement(col_name);
    bindValues.addElement(value);
  }

  public static void clearBindValues()
  {
    // With both lists null the next dataset is built with no bindings.
    bindNames  = null;
    bindValues = null;
  }

  /**
   * Builds a fresh save object per call from the current save options; the row tag is the same
   * field used by queries.
   */
  private static OracleXMLSave createSaveObject(String table) throws SQLException
  {
    if (conn == null) // connect to the database
      conn = (new OracleDriver()).defaultConnection();

    OracleXMLSave save = new OracleXMLSave(conn, table);
    if (batchSize > 0)
      save.setBatchSize(batchSize);
    if (cmtBatch > 0)
      save.setCommitBatch(cmtBatch);
    save.setIgnoreCase(ignoreCase);
    save.setDateFormat(dateFormat);
    save.setRowTag(rowTag);

    if (keyColList != null)
    {
      // The vector is copied into an array in insertion order, including any duplicates or nulls
      // added by setKeyColumn.
      String[] keys = new String[keyColList.size()];
      for (int i = 0; i < keys.length; i++)
        keys[i] = (String) keyColList.elementAt(i);
      save.setKeyColumnList(keys);
    }

    if (updColList != null)
    {
      String[] upds = new String[updColList.size()];
      for (int j = 0; j < upds.length; j++)
        upds[j] = (String) updColList.elementAt(j);
      save.setUpdateColumnList(upds);
    }

    return save;
  }

  /**
   * Names are appended as given; there is no check for null or duplicates, and only
   * clearKeyColumnList empties the list.
   */
  public static void setKeyColumn(String name)
  {
    if (keyColList == null)
      keyColList = new Vector(10,10);
    keyColList.addElement(name);
  }

  public static void clearKeyColumnList()
  {
    keyColList = null;
  }

  public static void setUpdateColumn(String name)
  {
    if (updColList == null)
      updColList = new Vector(10,10);
    updColList.addElement(name);
  }

  public static void clearUpdateColumnList()
  {
    updColList = null;
  }

  /**
   * Returns the count from the library call for INSERT, UPDATE or DELETE, or 0 for any other op;
   * the finally block closes the save object even after a return or a throw.
   */
  public static int saveXML(String table, String xml, int op) throws Exception
  {
    OracleXMLSave save = null;
    try
    {
      save = createSaveObject(table);
      switch(op)
      {
      case INSERT:
        return(save.insertXML(xml));
      case UPDATE:
        return(save.updateXML(xml));
      case DELETE:
        return(save.deleteXML(xml));
      }
      return 0;
    }
    catch (OracleXMLSQLException e)
    {
      Exception e2 = null;
      errCode = e.getErrorCode();
      errMsg  = e.getMessage();
      if (propagateOriginalException && (e2 = e.getParentException()) != null)
        throw e2;
      else
        throw e;
    }
    finally
    {
      if (save != null) save.close();
    }
  }

  public static int saveXML (String table, CLOB xml, int op) throws Exception
  {
    OracleXMLSave save = null;
    try
    {
      // The stream is opened before the save object exists, so a null CLOB fails here and save
      // stays null.
      Reader xmlReader = xml.getCharacterStream();
      save = createSaveObject(table);
      switch(op)
      {
      case INSERT:
        return(save.insertXML(xmlReader));
      case UPDATE:
        return(save.updateXML(xmlReader));
      case DELETE:
        return(save.deleteXML(xmlReader));
      }
      return 0;
    }
    catch (OracleXMLSQLException e)
    {
      Exception e2 = null;
      errCode = e.getErrorCode();
      errMsg  = e.getMessage();
      if (propagateOriginalException && (e2 = e.getParentException()) != null)
        throw e2;
      else
        throw e;
    }
    finally
    {
      if (save != null) save.close();
    }
  }

  public static int insertXML(String table, String XML) throws Exception
  {
    return (saveXML(table, XML, INSERT));
  }

  public static int insertXML(String table, CLOB XML) throws Exception
  {
    return (saveXML(table, XML, INSERT));
  }


  public static int updateXML(String table, String XML) throws Exception
  {
    return (saveXML(table, XML, UPDATE));
  }

  public static int updateXML(String table, CLOB XML) throws Exception
  {
    return (saveXML(table, XML, UPDATE));
  }

  public static int deleteXML(String table, String XML) throws Exception
  {
    return (saveXML(table, XML, DELETE));
  }

  public static int deleteXML(String table, CLOB XML) throws Exception
  {
    return (saveXML(table, XML, DELETE));
  }

  public static void setRowsetTag(String row_set_tag)
  {
    rowSetTag = row_set_tag; // set the rowset tag
  }

  public static void setRowTag(String row)
  {
    rowTag = row; // set the row tag
  }

  public static void setRowIdAttrName(String rowid_name)
  {
    rowIdAttr = rowid_name;
  }

  public static void setRowIdColumn(String rowid_col)
  {
    rowIdCol = rowid_col; // set the rowid column
  }

  public static void setCollIdAttr(String coll_id)
  {
    collIdAttr = coll_id; // set the collection id attribute
  }

  public static void setRaiseException(int raise_exception)
  {
    // Any nonzero input means true; setting this to true changes how the query reports errors
    // instead of writing an error tag.
    raiseException = (raise_exception == 0) ? false : true;
  }

  public static void useNullAttributeIndicator(int nullInd)
  {
    nullAttrInd = (nullInd == 0) ? false : true;
  }

  public static void propagateOriginalException(int propagate)
  {
    propagateOriginalException = (propagate == 0) ? false : true;
  }

  /**
   * Out-parameters: each array must have at least one slot, since only index 0 is written; an
   * empty array throws ArrayIndexOutOfBoundsException.
   */
  public static void getExceptionContent(int[] err_code, String[] err_msg)
  {
    err_code[0] = errCode;
    err_msg[0]  = errMsg;
  }

  public static void setStylesheetHeader(String xslfilename)
  {
    styleSheet = xslfilename;
  }

  public static void setStylesheetHeaderType(String type)
  {
    styleSheetType = type;
  }

  public static void useLowerCaseTagNames()
  {
    tagcase = LOWER_CASE;
  }

  public static void useUpperCaseTagNames()
  {
    tagcase = UPPER_CASE;
  }

  public static void useDefaultCaseTagNames()
  {
    tagcase = DEFAULT_CASE;
  }

  public static void ignoreTagCase(int ignore)
  {
    ignoreCase = (ignore != 0);
  }

  public static void setErrorTag(String errorsTag)
  {
    errorTag = errorsTag;
  }

  public static void setMaxRows(int rows)
  {
    // Example: -5 becomes -1, while 0 and positive values are kept as given.
    maxRows = rows < 0 ? -1 : rows;
  }

  public static void setSkipRows(int rows)
  {
    // A negative input becomes -1, not the default of 0.
    skipRows = rows < 0 ? -1 : rows;
  }

  public static void setDateFormat(String ddf)
  {
    dateFormat = ddf;
  }

  public static void setQueryDateFormat(String dqf)
  {
    // Setting the flag makes only the next query pick this value up.
    queryDateFormat = dqf;
    updateQueryDateFormat = true;
  }

  public static void setBatchSize(int size)
  {
    batchSize = size;
  }

  public static void setCommitBatch(int size)
  {
    cmtBatch = size;
  }

  public static void setMetaHeader(Reader meta) throws Exception
  {
    if (meta == null)
      metaHeader = null;
    else
      metaHeader = meta;
  }

  /**
   * The tag changes only with a non-null reader; passing null clears the header but keeps the
   * previous docTag.
   */
  public static void setDataHeader(Reader data, String tag) throws Exception
  {
    if (data == null) {
      dataHeader = null;
    } else {
      dataHeader = data;
      docTag = tag;
    }
  }

  public static void setMetaHeader(CLOB meta) throws Exception
  {
    if (meta == null) {
      metaHeader = null;
    } else {
      // The stream is opened now, at setting time, and read when the next query runs.
      metaHeader = meta.getCharacterStream();
    }
  }

  public static void setDataHeader(CLOB data, String tag) throws Exception
  {
    if (data == null) {
      dataHeader = null;
    } else {
      dataHeader = data.getCharacterStream();
      docTag = tag;
    }
  }

  public static void setLobDuration(String duration)
  {
    if (duration == null) return;
    lobDuration = duration;
  }

  /**
   * For the marker value the file.encoding property is mapped to an IANA charset name through
   * NLSLocale, falling back to XSULocale if that method is missing at run time. The result is
   * cached, so later marker calls reuse it; any other value, null included, is stored as given.
   */
  public static void setEncodingTag(String encoding)
  {
    if (encoding != null && encoding.compareTo(DBENCODING) == 0) {
      if (connEnc == null) {
        connEnc = System.getProperty("file.encoding");
        try {
          connEnc =
            (NLSLocale.getInstance()).getIANACharset(1, connEnc);
        } catch (NoSuchMethodError ee) {
          connEnc = XSULocale.getIANACharset(connEnc);
        }
      }
      encTag = connEnc;
    } else {
      encTag = encoding;
    }
  }

  /**
   * Restores the query and save defaults, bindings, headers, docType and error state. It leaves
   * the connection, styleSheetType, raiseException, nullAttrInd, collIdAttr,
   * propagateOriginalException, the batch sizes, the key and update column lists, docTag and the
   * cached charset unchanged.
   */
  public static void resetOptions() {
    maxRows    = -1;
    skipRows   = 0;
    rowSetTag = "ROWSET";
    rowTag    = "ROW";
    rowIdCol  = null;
    rowIdAttr = "num";
    errorTag  = "ERROR";
    encTag = null;

    tagcase = DEFAULT_CASE;
    styleSheet = null;

    ignoreCase = false;
    dateFormat = "MM/dd/yyyy HH:mm:ss";

    queryDateFormat = null;
    updateQueryDateFormat = false;
    clearBindValues();

    dataHeader = null;
    metaHeader = null;
    docType    = 1;
    lobDuration = "DBMS_LOB.SESSION";
    errCode = 0;
    errMsg  = null;
  }
}
