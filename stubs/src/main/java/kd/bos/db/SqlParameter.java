// Stand-in for the host platform's SQL parameter of the db package: the same as kd.bos.dataentity.SqlParameter.
package kd.bos.db;

public class SqlParameter extends kd.bos.dataentity.SqlParameter {

    public SqlParameter(String name, int dbType, Object value) {
        super(name, dbType, value);
    }
}
