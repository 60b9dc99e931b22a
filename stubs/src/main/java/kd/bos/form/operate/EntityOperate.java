// Stand-in for the host platform's operation on the form's records (kd.bos): save, submit, audit, delete ...
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class EntityOperate extends FormOperate {
    public EntityOperate(String operateKey, String type, String operateName, OperateOption option) {
        super(operateKey, type, operateName, option);
    }
}
