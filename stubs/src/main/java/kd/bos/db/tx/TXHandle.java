// Stand-in for the host platform's transaction handle: nested handles share one transaction, committed when the outermost closes unless one was marked for rollback.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {
    private static int depth;
    private static boolean rollbackPending;

    private boolean rollback;
    private boolean closed;

    TXHandle() {
        synchronized (DB.class) {
            try {
                if (depth == 0) {
                    DB.getConnection().setAutoCommit(false);
                }
                depth++;
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        synchronized (DB.class) {
            if (closed) {
                return;
            }
            closed = true;
            rollbackPending |= rollback;
            if (--depth > 0) {
                return;
            }
            Connection conn = DB.getConnection();
            try {
                if (rollbackPending) {
                    conn.rollback();
                } else {
                    conn.commit();
                }
                conn.setAutoCommit(true);
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            } finally {
                rollbackPending = false;
            }
        }
    }
}
