// Stand-in for the host platform's form configuration (kd.bos): caption and plug-ins of a form.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.Plugin;

public class FormConfig {
    private LocaleString caption = new LocaleString("");
    private final List<Plugin> plugins = new ArrayList<>();

    public LocaleString getCaption() {
        return caption;
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }
}
