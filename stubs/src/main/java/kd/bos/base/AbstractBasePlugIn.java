// Stand-in for the host platform's base-data form plug-in base (kd.bos).
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
