/*
 * Exports database contents to a DbUnit-style XML file, either every table or the result of one
 * query. makeXmlData picks the branch. Each branch opens a JDBC connection through a driver loaded
 * by a fresh class loader, wraps it with the subclass's getDatabaseConnection, writes the file,
 * and closes the connection and loader in finally blocks. The loader is kept in a field between
 * getConnection and close, so one export must finish before the next starts on the same instance.
 * Both branches return true whenever they finish, and every failure surfaces as an exception.
 */
package com.talvavex.util.dbunit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import org.dbunit.database.IDatabaseConnection;
import org.dbunit.dataset.Column;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.ITable;
import org.dbunit.dataset.ITableMetaData;
import org.dbunit.dataset.xml.XmlDataSet;

/**
 * Subclasses supply only getDatabaseConnection, which decides how the raw JDBC connection is
 * wrapped for a particular database.
 */
public abstract class AbstractDataCreator {
    /**
     * Path handed to File and turned into the single URL of the driver class loader, so it may
     * name a jar or a directory.
     */
    private String classLocation;

    private String jdbcDriver;

    /** JDBCのURL */
    private String url;

    /** ユーザID */
    private String userID;

    /** パスワード */
    private String password;

    /** スキーマ */
    private String schema;

    /** ドライバを読み込んだクラスローダ */
    private URLClassLoader classLoader;

    /**
     * コンストラクタ
     * 
     * @param classLocation
     *            ドライバが格納されたjarファイルなど
     * @param jdbcDriver
     *            ドライバクラス名
     * @param url
     *            JDBCのURL
     * @param userID
     *            ユーザID
     * @param password
     *            パスワード
     * @param schema
     *            スキーマ
     */
    public AbstractDataCreator(String classLocation, String jdbcDriver, String url, String userID, String password,
            String schema) {
        this.classLocation = classLocation;
        this.jdbcDriver = jdbcDriver;
        this.url = url;
        this.userID = userID;
        this.password = password;
        this.schema = schema;
    }

    private Connection getConnection() throws Exception {
        File path = new File(getClassLocation());
        URL[] urls = { path.toURL() };
        // A new loader is made for every connection and stored so that close can release it after
        // the connection is closed.
        classLoader = new URLClassLoader(urls);
        // The driver instance's connect is called directly, so the driver class only has to be
        // reachable through this loader, not the application's own class path.
        Driver driver = (Driver) classLoader.loadClass(getJdbcDriver()).newInstance();

        Properties prop = new Properties();
        prop.put("user", getUserID());
        prop.put("password", getPassword());

        // Any failure, including a driver that rejects the URL and returns null, is thrown to
        // the caller.
        Connection jdbcConnection = driver.connect(getUrl(), prop);
        if (jdbcConnection == null) {
            throw new SQLException("No suitable driver for " + getUrl());
        }

        return jdbcConnection;
    }

    /**
     * DB接続クラスを取得する
     * 
     * @param connection
     *            DB接続クラス
     * @return IDatabaseConnection DB接続
     */
    protected abstract IDatabaseConnection getDatabaseConnection(Connection connection);

    /**
     * XMLデータを作成する
     * 
     * @param isSelect
     *            select文の結果を出力する場合はtrue、全テーブルを出力する場合はfalse
     * @param query
     *            クエリ
     * @param resultName
     *            結果テーブル名
     * @param savePath
     *            保存先（フルパス）
     * @return 処理結果
     * @throws Exception
     *             異常
     */
    public boolean makeXmlData(boolean isSelect, String query, String resultName, String savePath) throws Exception {
        // When isSelect is false, query and resultName are ignored and the whole data set of the
        // wrapped connection is written.
        if (isSelect) {
            return selectedTableCreator(query, resultName, savePath);
        }
        return allTableCreator(savePath);
    }

    private boolean allTableCreator(String savePath) throws Exception {
        Connection jdbcConnection = null;
        try {
            jdbcConnection = getConnection();
            IDataSet databaseDataSet = getDatabaseConnection(jdbcConnection).createDataSet();
            // The stream is closed in its own finally before the connection, so a failure while
            // writing still releases the file.
            FileOutputStream out = new FileOutputStream(savePath);
            try {
                XmlDataSet.write(databaseDataSet, out);
            } finally {
                out.close();
            }
        } finally {
            close(jdbcConnection);
        }
        return true;
    }

