/*
 * Carries any failure in making or saving a document as one unchecked exception, with the cause's
 * SQL error code where it has one.
 */
package oracle.xml.sql;

import java.sql.SQLException;

/**
 * Wraps what failed while a document was made or saved; the wrapped exception is its parent.
 */
public class OracleXMLSQLException extends RuntimeException
{
  public OracleXMLSQLException(Exception parent)
  {
    super(parent.getMessage(), parent);
  }

  // The SQL error code of the parent where it is an SQLException, else 0.
  public int getErrorCode()
  {
    return (getCause() instanceof SQLException) ? ((SQLException) getCause()).getErrorCode() : 0;
  }

  public Exception getParentException()
  {
    // The cast always holds, since the only constructor sets an Exception as the cause.
    return (Exception) getCause();
  }
}
