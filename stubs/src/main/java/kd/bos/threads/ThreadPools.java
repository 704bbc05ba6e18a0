// Stand-in for the host platform's thread pools: the work runs at once on the calling thread.
package kd.bos.threads;

public class ThreadPools {

    public static void executeOnce(String name, Runnable runnable) {
        runnable.run();
    }
}
