// Stand-in for the host database's driver: its default connection is an H2 connection in this JVM.
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class OracleDriver
{
  /**
   * Each call opens a new connection, unlike the database's own driver, which gives the session's
   * one connection.
   */
  public Connection defaultConnection() throws SQLException
  {
    return DriverManager.getConnection(System.getProperty("db.url",
      "jdbc:h2:mem:xmlstore;MODE=Oracle;DB_CLOSE_DELAY=-1"));
  }
}
