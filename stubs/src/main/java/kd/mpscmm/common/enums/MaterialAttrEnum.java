// Stand-in for the neighbouring module's material attribute codes (kd.mpscmm): the code a material plan holds in materialattr.
package kd.mpscmm.common.enums;

public enum MaterialAttrEnum {
    COLLABORATIVEPART("10060");

    private final String value;

    MaterialAttrEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
