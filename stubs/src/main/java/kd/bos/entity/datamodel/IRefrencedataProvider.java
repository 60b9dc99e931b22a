// Stand-in for the host platform's provider that fills references of loaded records (kd.bos).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {
    void fillReferenceData(Object[] objs, IDataEntityType dt);
}
