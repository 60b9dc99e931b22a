package kd.mmc.mrp.rpt.enmus;

/**
 * Time buckets of a report scheme (combo values of the scheme's timetype field).
 */
public enum TimeTypeEnum {
    /**
     * The values are the combo keys the scheme stores, not the constant names.
     */
    Day("D"), Week("W"), Month("M");

    private final String value;

    TimeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
