// Stand-in for the host platform's metadata cache (kd.bos): entity types read from metadata/<number>.json on the classpath; an unknown entity throws.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, String> RECORDS = new ConcurrentHashMap<>();

    /** The entity's type; an entity with neither a metadata file nor store records is unknown, as on the platform. */
    public static MainEntityType getDataEntityType(Object number) {
        if (!hasMetadata(String.valueOf(number)) && !Store.entities().contains(String.valueOf(number))) {
            throw new KDBizException("找不到实体元数据：" + number);
        }
        return typeOf(number);
    }

    /** The host's own lenient lookup (store, query, SQL, forms, new records): an empty type without metadata. */
    public static MainEntityType typeOf(Object number) {
        return TYPES.computeIfAbsent(String.valueOf(number), EntityMetadataCache::read);
    }

    /** The entity whose records this one reads and writes: itself, or the one named by "records" (one table). */
    public static String recordsOf(String number) {
        typeOf(number);
        return RECORDS.getOrDefault(number, number);
    }

    /** True when a metadata file describes the entity. */
    public static boolean hasMetadata(String number) {
        return EntityMetadataCache.class.getClassLoader().getResource("metadata/" + number + ".json") != null;
    }

    private static MainEntityType read(String number) {
        MainEntityType type = new MainEntityType(number);
        type.setAlias("t_" + number);
        try (InputStream in = EntityMetadataCache.class.getClassLoader()
                .getResourceAsStream("metadata/" + number + ".json")) {
            if (in == null) {
                return type;
            }
            JsonNode root = new ObjectMapper().readTree(in);
            type.setDisplayName(new LocaleString(root.path("caption").asText(number)));
            type.setAlias(root.path("table").asText(type.getAlias()));
            type.setDBRouteKey(root.path("dbroute").asText("mrp"));
            type.setAppId(root.path("app").asText(null));
            if (root.has("records")) {
                RECORDS.put(number, root.get("records").asText());
            }
            fill(type, root);
            return type;
        } catch (IOException e) {
            throw new IllegalStateException("metadata/" + number + ".json: " + e.getMessage(), e);
        }
    }

    private static void fill(DynamicObjectType type, JsonNode node) {
        Iterator<Map.Entry<String, JsonNode>> fields = node.path("fields").fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> f = fields.next();
            JsonNode d = f.getValue();
            String kind = d.isTextual() ? d.asText() : d.path("type").asText("text");
            String column = d.path("column").asText("f" + f.getKey());
            String caption = d.path("caption").asText(f.getKey());
            DynamicProperty prop;
            if ("basedata".equals(kind)) {
                prop = new BasedataProp(f.getKey(), column, caption, d.path("ref").asText());
            } else if ("flex".equals(kind)) {
                prop = new FlexProp(f.getKey(), column, caption, d.path("ref").asText(), d.path("base").asText());
            } else if ("combo".equals(kind)) {
                kd.bos.entity.property.ComboProp combo = new kd.bos.entity.property.ComboProp(f.getKey(), column, caption);
                Iterator<Map.Entry<String, JsonNode>> items = d.path("items").fields();
                while (items.hasNext()) {
                    Map.Entry<String, JsonNode> item = items.next();
                    combo.getComboItems().add(new ValueMapItem(item.getKey(), new LocaleString(item.getValue().asText())));
                }
                prop = combo;
            } else {
                prop = new DynamicProperty(f.getKey(), column, caption, kind);
            }
            if (d.has("default")) {
                prop.setDefaultValue(d.get("default").isNumber() ? d.get("default").numberValue() : d.get("default").asText());
            }
            type.addProperty(prop);
        }
        Iterator<Map.Entry<String, JsonNode>> entries = node.path("entries").fields();
        while (entries.hasNext()) {
            Map.Entry<String, JsonNode> e = entries.next();
            EntryType item = new EntryType(e.getKey());
            item.setAlias(e.getValue().path("table").asText("t_" + e.getKey()));
            item.setDisplayName(new LocaleString(e.getValue().path("caption").asText(e.getKey())));
            fill(item, e.getValue());
            type.addProperty(new EntryProp(e.getKey(), item));
        }
    }
}
