// Stand-in for the host platform's message kind (kd.bos).
package kd.bos.form;

public enum MessageTypes {
    Default
}
