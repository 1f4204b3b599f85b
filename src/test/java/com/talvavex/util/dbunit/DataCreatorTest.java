/*
 * Runs DefaultDataCreator against a file-based H2 database built fresh in a temporary folder
 * before each test. Each test calls makeXmlData and reads the written file back through
 * XmlDataSet. It then checks that only the checking session is still open, which shows the export
 * closed its own connection. The cases cover a whole-database export, a named query export and an
 * unusable URL.
 */
package com.talvavex.util.dbunit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.ITable;
import org.dbunit.dataset.xml.XmlDataSet;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataCreatorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String url;

    private File out;

    @Before
    public void createDatabase() throws Exception {
        // A file path under the per-test folder gives each test its own new database, which is
        // removed with the folder.
        url = "jdbc:h2:" + new File(folder.getRoot(), "db").getAbsolutePath();
        out = new File(folder.getRoot(), "out.xml");
        try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE ITEM(ID INT PRIMARY KEY, NAME VARCHAR(20), NOTE VARCHAR(20))");
            // Row 1 holds XML special characters to test escaping, and NOTE is NULL in row 1 but
            // empty in row 2, so the export must keep the two apart.
            s.execute("INSERT INTO ITEM VALUES(1, 'a&<b>\"c', NULL), (2, 'pen', '')");
            // A second table shows that the full export writes more than one table.
            s.execute("CREATE TABLE SHOP(CODE INT PRIMARY KEY)");
            s.execute("INSERT INTO SHOP VALUES(7)");
        }
    }

    private AbstractDataCreator creator(String jdbcUrl) throws Exception {
        // The jar holding the H2 driver is passed as the class location for the driver.
        String jar = new File(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getPath();
        return new DefaultDataCreator(jar, "org.h2.Driver", jdbcUrl, "sa", "", "PUBLIC");
    }

    private IDataSet read() throws Exception {
        try (InputStream in = new FileInputStream(out)) {
            return new XmlDataSet(in);
        }
    }

    /** The export has closed its connection, so only this one is open. */
    private void assertConnectionClosed() throws Exception {
        try (Connection c = DriverManager.getConnection(url, "sa", "");
                ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
    }

    @Test
    public void writesEveryTable() throws Exception {
        // With the flag false, query and name are null and every table is exported; true means
        // success.
        assertTrue(creator(url).makeXmlData(false, null, null, out.getPath()));
        assertConnectionClosed();
        IDataSet data = read();
        assertEquals(2, data.getTableNames().length);
        ITable item = data.getTable("ITEM");
        assertEquals(3, item.getTableMetaData().getColumns().length);
        assertEquals(2, item.getRowCount());
        assertNull(item.getValue(0, "NOTE"));
        assertEquals("", item.getValue(1, "NOTE"));
        // Values come back from the XML as strings, so the INT code 7 compares as "7".
        assertEquals("7", data.getTable("SHOP").getValue(0, "CODE"));
    }

    @Test
    public void writesQueryResultUnderGivenName() throws Exception {
        assertTrue(creator(url).makeXmlData(true, "SELECT NOTE, NAME FROM ITEM ORDER BY ID", "RESULT",
                out.getPath()));
        assertConnectionClosed();
        ITable result = read().getTable("RESULT");
        // Column order follows the select list, with NOTE before NAME.
        assertEquals("NOTE", result.getTableMetaData().getColumns()[0].getColumnName());
        assertEquals(2, result.getRowCount());
        assertEquals("a&<b>\"c", result.getValue(0, "NAME"));
        assertNull(result.getValue(0, "NOTE"));
        assertEquals("", result.getValue(1, "NOTE"));
        assertEquals("pen", result.getValue(1, "NAME"));
    }

    @Test
    public void rejectedUrlThrowsAndWritesNoFile() throws Exception {
        AbstractDataCreator creator = creator("jdbc:unknown:db");
        // Both the full-export path and the query path must fail on a URL that no driver accepts.
        assertThrows(Exception.class, () -> creator.makeXmlData(false, null, null, out.getPath()));
        assertThrows(Exception.class, () -> creator.makeXmlData(true, "SELECT 1", "R", out.getPath()));
        // A failed export leaves no output file behind.
        assertFalse(out.exists());
    }
}
