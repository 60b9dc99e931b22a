// Stand-in for the host platform's audit operation (kd.bos).
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.EntityOperate;

public class Audit extends EntityOperate {
    public Audit(String operateKey, String operateName, OperateOption option) {
        super(operateKey, "audit", operateName, option);
    }
}
