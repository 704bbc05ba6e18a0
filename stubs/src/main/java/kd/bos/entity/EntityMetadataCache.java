// Stand-in for the host platform's entity metadata cache: reads metadata/<number>.json from the classpath,
// or from the folder named by the system property "param.metadata.dir", into entity types.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.ValueConverter;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldDefValue;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IconProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;

public class EntityMetadataCache {

    public static final String METADATA_DIR_PROPERTY = "param.metadata.dir";

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            type = build(readMetadata(number), null);
            TYPES.put(number, type);
        }
        return type;
    }

    /** A type of the entity holding only the named fields, besides its primary key. */
    public static MainEntityType getSubDataEntityType(String number, Collection<String> fieldKeys) {
        return build(readMetadata(number), fieldKeys);
    }

    /** Permissions of an entity are granted per org ("bos_org") unless its metadata names another "permDimension". */
    public static PermissionControlType getPermissionControlType(String number) {
        JSONObject metadata = findMetadata(number);
        String dimension = metadata == null ? null : metadata.getString("permDimension");
        return new PermissionControlType(dimension == null ? "bos_org" : dimension);
    }

    /** Drops the cached types, so changed metadata files are read again. */
    public static void clear() {
        TYPES.clear();
    }

    /** The metadata JSON of an entity or form, or null when there is none. */
    public static JSONObject findMetadata(String number) {
        try {
            String dir = System.getProperty(METADATA_DIR_PROPERTY);
            if (dir != null && Files.exists(Paths.get(dir, number + ".json"))) {
                Path path = Paths.get(dir, number + ".json");
                return JSON.parseObject(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
            }
            try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
                return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the metadata of " + number, e);
        }
    }

    private static JSONObject readMetadata(String number) {
        JSONObject metadata = findMetadata(number);
        if (metadata == null) {
            throw new IllegalArgumentException("No metadata found for the entity " + number);
        }
        return metadata;
    }

    private static MainEntityType build(JSONObject metadata, Collection<String> fieldKeys) {
        String number = metadata.getString("number");
        String kind = metadata.getString("kind");
        MainEntityType type;
        if ("basedata".equals(kind)) {
            BasedataEntityType basedataType = new BasedataEntityType(number);
            if (metadata.containsKey("numberProperty")) {
                basedataType.setNumberProperty(metadata.getString("numberProperty"));
            }
            if (metadata.containsKey("nameProperty")) {
                basedataType.setNameProperty(metadata.getString("nameProperty"));
            }
            type = basedataType;
        } else if ("bill".equals(kind)) {
            type = new BillEntityType(number);
        } else {
            type = new MainEntityType(number);
        }
        if (type instanceof BillEntityType) {
            ((BillEntityType) type).setBillParameter(metadata.getString("billParameter"));
            ((BillEntityType) type).setUserOption(metadata.getString("userOption"));
        }
        type.setAppId(metadata.getString("appId"));
        type.setMainOrg(metadata.getString("mainOrg"));
        type.setVersion(metadata.getString("version"));
        type.setAlias(metadata.getString("table"));
        registerPrimaryKey(type, metadata, "FID");
        registerFields(type, metadata.getJSONArray("fields"), fieldKeys);
        registerEntries(type, metadata.getJSONArray("entries"), fieldKeys);
        return type;
    }

    /** Entries, each with its fields and its own sub-entries ("entries" inside an entry). */
    private static void registerEntries(DynamicObjectType type, JSONArray entries, Collection<String> fieldKeys) {
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (fieldKeys != null && !fieldKeys.contains(entry.getString("key"))) {
                continue;
            }
            DynamicObjectType rowType = new DynamicObjectType(entry.getString("key"));
            rowType.setAlias(entry.getString("table"));
            registerPrimaryKey(rowType, entry, "FENTRYID");
            registerFields(rowType, entry.getJSONArray("fields"), null);
            registerEntries(rowType, entry.getJSONArray("entries"), null);
            type.registerProperty(new EntryProp(entry.getString("key"), rowType));
        }
    }

    private static void registerPrimaryKey(DynamicObjectType type, JSONObject metadata, String defaultColumn) {
        DynamicSimpleProperty pk = new DynamicSimpleProperty(metadata.getString("pk") == null ? "id" : metadata.getString("pk"),
                "string".equals(metadata.getString("pkType")) ? String.class : Long.class, null);
        pk.setPrimaryKey(true);
        pk.setAlias(metadata.getString("pkColumn") == null ? defaultColumn : metadata.getString("pkColumn"));
        type.registerSimpleProperty(pk);
    }

    private static void registerFields(DynamicObjectType type, JSONArray fields, Collection<String> fieldKeys) {
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            if (fieldKeys == null || fieldKeys.contains(field.getString("key"))) {
                registerField(type, field);
            }
        }
    }

    private static void registerField(DynamicObjectType type, JSONObject field) {
        String key = field.getString("key");
        String fieldType = field.getString("type") == null ? "text" : field.getString("type");
        Object def = field.get("default");
        DynamicProperty property;
        switch (fieldType) {
            case "basedata":
            case "org":
            case "parent":
            case "itemclass":
                BasedataProp basedataProp = "org".equals(fieldType) ? new OrgProp(key, field.getString("baseEntity"))
                        : "parent".equals(fieldType) ? new ParentBasedataProp(key, field.getString("baseEntity"))
                        : "itemclass".equals(fieldType) ? new ItemClassProp(key, field.getString("baseEntity"))
                        : new BasedataProp(key, field.getString("baseEntity"));
                DynamicSimpleProperty refId = new DynamicSimpleProperty(key + "_id",
                        "string".equals(field.getString("idType")) ? String.class : Long.class, null);
                refId.setAlias(field.getString("column"));
                type.registerSimpleProperty(refId);
                basedataProp.setRefIdProp(refId);
                basedataProp.setDefValue(def == null ? null : def.toString());
                basedataProp.setDefValue2(defValue2(field));
                basedataProp.setGroupControl(field.getBooleanValue("groupControl"));
                basedataProp.setMustInput(field.getBooleanValue("mustInput"));
                property = basedataProp;
                break;
            case "mulbasedata":
            case "attachment":
                DynamicObjectType itemType = new DynamicObjectType(type.getName() + "_" + key);
                itemType.setAlias(field.getString("table"));
                DynamicSimpleProperty pk = new DynamicSimpleProperty("pkid", Long.class, null);
                pk.setPrimaryKey(true);
                pk.setAlias("FPKID");
                itemType.registerSimpleProperty(pk);
                BasedataProp ref = new BasedataProp("fbasedataid", field.getString("baseEntity"));
                DynamicSimpleProperty refIdProp = new DynamicSimpleProperty("fbasedataid_id",
                        "string".equals(field.getString("idType")) ? String.class : Long.class, null);
                refIdProp.setAlias("FBASEDATAID");
                itemType.registerSimpleProperty(refIdProp);
                ref.setRefIdProp(refIdProp);
                itemType.registerProperty(ref);
                MulBasedataProp mulProp = "attachment".equals(fieldType) ? new AttachmentProp(key, itemType, field.getString("baseEntity"))
                        : new MulBasedataProp(key, itemType, field.getString("baseEntity"));
                mulProp.setGroupControl(field.getBooleanValue("groupControl"));
                mulProp.setMustInput(field.getBooleanValue("mustInput"));
                property = mulProp;
                break;
            default:
                property = fieldProp(key, fieldType, field);
        }
        if (!(property instanceof BasedataProp)) {
            property.setAlias(field.getString("column"));
        }
        property.setDisplayName(new LocaleString(field.getString("name") == null ? key : field.getString("name")));
        property.setDbIgnore(field.getBooleanValue("dbIgnore"));
        type.registerProperty(property);
    }

    private static FieldProp fieldProp(String key, String fieldType, JSONObject field) {
        Object def = field.get("default");
        FieldProp prop;
        switch (fieldType) {
            case "boolean":
                prop = new BooleanProp(key, def == null ? Boolean.FALSE : ValueConverter.convert(def, Boolean.class));
                break;
            case "integer":
                prop = new FieldProp(key, Integer.class, ValueConverter.convert(def == null ? 0 : def, Integer.class));
                break;
            case "long":
                prop = new FieldProp(key, Long.class, ValueConverter.convert(def == null ? 0L : def, Long.class));
                break;
            case "decimal":
                prop = new FieldProp(key, BigDecimal.class, ValueConverter.convert(def == null ? BigDecimal.ZERO : def, BigDecimal.class));
                break;
            case "date":
                prop = new DateProp(key, ValueConverter.convert(def, Date.class));
                break;
            case "datetime":
                prop = new DateTimeProp(key, ValueConverter.convert(def, Date.class));
                break;
            case "time":
                prop = new TimeProp(key, ValueConverter.convert(def, Integer.class));
                break;
            case "picture":
                prop = new PictureProp(key, def == null ? "" : def.toString());
                break;
            case "icon":
                prop = new IconProp(key, def == null ? "" : def.toString());
                break;
            case "combo":
            case "mulcombo":
                ComboProp combo = "combo".equals(fieldType) ? new ComboProp(key, def == null ? null : def.toString())
                        : new MulComboProp(key, def == null ? null : def.toString());
                List<ValueMapItem> items = new ArrayList<>();
                JSONArray array = field.getJSONArray("items");
                for (int i = 0; array != null && i < array.size(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    items.add(new ValueMapItem(item.getString("value"), new LocaleString(item.getString("name"))));
                }
                combo.setComboItems(items);
                prop = combo;
                break;
            default:
                prop = new TextProp(key, def == null ? "" : def.toString());
        }
        prop.setDefValue2(defValue2(field));
        prop.setGroupControl(field.getBooleanValue("groupControl"));
        prop.setMustInput(field.getBooleanValue("mustInput"));
        return prop;
    }

    private static FieldDefValue defValue2(JSONObject field) {
        if (field.containsKey("defaultVar") || field.containsKey("defaultFormula") || field.containsKey("defaultFuncParameter")) {
            return new FieldDefValue(field.getString("defaultVar"), field.getString("defaultFormula"), field.getString("defaultFuncParameter"));
        }
        return null;
    }
}
