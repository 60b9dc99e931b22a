// Stand-in for the host platform's design metadata reader (kd.bos): built from forms/<id>.json and metadata/<id>.json.
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.FormMeta;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {
    /** A form's metadata id is its number. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    @SuppressWarnings("unchecked")
    public static <T> T readRuntimeMeta(String id, MetaCategory category) {
        if (category == MetaCategory.Form) {
            return (T) new FormMetadata(FormMeta.of(id, "form"));
        }
        return (T) new EntityMetadata(EntityMetadataCache.typeOf(FormMeta.of(id, "form").getEntity()));
    }
}
