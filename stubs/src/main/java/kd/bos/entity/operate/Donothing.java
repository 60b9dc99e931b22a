// Stand-in for the host platform's donothing operation (kd.bos).
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.EntityOperate;

public class Donothing extends EntityOperate {
    public Donothing(String operateKey, String operateName, OperateOption option) {
        super(operateKey, "donothing", operateName, option);
    }
}
