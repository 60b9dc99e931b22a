// Stand-in for the host platform's message box answer (kd.bos).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No
}
