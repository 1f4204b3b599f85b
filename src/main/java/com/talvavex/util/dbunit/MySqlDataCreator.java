package com.talvavex.util.dbunit;

import java.sql.Connection;

import org.dbunit.DatabaseUnitException;
import org.dbunit.database.IDatabaseConnection;
import org.dbunit.ext.mysql.MySqlConnection;

/**
 * MySQL、MariaDB向けにDbUnit XMLを作成する.
 */
public class MySqlDataCreator extends AbstractDataCreator {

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
     *            スキーマ（データベース名）
     */
    public MySqlDataCreator(String classLocation, String jdbcDriver, String url, String userID, String password,
            String schema) {
        super(classLocation, jdbcDriver, url, userID, password, schema);
    }

    @Override
    protected IDatabaseConnection getDatabaseConnection(Connection connection) {
        try {
            return new MySqlConnection(connection, getSchema());
        } catch (DatabaseUnitException e) {
            throw new IllegalStateException(e);
        }
    }
}
