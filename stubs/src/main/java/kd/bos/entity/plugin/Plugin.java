// Stand-in for the host platform's plug-in registration (kd.bos): a plug-in class of a form.
package kd.bos.entity.plugin;

public class Plugin {
    private String className;
    private boolean enabled = true;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
