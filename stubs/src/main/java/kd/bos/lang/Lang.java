// Stand-in for the host platform's language enum: the current language comes from the request context.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN("zh-CN"), en_US("en-US"), zh_TW("zh-TW");

    private final String langTag;

    Lang(String langTag) {
        this.langTag = langTag;
    }

    public String getLangTag() {
        return langTag;
    }

    public static Lang get() {
        return RequestContext.get().getLang();
    }
}
