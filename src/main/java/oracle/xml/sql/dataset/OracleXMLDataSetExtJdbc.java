/*
 * Runs a query read from a reader after turning each :NAME placeholder outside quoted text into a
 * JDBC parameter, bound as a string to the value last bound under that name. The result set stays
 * open until close closes the statement, which by JDBC also closes its result set.
 */
package oracle.xml.sql.dataset;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rows of a query, whose :NAME placeholders take the values bound under those names.
 */
public class OracleXMLDataSetExtJdbc
{
  // Quoted text and names are passed over; group 1 is a placeholder's name.
  private static final Pattern PLACEHOLDER = Pattern.compile("'[^']*'|\"[^\"]*\"|:(\\w+)");

  private PreparedStatement statement;
  private ResultSet result;

  public OracleXMLDataSetExtJdbc(Connection conn, BufferedReader query, Vector bindNames,
                                 Vector bindValues)
    throws IOException, SQLException
  {
    StringBuilder text = new StringBuilder();
    for (String line; (line = query.readLine()) != null; )
      text.append(line).append('\n');

    StringBuffer sql = new StringBuffer();
    Vector values = new Vector();
    Matcher matcher = PLACEHOLDER.matcher(text);
    while (matcher.find())
    {
      // A quoted match gets no appendReplacement call, so its text is copied unchanged, as in
      // ename <> ':X'.
      if (matcher.group(1) == null) continue;
      // The value last bound under the name counts.
      int index = (bindNames == null) ? -1 : bindNames.lastIndexOf(matcher.group(1));
      if (index < 0)
        throw new SQLException("no value bound to :" + matcher.group(1));
      // Values are gathered in placeholder order, so the n-th ? gets the n-th entry: "empno =
      // :EMPNO and ename <> ':X'" with EMPNO bound to 1 and then 2 becomes "empno = ? and ename <>
      // ':X'" with parameter "2". bindValues must hold each value at its name's index in
      // bindNames.
      values.addElement(bindValues.elementAt(index));
      matcher.appendReplacement(sql, "?");
    }
    matcher.appendTail(sql);

    statement = conn.prepareStatement(sql.toString());
    for (int i = 0; i < values.size(); i++)
      statement.setString(i + 1, (String) values.elementAt(i));
    result = statement.executeQuery();
  }

  public ResultSet getResultSet()
  {
    return result;
  }

  public void close() throws SQLException
  {
    statement.close();
  }
}
