/*
 * Saves the rows of an XML document into a table, building one SQL statement per row from that
 * row's own child elements and sending the rows through JDBC batches. save first reads the table's
 * column names and types and maps element names and the key and update lists to the table's
 * spelling. For each row it then picks the columns to set and to match, builds the SQL, and reuses
 * the prepared statement while consecutive rows give the same SQL. The statement and its pending
 * batch stay in fields across calls until the SQL changes or close is called.
 */
package oracle.xml.sql.dml;

import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.xml.sql.OracleXMLSQLException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Inserts, updates or deletes a table's rows from an XML document: each element named with the
 * row tag is a row, and each of its child elements a column's value.
 */
public class OracleXMLSave
{
  // Operations
  private static final int INSERT = 1;
  private static final int UPDATE = 2;
  private static final int DELETE = 3;

  private final Connection conn;
  private final String table;
  /**
   * A batch is sent once it holds this many rows, so 1 or less sends every row on its own.
   */
  private int batchSize = 1;
  /**
   * 0 or less means save never commits.
   */
  private int commitBatch = 0;
  private boolean ignoreCase = false;
  private String dateFormat = "MM/dd/yyyy HH:mm:ss";
  private String rowTag = "ROW";
  private String[] keyColumns = null;
  private String[] updateColumns = null;
  private PreparedStatement statement = null;
  /**
   * Compared with each row's SQL to decide whether statement can be reused.
   */
  private String statementSql = null;
  private int pending = 0; // rows added to the statement's batch and not yet sent

  public OracleXMLSave(Connection conn, String table)
  {
    this.conn = conn;
    this.table = table;
  }

  public void setBatchSize(int size)
  {
    batchSize = size;
  }

  public void setCommitBatch(int size)
  {
    commitBatch = size;
  }

  public void setIgnoreCase(boolean ignore)
  {
    ignoreCase = ignore;
  }

  public void setDateFormat(String pattern)
  {
    dateFormat = pattern;
  }

  public void setRowTag(String tag)
  {
    rowTag = tag;
  }

  public void setKeyColumnList(String[] columns)
  {
    keyColumns = columns;
  }

  public void setUpdateColumnList(String[] columns)
  {
    updateColumns = columns;
  }

  public int insertXML(String xml)
  {
    return save(new StringReader(xml), INSERT);
  }

  public int updateXML(String xml)
  {
    return save(new StringReader(xml), UPDATE);
  }

  public int deleteXML(String xml)
  {
    return save(new StringReader(xml), DELETE);
  }

  public int insertXML(Reader xml)
  {
    return save(xml, INSERT);
  }

  public int updateXML(Reader xml)
  {
    return save(xml, UPDATE);
  }

  public int deleteXML(Reader xml)
  {
    return save(xml, DELETE);
  }

  public void close() throws SQLException
  {
    if (statement != null) statement.close();
    // With statementSql cleared, the next row prepares a new statement even if its SQL is the
    // same.
    statement = null;
    statementSql = null;
  }

