// Stand-in for the host platform's confirm kind (kd.bos).
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
