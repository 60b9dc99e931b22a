// Stand-in for the host platform's message box buttons (kd.bos).
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo, OKCancel
}
