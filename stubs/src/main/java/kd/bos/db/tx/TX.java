// Stand-in for the host platform's transaction scope: opens a handle on the one shared connection.
package kd.bos.db.tx;

public class TX {
    /**
     * requiresNew joins any open handle's transaction in this stub, unlike the platform, where
     * requiresNew runs its own transaction and commits apart from the caller's.
     */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle required() {
        return new TXHandle();
    }
}
