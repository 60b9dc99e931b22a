// Stand-in for the planning module's bill-field helper (kd.mpscmm): flat field tree and full captions of a bill's fields.
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class BillFieldEntityHelper {

    /** Head fields (parent "") and entry nodes (parent = the bill), each entry's fields under it; id = field key. */
    public static List<TreeNode> buildFldTreeNodes(BillTreeBuildParameter parameter) {
        MainEntityType type = parameter.getMainType();
        List<TreeNode> nodes = new ArrayList<>();
        if (parameter.isIncludePKField()) {
            nodes.add(new TreeNode("", "id", "ID"));
        }
        addFields(nodes, type, "");
        return nodes;
    }

    private static void addFields(List<TreeNode> nodes, DynamicObjectType type, String parentId) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType entry = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                nodes.add(new TreeNode(parentId, p.getName(), entry.getDisplayName().toString()));
                addFields(nodes, entry, p.getName());
            } else {
                nodes.add(new TreeNode(parentId, p.getName(), p.getDisplayName().toString()));
            }
        }
    }

    /** The field's caption, after its entry's caption for an entry field ("entry.field"). */
    public static String buildPropFullCaption(MainEntityType type, String fieldId) {
        IDataEntityProperty head = type.getProperty(fieldId);
        if (head != null) {
            return head.getDisplayName().toString();
        }
        for (Map.Entry<String, DynamicObjectType> entry : type.getAllEntities().entrySet()) {
            IDataEntityProperty p = entry.getValue().getProperty(fieldId);
            if (p != null) {
                return entry.getValue().getDisplayName() + "." + p.getDisplayName();
            }
        }
        return fieldId;
    }
}
