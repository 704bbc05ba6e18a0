// Stand-in for the host platform's local cache settings: timeout and size are kept but not enforced.
package kd.bos.cache;

public class CacheConfigInfo {
    private int timeout;
    private int maxMemSize;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setMaxMemSize(int maxMemSize) {
        this.maxMemSize = maxMemSize;
    }
}
