// Stand-in for the host platform's tip shown at a field (kd.bos).
package kd.bos.form;

/**
 * Keeps the level, field key, text and a success flag; the type argument is dropped.
 */
public class FieldTip {
    public enum FieldTipsLevel {
        Error
    }

    public enum FieldTipsTypes {
        scope
    }

    private final FieldTipsLevel level;
    private final String fieldKey;
    private final String tip;
    private boolean success;

    public FieldTip(FieldTipsLevel level, FieldTipsTypes type, String fieldKey, String tip) {
        this.level = level;
        this.fieldKey = fieldKey;
        this.tip = tip;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return level + " " + fieldKey + ": " + tip;
    }
}
