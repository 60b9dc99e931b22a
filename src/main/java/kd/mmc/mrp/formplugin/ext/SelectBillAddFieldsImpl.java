/*
 * A default implementation of ISelectBillAddFields that adds nothing: each of its four methods
 * returns its first argument unchanged and ignores the rest, so callers get no extra fields,
 * values, return data or rows.
 */
package kd.mmc.mrp.formplugin.ext;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.TableValueSetter;

public class SelectBillAddFieldsImpl implements ISelectBillAddFields{
    @Override
    public TableValueSetter addFields(TableValueSetter vs) {
        return vs;
    }

    @Override
    public TableValueSetter addValues(TableValueSetter vs, RowMeta rowMeta, Row row) {
        return vs;
    }

    @Override
    public Map<String, Object> addReturnData(Map<String, Object> data, DynamicObject entryObj) {
        return data;
    }

    @Override
    public TableValueSetter addRow(TableValueSetter setter, Map<String,Object> data) {
        return setter;
    }
    
}
