/*
 * Supplies the DbUnit connection for exporting generic JDBC databases such as H2 or PostgreSQL to
 * XML. The constructor passes every setting to the superclass unchanged. The override wraps a
 * given JDBC connection in DbUnit's plain DatabaseConnection, bound to the schema the superclass
 * holds.
 */
package com.talvavex.util.dbunit;

import java.sql.Connection;

import org.dbunit.DatabaseUnitException;
import org.dbunit.database.DatabaseConnection;
import org.dbunit.database.IDatabaseConnection;

/**
 * H2、PostgreSQLなど汎用のデータベース向けにDbUnit XMLを作成する.
 */
public class DefaultDataCreator extends AbstractDataCreator {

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
    public DefaultDataCreator(String classLocation, String jdbcDriver, String url, String userID, String password,
            String schema) {
        super(classLocation, jdbcDriver, url, userID, password, schema);
    }

    @Override
    protected IDatabaseConnection getDatabaseConnection(Connection connection) {
        try {
            // The schema limits DbUnit's table lookups to that schema; the test passes PUBLIC for
            // H2.
            return new DatabaseConnection(connection, getSchema());
        } catch (DatabaseUnitException e) {
            // DatabaseUnitException is checked, so it is rethrown unchecked to fit the override's
            // signature.
            throw new IllegalStateException(e);
        }
    }
}
