// Stand-in for the host platform's way a form is shown (kd.bos): modal dialog, new tab, inside a container.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, InContainer
}
