// Stand-in for the host platform's design metadata of a form (kd.bos): one entry grid item per entry of its entity.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.FormMeta;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;

public class FormMetadata {
    private final List<ControlAp<?>> items = new ArrayList<>();
    private final FormMeta meta;

    public FormMetadata(FormMeta meta) {
        this.meta = meta;
    }

    public void bindEntityMetadata(EntityMetadata entity) {
        items.clear();
        MainEntityType type = entity == null ? EntityMetadataCache.typeOf(meta.getEntity()) : entity.getType();
        for (Map.Entry<String, DynamicObjectType> e : type.getAllEntities().entrySet()) {
            EntryAp entry = new EntryAp();
            entry.setKey(e.getKey());
            for (IDataEntityProperty p : e.getValue().getProperties()) {
                if (!(p instanceof EntryProp)) {
                    EntryFieldAp field = new EntryFieldAp();
                    field.setKey(p.getName());
                    field.setName(p.getDisplayName());
                    field.setKind(((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getKind());
                    entry.getItems().add(field);
                }
            }
            items.add(entry);
        }
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
