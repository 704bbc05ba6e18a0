// Stand-in for the host platform's operation log entry: an app log entry with an operation key and a keyword.
package kd.bos.log.api;

public class OpLogAppInfo extends AppLogInfo {
    private String opKey;
    private String keyWord;

    public void setOpName(String opKey, String opName) {
        this.opKey = opKey;
        setOpName(opName);
    }

    public String getOpKey() {
        return opKey;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    @Override
    public String toString() {
        return super.toString() + " opKey=" + opKey + " keyWord=" + keyWord;
    }
}
