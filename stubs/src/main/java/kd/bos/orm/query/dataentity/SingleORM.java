// Stand-in for the host platform's plain SQL query: the rows as data objects named by the column labels.
package kd.bos.orm.query.dataentity;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;

public class SingleORM {

    public static DynamicObjectCollection query(Object route, String sql, SqlParameter[] params) {
        // The route argument is ignored and every query runs on DBRoute.base, whereas the
        // platform's query uses the route it is given.
        return DB.query(DBRoute.base, sql, params, rs -> ORM.read(rs, null));
    }
}