    private boolean selectedTableCreator(String query, String resultName, String savePath) throws Exception {
        PrintWriter writer = null;
        Connection jdbcConnection = null;

        try {
            jdbcConnection = getConnection();
            // If building the query table throws, no output file has been created yet.
            ITable dataTable = getDatabaseConnection(jdbcConnection).createQueryTable(resultName, query);
            writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(savePath), "UTF-8"));
            writer.println("<?xml version='1.0' encoding='UTF-8'?>");
            writer.println("<dataset>");
            // The layout follows DbUnit's XmlDataSet format: column elements first, then one row
            // element per record holding one value or null element per column.
            writer.println("	<table name=\"" + escapeXml(resultName) + "\">");

            ITableMetaData metaData = dataTable.getTableMetaData();

            Column[] column = metaData.getColumns();
            int columnSize = column.length;

            for (int i = 0; i < columnSize; i++) {
                writer.println("		<column>" + escapeXml(column[i].getColumnName()) + "</column>");
            }

            for (int i = 0; i < dataTable.getRowCount(); i++) {
                writer.println("		<row>");

                for (int n = 0; n < columnSize; n++) {
                    // Values are looked up by column name in the same order as the column
                    // elements, so positions in each row line up with them.
                    Object obj = dataTable.getValue(i, column[n].getColumnName());

                    // A database null becomes a null element, which keeps it apart from an empty
                    // string written as an empty value element.
                    if (obj != null) {
                        writer.println("			<value>" + escapeXml(obj.toString()) + "</value>");
                    } else {
                        writer.println("			<null/>");
                    }
                }

                writer.println("		</row>");
            }

            writer.println("	</table>");
            writer.print("</dataset>");
            // The finally block still closes the writer and connection before this value reaches
            // the caller.
            return true;
        } finally {
            if (writer != null) {
                writer.close();
            }
            // The writer is closed first, so the file is flushed even if closing the connection
            // then throws.
            close(jdbcConnection);
        }
    }

    /**
     * DB接続とドライバのクラスローダを閉じる
     * 
     * @param jdbcConnection
     *            DB接続（nullの場合は閉じない）
     * @throws Exception
     *             異常
     */
    private void close(Connection jdbcConnection) throws Exception {
        // The connection is closed before the loader that supplied its driver classes, and the
        // outer finally closes the loader even if closing the connection throws.
        try {
            if (jdbcConnection != null) {
                jdbcConnection.close();
            }
        } finally {
            if (classLoader != null) {
                classLoader.close();
            }
        }
    }

    /**
     * XMLの特殊文字をエスケープする
     * 
     * @param text
     *            対象文字列
     * @return エスケープ後の文字列
     */
    private static String escapeXml(String text) {
        if (text == null) {
            // Null passes through, and string concatenation writes it as the text "null".
            return null;
        }
        // Ampersand is replaced first. For "a<b&c" that gives "a<b&amp;c", then "a&lt;b&amp;c",
        // whereas replacing it last would turn "&lt;" into "&amp;lt;". Apostrophes are left as
        // they are, since the only attribute is written in double quotes.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * classLocationを返します.
     * 
     * @return classLocation
     */
    protected final String getClassLocation() {
        // These getters are final, so subclasses can read the settings but cannot change the
        // values getConnection uses.
        return classLocation;
    }

    /**
     * jdbcDriverを返します.
     * 
     * @return jdbcDriver
     */
    protected final String getJdbcDriver() {
        return jdbcDriver;
    }

    /**
     * urlを返します.
     * 
     * @return url
     */
    protected final String getUrl() {
        return url;
    }

    /**
     * userIDを返します.
     * 
     * @return userID
     */
    protected final String getUserID() {
        return userID;
    }

    /**
     * passwordを返します.
     * 
     * @return password
     */
    protected final String getPassword() {
        return password;
    }

    /**
     * schemaを返します.
     * 
     * @return schema
     */
    protected final String getSchema() {
        return schema;
    }
}
