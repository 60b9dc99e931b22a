// Stand-in for the host platform's form operation (kd.bos): key, type, name and its option variables.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;

public class FormOperate extends AbstractOperate {
    private final String type;
    private final LocaleString operateName;
    private final OperateOption option;

    public FormOperate(String operateKey, String type, String operateName, OperateOption option) {
        super(operateKey);
        this.type = type;
        this.operateName = new LocaleString(operateName);
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getType() {
        return type;
    }

    public LocaleString getOperateName() {
        return operateName;
    }

    public OperateOption getOption() {
        return option;
    }
}