  // Returns the number of rows saved; every failure is thrown as an OracleXMLSQLException.
  private int save(Reader xml, int op)
  {
    try
    {
      // The table's columns, as the database reports them, with their SQL types
      Map<String, Integer> types = new LinkedHashMap<String, Integer>();
      try (Statement probe = conn.createStatement())
      {
        // The where clause matches no row, so only the metadata is read; the table name goes into
        // the SQL as given.
        ResultSetMetaData meta = probe.executeQuery("select * from " + table + " where 1 = 0")
          .getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++)
          types.put(meta.getColumnName(i), meta.getColumnType(i));
      }

      List<String> keys = columns(keyColumns, types);
      List<String> updates = columns(updateColumns, types);
      // This SQLException has no vendor code, so getErrorCode on the wrapping exception gives 0.
      if (op == UPDATE && keys == null)
        throw new SQLException("no key columns to update " + table + " by");

      SimpleDateFormat dates = new SimpleDateFormat(dateFormat);
      NodeList rows = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new InputSource(xml)).getElementsByTagName(rowTag);
      int count = 0;
      for (int r = 0; r < rows.getLength(); r++)
      {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        for (Node child = rows.item(r).getFirstChild(); child != null;
             child = child.getNextSibling())
        {
          if (child.getNodeType() != Node.ELEMENT_NODE) continue;
          String column = column(child.getNodeName(), types);
          // getTextContent joins all text below the element; where a column's element appears
          // twice in a row, the later value counts.
          String text = child.getTextContent();
          // Never null, as column() only returns names taken from types.
          int type = types.get(column);
          // An empty element stands for null.
          row.put(column, text.isEmpty() ? null
                  : (type == Types.DATE || type == Types.TIMESTAMP)
                  ? new Timestamp(dates.parse(text).getTime()) : text);
        }

        List<String> set = new ArrayList<String>(row.keySet());
        // Without key columns, an update or delete matches on every column the row gives: a row
        // with EMPNO 2 and ENAME X gives "EMPNO" = ? and "ENAME" = ?, which misses ALLEN's row.
        List<String> where = (keys != null || op == INSERT) ? keys : set;
        if (op == DELETE) set = new ArrayList<String>();
        if (op == UPDATE) set.removeAll(keys);
        // The update column list limits inserts too: with EMPNO and HIRED listed, a row giving
        // EMPNO, ENAME and HIRED inserts only EMPNO and HIRED.
        if (updates != null) set.retainAll(updates);

        String sql;
        if (op == INSERT)
          sql = "insert into " + table + " (" + join(set, "\"%s\"", ", ") + ") values ("
            + join(set, "?", ", ") + ")";
        else if (op == UPDATE)
          sql = "update " + table + " set " + join(set, "\"%s\" = ?", ", ")
            + " where " + join(where, "\"%s\" = ?", " and ");
        else
          sql = "delete from " + table + " where " + join(where, "\"%s\" = ?", " and ");

        // Rows with different elements give different SQL, so the batch built so far is sent
        // before the statement is replaced.
        if (!sql.equals(statementSql))
        {
          count += sendBatch();
          close();
          statement = conn.prepareStatement(sql);
          statementSql = sql;
        }
        List<String> parameters = new ArrayList<String>(set);
        // Parameters follow the SQL: set columns first, then the where columns; a key the row does
        // not give is bound as null.
        if (op != INSERT) parameters.addAll(where);
        for (int i = 0; i < parameters.size(); i++)
          statement.setObject(i + 1, row.get(parameters.get(i)));
        statement.addBatch();
        pending++;
        if (pending >= batchSize)
          count += sendBatch();
        // r counts row elements, so with commitBatch 2 a commit follows rows 2, 4 and so on, and
        // rows after the last multiple are not committed here.
        if (commitBatch > 0 && (r + 1) % commitBatch == 0)
        {
          count += sendBatch();
          conn.commit();
        }
      }
      // The statement stays open after this returns, for the next call or for close.
      return count + sendBatch();
    }
    catch (Exception e)
    {
      throw new OracleXMLSQLException(e);
    }
  }

  // The table's own name for a name: equal, or equal but for case when case is ignored.
  private String column(String name, Map<String, Integer> types) throws SQLException
  {
    for (String column : types.keySet())
      if (column.equals(name) || (ignoreCase && column.equalsIgnoreCase(name)))
        return column;
    throw new SQLException("no column " + name + " in " + table);
  }

  private List<String> columns(String[] names, Map<String, Integer> types) throws SQLException
  {
    if (names == null) return null;
    List<String> columns = new ArrayList<String>();
    for (String name : names)
      columns.add(column(name, types));
    return columns;
  }

  // Each column in format (%s is its name), joined with separator
  private static String join(List<String> columns, String format, String separator)
  {
    StringBuilder text = new StringBuilder();
    for (String column : columns)
      text.append((text.length() > 0) ? separator : "").append(String.format(format, column));
    return text.toString();
  }

  // Sends the rows of the current batch; returns how many rows they changed.
  private int sendBatch() throws SQLException
  {
    int count = 0;
    if (pending > 0)
      for (int changed : statement.executeBatch())
        count += changed;
    pending = 0;
    return count;
  }
}
