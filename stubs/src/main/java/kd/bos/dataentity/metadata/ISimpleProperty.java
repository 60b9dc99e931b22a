// Stand-in for the host platform's simple (stored column) property contract (kd.bos).
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
