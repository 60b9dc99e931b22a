// Stand-in for the host platform's submit operation (kd.bos).
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.EntityOperate;

public class Submit extends EntityOperate {
    public Submit(String operateKey, String operateName, OperateOption option) {
        super(operateKey, "submit", operateName, option);
    }
}
