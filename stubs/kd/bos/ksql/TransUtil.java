/*
 * Stand-in for the platform's KSQL translator: no dialect rewriting here. The KSQL is parsed with
 * JSqlParser and the parsed statement is printed back, whatever the target database type; text
 * that does not parse throws SqlTranslateException.
 */
package kd.bos.ksql;

import kd.bos.ksql.exception.SqlTranslateException;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;

public class TransUtil {

    public static String translate(String ksql, int dbType) {
        try {
            return CCJSqlParserUtil.parse(ksql).toString();
        } catch (JSQLParserException e) {
            throw new SqlTranslateException("cannot parse ksql: " + ksql, e);
        }
    }
}
