// Stand-in for the host platform's design metadata store: the form and entity metadata of a number, read from
// the same JSON file as the entity type (its id is the number).
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        return EntityMetadataCache.findMetadata(number) == null ? null : number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return category == MetaCategory.Form ? new FormMetadata(id, EntityMetadataCache.findMetadata(id))
                : new EntityMetadata(EntityMetadataCache.findMetadata(id));
    }
}
