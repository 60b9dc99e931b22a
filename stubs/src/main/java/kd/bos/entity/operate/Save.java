// Stand-in for the host platform's save operation (kd.bos).
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.EntityOperate;

public class Save extends EntityOperate {
    public Save(String operateKey, String operateName, OperateOption option) {
        super(operateKey, "save", operateName, option);
    }
}
