// Stand-in for the host database: creates EMP, then calls OracleXMLStore as its SQL wrappers do.
import java.io.BufferedReader;

import oracle.jdbc.driver.OracleDriver;
import oracle.sql.CLOB;

public class Example
{
  public static void main(String[] args) throws Exception
  {
    (new OracleDriver()).defaultConnection().createStatement().execute(
      "create table emp (empno number, ename varchar2(20), comm number)");
    OracleXMLStore.insertXML("EMP", "<ROWSET><ROW><EMPNO>1</EMPNO><ENAME>SMITH</ENAME></ROW>"
      + "<ROW><EMPNO>2</EMPNO><ENAME>ALLEN</ENAME><COMM>300</COMM></ROW></ROWSET>");
    CLOB clob = new CLOB();
    OracleXMLStore.getXML("select * from emp", 0, clob);
    BufferedReader reader = new BufferedReader(clob.getCharacterStream());
    for (String line; (line = reader.readLine()) != null; )
      System.out.println(line);
  }
}
