// Stand-in for the host platform's per-user settings: key/value rows of T_BAS_USERCONFIG.
package kd.bos.servicehelper.user;

import java.sql.Types;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class UserConfigServiceHelper {

    /** The user's value of the key, or null when it is not set. */
    public static String getSetting(long userId, String key) {
        return DB.query(DBRoute.base, "SELECT FVALUE FROM T_BAS_USERCONFIG WHERE FUSERID = ? AND FKEY = ?", params(userId, key),
                rs -> rs.next() ? rs.getString(1) : null);
    }

    public static void setSetting(long userId, String key, String value) {
        clearSetting(userId, key);
        DB.update(DBRoute.base, "INSERT INTO T_BAS_USERCONFIG (FUSERID, FKEY, FVALUE) VALUES (?, ?, ?)",
                new SqlParameter[]{new SqlParameter(Types.BIGINT, userId), new SqlParameter(Types.VARCHAR, key), new SqlParameter(Types.VARCHAR, value)});
    }

    public static void clearSetting(long userId, String key) {
        DB.update(DBRoute.base, "DELETE FROM T_BAS_USERCONFIG WHERE FUSERID = ? AND FKEY = ?", params(userId, key));
    }

    private static SqlParameter[] params(long userId, String key) {
        return new SqlParameter[]{new SqlParameter(Types.BIGINT, userId), new SqlParameter(Types.VARCHAR, key)};
    }
}
