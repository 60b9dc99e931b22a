// Stand-in for the host platform's open style of a form (kd.bos): the stand-in shows every form the same way.
package kd.bos.form;

/**
 * Every setter drops its value in this stub, unlike the platform's class, which keeps it.
 */
public class OpenStyle {
    public void setShowType(ShowType showType) {
    }

    public void setTargetKey(String targetKey) {
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
    }
}
