// Stand-in for the host platform's editor of a base-data field's property (kd.bos).
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataPropEdit extends FieldEdit {
    public BasedataPropEdit(String key) {
        super(key);
    }

    public LocaleString getDisplayName() {
        IDataEntityProperty p = getProperty();
        return p == null ? new LocaleString(key) : p.getDisplayName();
    }
}
