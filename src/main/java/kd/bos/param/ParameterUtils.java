/*
 * Builds a form's parameter data entity from stored JSON. An empty instance of the form's entity
 * type is first filled with field defaults. The JSON is then deserialized over it, but only when
 * its "_Type_" matches the formId. Last, its single- and multi-basedata references are replaced by
 * records loaded from cache. The class also writes parameter rows in a new transaction and turns
 * an entity into a map of display strings: referenced record names, combo labels, yes/no text, and
 * formatted dates and times. The serialize methods rely on createDefaultEntity running before
 * deserialization and loadComplexProperty after it.
 */
package kd.bos.param;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FieldDefValue;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * 参数util。
 */
public class ParameterUtils {
    /**
     * logger 对象
     */
    private static final Log logger = LogFactory.getLog(ParameterUtils.class);

    /**
     * 参数集合序列化动态对象。
     *
     * @param data     动态对象结合。
     * @param formId   参数formId。
     * @return dynamicObject。
     */
    public static DynamicObject serializeToDataEntity(DynamicObjectCollection data, String formId) {
        // A blank formId gives null, not an empty entity, so callers must handle null.
        if (StringUtils.isNotBlank(formId)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
            //创建空数据包
            DynamicObject dataEntity = (DynamicObject) entityType.createInstance();
            // 缺省值填充
            createDefaultEntity(entityType, dataEntity);
            // jsonStr stays null unless the collection has a first row with an FDATA property; the
            // entity then holds only defaults and resolved references.
            String jsonStr = null;
            //反序列化数据
            if (!CollectionUtils.isEmpty(data)) {
                // Only the first row is read; any further rows are ignored.
                DynamicObject dynamicObject = data.get(0);
                // Checking the property set before getString means rows from a query without an
                // FDATA column are simply treated as having no data.
                if (dynamicObject.getDataEntityType().getProperties().containsKey("FDATA")) {
                    jsonStr = dynamicObject.getString("FDATA");
                }
            }
            if (StringUtils.isNotBlank(jsonStr)) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = SerializationUtils.fromJsonString(jsonStr, Map.class);
                // When the JSON is not an object or its "_Type_" differs from formId, the
                // defaulted entity is returned at once, so loadComplexProperty is not run on this
                // path.
                if (map == null || !StringUtils.equals((String) map.get("_Type_"), formId)) {
                    logger.warn(String.format("formId不等于序列化type对应的值，则代表不同数据，直接返回空包，formId=%s, map=%s", formId, map));
                    return dataEntity;
                }
                // The binder is built for this entity type, and the defaulted instance is passed
                // as the target; the object returned by the serializer replaces dataEntity.
                ParamDcBinder binder = new ParamDcBinder(entityType);
                DcJsonSerializer jser = new DcJsonSerializer(binder);
                dataEntity = (DynamicObject) jser.deserializeFromString(jsonStr, dataEntity);
            }
            //填充基础资料
            loadComplexProperty(dataEntity);
            return dataEntity;
        }
        return null;
    }

    /**
     * 参数集合序列化动态对象。
     *
     * @param data   数据库存储的json对象。
     * @param formId 唯一标识。
     * @return dynamicObject。
     */
    public static DynamicObject serializeToDataEntity(String data, String formId) {
        // Same flow as the collection overload, but the JSON text is passed in directly instead of
        // being read from an FDATA column.
        if (StringUtils.isNotBlank(formId)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
            //创建空数据包
            DynamicObject dataEntity = (DynamicObject) entityType.createInstance();
            // 缺省值填充
            createDefaultEntity(entityType, dataEntity);
            //反序列化数据
            if (StringUtils.isNotBlank(data)) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = SerializationUtils.fromJsonString(data, Map.class);
                if (map == null || !StringUtils.equals((String) map.get("_Type_"), formId)) {
                    logger.warn(String.format("formId不等于序列化type对应的值，则代表不同数据，直接返回空包，formId=%s, map=%s", formId, map));
                    return dataEntity;
                }
                ParamDcBinder binder = new ParamDcBinder(entityType);
                DcJsonSerializer jser = new DcJsonSerializer(binder);
                dataEntity = (DynamicObject) jser.deserializeFromString(data, dataEntity);
            }
            //填充基础资料
            loadComplexProperty(dataEntity);
            return dataEntity;
        }
        return null;
    }

    /**
     * 按属性缺省值填充数据包。
     *
     * @param mainEntityType 参数实体类型。
     * @param dataEntity     dataEntity。
     * @return dynamicObject。
     */
    public static DynamicObject createDefaultEntity(MainEntityType mainEntityType, DynamicObject dataEntity) {
        // Only the top-level properties of the main entity type are visited. Each one is either a
        // FieldProp, a BasedataProp or left untouched.
        DataEntityPropertyCollection propertyCollection = mainEntityType.getProperties();
        Iterator<IDataEntityProperty> iterator = propertyCollection.iterator();
        while (iterator.hasNext()) {
            IDataEntityProperty property = iterator.next();
            if (property instanceof FieldProp) {
                //跳过showcontent属性
                if ("showcontent".equals(property.getName())) {
                    // The showcontent field is never given a default, so it keeps whatever
                    // createInstance put there.
                    continue;
                }
                Object defValue = ((FieldProp) property).getDefValue();
                // 时间格式单独处理
                if (property instanceof DateTimeProp) {
                    FieldDefValue defValue2 = ((FieldProp) property).getDefValue2();
                    if (defValue2 != null) {
                        String varName = defValue2.getVarName();
                        // Any non-null variable name means "now", so the default becomes the time
                        // at which this method runs.
                        if (varName != null) {
                            defValue = new Date();
                        } else {
                            String formula = defValue2.getFormula();
                            // The text between the first '(' and the first ')' is split on commas,
                            // and each piece loses its first and last character (its quotes). For
                            // a formula shaped f('A','B','C'), A is the date text, B the
                            // SimpleDateFormat pattern and C the time zone id. At least three
                            // pieces are needed, and a comma inside a piece shifts them.
                            String[] formatData = formula.substring(formula.indexOf('(') + 1, formula.indexOf(')')).split(",");
                            SimpleDateFormat dateformat = new SimpleDateFormat(formatData[1].substring(1, formatData[1].length() - 1));
                            dateformat.setTimeZone(TimeZone.getTimeZone(formatData[2].substring(1, formatData[2].length() - 1)));
                            try {
                                defValue = dateformat.parse(formatData[0].substring(1, formatData[0].length() - 1));
                            } catch (ParseException e) {
                                // On a parse failure the error is only logged, and defValue keeps
                                // the plain getDefValue result.
                                logger.error(e);
                            }
                        }
                    }
                }
                // The default is set even when it is null, clearing any value the new instance
                // had.
                dataEntity.set(property, defValue);
            } else if (property instanceof BasedataProp) {
                // For basedata fields a getDefValue2 default wins: its function parameter is
                // loaded as a record and set only if found. Otherwise a non-blank plain default
                // string is stored as is.
                FieldDefValue defValue2 = ((IFieldHandle) property).getDefValue2();
                String defValue = ((BasedataProp) property).getDefValue();
                if (defValue2 != null) {
                    DynamicObjectType type = ((BasedataProp) property).getDynamicComplexPropertyType();
                    DynamicObject val = getBasedata(type, defValue2.getFuncParameter());
                    if (val != null) {
                        dataEntity.set(property, val);
                    }
                } else if (StringUtils.isNotBlank(defValue)) {
                    dataEntity.set(property, ((BasedataProp) property).getDefValue());
                }
            }
        }
        return dataEntity;
    }

    /**
     * 获取基础资料。
     *
     * @param type     basedataType。
     * @param basedata basedata。
     * @return dynamicObject。
     */
    private static DynamicObject getBasedata(DynamicObjectType type, String basedata) {
        // The parameter must be a JSON object; its "id" entry is used as the key without any type
        // conversion.
        @SuppressWarnings("unchecked")
        Map<String, Object> basedataMap = (Map<String, Object>) SerializationUtils.fromJsonString(basedata, Map.class);
        Object id = basedataMap.get("id");
        DynamicObject ret = null;
        // A single-id cache load. The first non-null value in the result is returned, or null when
        // nothing was found.
        Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache(new Object[]{id}, type);
        if (!result.isEmpty()) {
            for (Iterator<Map.Entry<Object, DynamicObject>> iterator = result.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<Object, DynamicObject> entry = iterator.next();
                if (entry.getValue() != null) {
                    ret = entry.getValue();
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * 加载数据包中的基础资料和多选基础资料属性。
     *
     * @param dataEntity dataEntity。
     */
    public static void loadComplexProperty(DynamicObject dataEntity) {
        DataEntityPropertyCollection properties = dataEntity.getDynamicObjectType().getProperties();
        // The id buffer is shared by all multi-basedata properties and cleared before each one is
        // filled.
        List<Object> ids = new ArrayList<>(16);
        for (IDataEntityProperty property : properties) {
            if (property instanceof BasedataProp) {
                BasedataProp basedataProp = (BasedataProp) property;
                // The referenced type may depend on the entity's own data. For item-class fields
                // with no such type, the property's fixed complex type is used instead.
                BasedataEntityType dt = (BasedataEntityType) basedataProp.getComplexType(dataEntity);
                if (dt == null && (basedataProp instanceof ItemClassProp)) {
                    dt = (BasedataEntityType) ((ItemClassProp) basedataProp).getComplexType();
                }
                //加载基础资料
                Object id = dataEntity.get(basedataProp.getRefIdProp());
                // Loading is skipped when no type is known, the id is null, or the value
                // comparator's compareValue(id) returns true.
                if (dt != null && id != null && !basedataProp.getValueComparator().compareValue(id)) {
                    //ID类型与主键类型不一致时进行转换
                    if (dt != null && dt.getPrimaryKey() != null && id.getClass() != dt.getPrimaryKey().getPropertyType()) {
                        id = ConvertUtils.convert(id, dt.getPrimaryKey().getPropertyType());
                    }
                    try {
                        Map<Object, DynamicObject> objs = BusinessDataReader.loadFromCache(new Object[]{id}, dt);
                        DynamicObject dynamicObject = objs.get(id);
                        // If the record is not in the result, the property is set to null.
                        dataEntity.set(property, dynamicObject);
                    } catch (RuntimeException e) {
                        // A load failure is logged and the property keeps its current value, so
                        // one bad reference does not stop the other properties.
                        logger.error(e);
                    }
                }
            } else if (property instanceof MulBasedataProp) {
                // Multi-basedata rows are rebuilt. The ids are read from each row's reference-id
                // field before the collection is cleared, then one new row is added per loaded
                // record with FBasedataId and FBasedataId_id set.
                BasedataProp basedataProp = (BasedataProp) ((MulBasedataProp) property).getRefBaseProp();
                BasedataEntityType dt = (BasedataEntityType) basedataProp.getDynamicComplexPropertyType();
                String refId = basedataProp.getRefIdProp().getName();
                DynamicObjectCollection col = (DynamicObjectCollection) dataEntity.get(property.getName());
                ids.clear();
                for (DynamicObject obj : col) {
                    ids.add(obj.get(refId));
                }
                DynamicObjectCollection collection = (DynamicObjectCollection) property.getValue(dataEntity);
                collection.clear();
                // Ids with no record in the cache result produce no row, and rows follow the
                // result map's iteration order rather than the stored order.
                Map<Object, DynamicObject> objs = BusinessDataReader.loadFromCache(ids.toArray(), dt);
                for (DynamicObject obj : objs.values()) {
                    DynamicObject newObj = new DynamicObject(((MulBasedataProp) property).getDynamicCollectionItemPropertyType());
                    newObj.set("FBasedataId", obj);
                    newObj.set("FBasedataId_id", obj.get(dt.getPrimaryKey().getName()));
                    collection.add(newObj);
                }
                dataEntity.set(property, collection);
            }
        }
    }

    /**
     * 保存或更新配置。
     *
     * @param params   参数params。
     * @param sql      sql。
     * @param isUpdate updateFlag。
     */
    public static void saveOrUpdateParam(List<SqlParameter> params, String sql, boolean isUpdate) {
        // requiresNew runs the statement in its own transaction, separate from any caller
        // transaction; try-with-resources closes the handle even when the statement throws.
        try (TXHandle h = TX.requiresNew()) {
            // isUpdate only chooses DB.update over DB.execute; the SQL and parameters are passed
            // unchanged in both cases.
            if (isUpdate) {
                DB.update(DBRoute.basedata, sql, params.toArray(new SqlParameter[params.size()]));
            } else {
                DB.execute(DBRoute.basedata, sql, params.toArray(new SqlParameter[params.size()]));
            }
        }
    }

    /**
     * 格式化数据。
     *
     * @param shortTimeFormat shortTimeFormat。
     * @param longTimeFormat  longTimeFormat。
     * @param entityType      entityType。
     * @param dataEntity      dataEntity。
     * @return Map。
     */
    public static Map<String, Object> formatDynamicObjectToDataMap(
            SimpleDateFormat shortTimeFormat, SimpleDateFormat longTimeFormat,
            MainEntityType entityType, DynamicObject dataEntity) {
        // Every field of the entity type is visited once, and the map is keyed by field name.
        // Branch order matters, because each value is checked against the more specific property
        // kinds first.
        Map<String, IDataEntityProperty> properties = entityType.getAllFields();
        Map<String, Object> dataMap = new HashMap<String, Object>();
        List<Object> ids = new ArrayList<>(10);
        for (IDataEntityProperty dep : properties.values()) {
            Object obj = dataEntity.get(dep);
            // A null simple-property value becomes "" and skips all other formatting.
            if (obj == null && dep instanceof DynamicSimpleProperty) {
                dataMap.put(dep.getName(), "");
                continue;
            }
            if (dep instanceof BasedataProp) {
                try {
                    // The referenced record is loaded by the stored reference id, and its
                    // name-property value is shown. Any runtime failure, including a missing
                    // record, is logged and shown as "".
                    MainEntityType dt = EntityMetadataCache.getDataEntityType(((BasedataProp) dep).getBaseEntityId());
                    DynamicObject dynamicObject = BusinessDataReader.loadSingle(dataEntity.get(((BasedataProp) dep).getRefIdProp()), dt);
                    BasedataEntityType basedataDT = (BasedataEntityType) dynamicObject.getDynamicObjectType();
                    IDataEntityProperty nameProp = basedataDT.findProperty(basedataDT.getNameProperty());
                    dataMap.put(dep.getName(), nameProp.getValueFast(dynamicObject).toString());
                } catch (RuntimeException e) {
                    logger.error(e);
                    dataMap.put(dep.getName(), "");
                }
            } else if (dep instanceof MulBasedataProp) {
                BasedataProp basedataProp = (BasedataProp) ((MulBasedataProp) dep).getRefBaseProp();
                BasedataEntityType dt = (BasedataEntityType) basedataProp.getDynamicComplexPropertyType();
                String refId = basedataProp.getRefIdProp().getName();
                DynamicObjectCollection col = (DynamicObjectCollection) dataEntity.get(dep.getName());
                ids.clear();
                for (DynamicObject dobj : col) {
                    ids.add(dobj.get(refId));
                }
                // The names of all referenced records are joined with ";", e.g. records named A
                // and B give "A;B".
                DynamicObject[] dynamicObjects = BusinessDataReader.load(ids.toArray(), dt, Boolean.TRUE);
                IDataEntityProperty nameProp = dt.findProperty(dt.getNameProperty());
                List<String> returnValues = new ArrayList<>(16);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    returnValues.add(dynamicObject.get(nameProp.getName()).toString());
                }
                dataMap.put(dep.getName(), String.join(";", returnValues));
            } else if (dep instanceof MulComboProp) {
                // The stored value is split on commas. Labels are appended in combo-item order,
                // each preceded by a space, and the final trim removes the leading one. For
                // ",a,b," with items a and b, the result is "LabelA LabelB".
                String comboValue = obj == null ? "" : obj.toString();
                String[] selectVal = comboValue.split(",");
                StringBuilder value = new StringBuilder();
                List<ValueMapItem> items = ((ComboProp) dep).getComboItems();
                for (ValueMapItem item : items) {
                    for (String val : selectVal) {
                        if (item.getValue().equals(val)) {
                            value.append(' ').append(item.getName().getLocaleValue());
                            break;
                        }
                    }
                }
                dataMap.put(dep.getName(), value.toString().trim());
            } else if (dep instanceof ComboProp) {
                List<ValueMapItem> items = ((ComboProp) dep).getComboItems();
                // When no combo item matches the value, no entry is put for this field, so the key
                // is absent rather than "".
                items.forEach(item -> {
                    if (item.getValue().equals(obj)) {
                        dataMap.put(dep.getName(), item.getName().getLocaleValue());
                    }
                });
            } else if (dep instanceof BooleanProp) {
                // Only the Boolean.FALSE instance maps to the localized "no" text; every other
                // value maps to "yes".
                dataMap.put(dep.getName(), obj == Boolean.FALSE ? ResManager.loadKDString("否", "ParameterHelper_0", "bos-dao") : ResManager.loadKDString("是", "ParameterHelper_1", "bos-dao"));
            } else if (dep instanceof DateProp) {
                // The caller-supplied formats are used here, so their pattern and time zone decide
                // the output.
                dataMap.put(dep.getName(), shortTimeFormat.format(obj));
            } else if (dep instanceof DateTimeProp) {
                dataMap.put(dep.getName(), longTimeFormat.format(obj));
            } else if (dep instanceof TimeProp) {
                // A value of -1 or null means no time and gives "". Anything else is parsed as an
                // integer count of seconds in the day.
                dataMap.put(dep.getName(), null != obj && !obj.equals(-1) ? ParameterUtils.formatTime(Integer.parseInt(obj.toString())) : "");
            } else if (null == obj || obj instanceof BigDecimal && ((BigDecimal) obj).longValue() == 0 || obj.equals(0) || "{}".equals(obj)) {
                dataMap.put(dep.getName(), "");
            } else {
                dataMap.put(dep.getName(), obj);
            }
        }
        return dataMap;
    }

    /**
     * 对时间类型进行格式化。
     *
     * @param time 一天中的秒数。
     * @return 格式化。
     */
    public static String formatTime(Integer time) {
        // Null or negative input gives "" before any service call is made.
        if (time == null || time < 0) {
            return "";
        }
        String result = getTime(time);
        // The display pattern comes from the current user's time format settings, read under the
        // key "timeFormat".
        IInteService inteService = ServiceFactory.getService(IInteService.class);
        Long userId = RequestContext.get().getCurrUserId();
        Map<String, String> timeFormat = inteService.getTimeFormat(userId);
        Date data;
        try {
            // The seconds are round-tripped through HH:mm:ss text into a Date and re-formatted
            // with the user's pattern. For example, 3725 gives "01:02:05", which a pattern such as
            // "h:mm a" shows as "1:02 AM". A parse failure returns "".
            data = new SimpleDateFormat("HH:mm:ss").parse(result);
            return (new SimpleDateFormat(timeFormat.get("timeFormat"))).format(data);
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * 时间格式转换。
     *
     * @param time 一天中的秒数
     * @return 格式化。
     */
    private static String getTime(Integer time) {
        // Null or negative input gives "0" here; formatTime filters such input out before calling,
        // so it reaches this branch only from other callers.
        if (time == null || time < 0) {
            return "0";
        }
        // Splits seconds-of-day into zero-padded HH:mm:ss; e.g. 3725 gives 1 h, 2 min, 5 s, so
        // "01:02:05". Hours are not wrapped, so 90000 yields "25:00:00".
        Integer hour = time / 3600;
        time %= 3600;
        Integer minutes = time / 60;
        Integer second = time % 60;
        return (hour < 10 ? "0" : "") + hour + ":" + (minutes < 10 ? "0" : "") + minutes + ":" + (second < 10 ? "0" : "") + second;
    }

}
