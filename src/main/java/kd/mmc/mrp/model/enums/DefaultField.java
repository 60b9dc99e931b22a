package kd.mmc.mrp.model.enums;

/**
 * Standard fields of the rows the registered data sources give: a data source maps each field of its source bill
 * (mrp_billfieldtransfer: sourcefieldflag -> destfieldflag) onto one of these names.
 */
public final class DefaultField {

    /**
     * Only a holder for the nested enum; it is never instantiated.
     */
    private DefaultField() {
    }

    /** The standard columns of a demand or supply row. */
    public enum RequireField {
        BILLID("entryentity.billid"),
        BILLENTRYID("entryentity.billentryid"),
        BILLENTRYSEQ("entryentity.billentryseq"),
        BILLNUMBER("entryentity.billnumber"),
        MATERIAL("entryentity.material"),
        BASEUNIT("entryentity.baseunit"),
        QTY("entryentity.qty"),
        DATE("entryentity.billdate"),
        PRODUCTIONORGUNIT("entryentity.productionorgunit"),
        ENTRYENTITYBILLTYPE("entryentity.billtype"),
        CONFIGUREDCODE("entryentity.configuredcode"),
        TRACKNUMBER("entryentity.tracknumber"),
        MATERIALFLEXPROPS("entryentity.materialflexprops"),
        PROJECTNUMBER("entryentity.projectnumber"),
        WAREHOUSE("entryentity.warehouse"),
        PLANSCOPE("entryentity.planscope");

        /**
         * The dotted key of the standard column under entryentity. It is also the column alias
         * that data sources select, and the map key the rows are read by.
         */
        private final String name;

        RequireField(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /** The field of this name, or null. */
        public static RequireField of(String name) {
            for (RequireField f : values()) {
                if (f.name.equalsIgnoreCase(name)) {
                    return f;
                }
            }
            return null;
        }
    }
}
