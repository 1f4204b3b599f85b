package com.talvavex.util.dbunit;

/**
 * 使用例: &lt;driver jar&gt; &lt;driver class&gt; &lt;url&gt; &lt;user&gt; &lt;password&gt; &lt;schema&gt; &lt;save path&gt;
 * [&lt;query&gt; &lt;result name&gt;]
 */
public class Example {
    public static void main(String[] args) throws Exception {
        AbstractDataCreator creator = args[2].matches("jdbc:(mysql|mariadb):.*")
                ? new MySqlDataCreator(args[0], args[1], args[2], args[3], args[4], args[5])
                : new DefaultDataCreator(args[0], args[1], args[2], args[3], args[4], args[5]);
        boolean isSelect = args.length > 8;
        System.out.println(creator.makeXmlData(isSelect, isSelect ? args[7] : null, isSelect ? args[8] : null,
                args[6]));
    }
}
