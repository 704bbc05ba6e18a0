// Stand-in for the host platform's SQL builder: text with "IN (?, ...)" parts whose values are bound as parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.orm.ORM;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<SqlParameter> params = new ArrayList<>();

    /** Text with its "?" marks and the values they take, in order. */
    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        for (Object value : values) {
            params.add(ORM.parameter(value));
        }
        return this;
    }

    public SqlBuilder appendIn(String column, Object[] values) {
        sql.append(column).append(" IN (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i > 0 ? ", ?" : "?");
            params.add(ORM.parameter(values[i]));
        }
        sql.append(')');
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public SqlParameter[] getParams() {
        return params.toArray(new SqlParameter[0]);
    }
}
