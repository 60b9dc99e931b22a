/*
 * Extension hooks for a select-bill table: adding field columns, row values and rows to a
 * TableValueSetter, and adding entries to the data map returned for an entry object.
 */
package kd.mmc.mrp.formplugin.ext;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.TableValueSetter;

public interface ISelectBillAddFields {
    TableValueSetter addFields(TableValueSetter vs);

    TableValueSetter addValues(TableValueSetter vs, RowMeta rowMeta, Row row);

    Map<String, Object> addReturnData(Map<String, Object> data, DynamicObject entryObj);

    TableValueSetter addRow(TableValueSetter setter, Map<String,Object> data);

}
