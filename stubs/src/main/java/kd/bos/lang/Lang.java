// Stand-in for the host platform's current language (kd.bos): the `lang` of the current user's bos_user record, else Chinese.
package kd.bos.lang;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class Lang {
    private final String langTag;

    private Lang(String langTag) {
        this.langTag = langTag;
    }

    public static Lang get() {
        DynamicObject user = Store.copyOut("bos_user", RequestContext.get().getCurrUserId());
        Object tag = user == null ? null : user.get("lang");
        return new Lang(Values.blank(tag) ? "zh_CN" : tag.toString());
    }

    public String getLangTag() {
        return langTag;
    }
}
