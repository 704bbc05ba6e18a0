// Stand-in for the host platform's ORM: turns an entity, its fields and QFilters into SQL on the entity's table
// (dotted fields follow basedata references by sub-queries); loads, saves and deletes whole data objects with their entries.
package kd.bos.orm;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public class ORM {

    /** The column of an entry table holding the primary key of the row's object. */
    private static final String ENTRY_PARENT_COLUMN = "FID";

    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ");
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        String[] fields = selectFields.split(",");
        for (int i = 0; i < fields.length; i++) {
            String[] field = fields[i].trim().split("(?i)\\s+(as\\s+)?");
            sql.append(i > 0 ? ", " : "").append(column(type, "T0", field[0].trim(), 0)).append(" AS C").append(i);
            rowType.registerSimpleProperty(new DynamicSimpleProperty(field[field.length - 1].trim(), Object.class, null));
        }
        sql.append(" FROM ").append(type.getAlias()).append(" T0").append(where(type, filters, params)).append(orderBy(type, orderBys));
        return rows(sql.toString(), params, rowType);
    }

    /** The first row of the query, or null when none matches. */
    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The first whole object matching the filters, or null. */
    public DynamicObject queryOne(String entityName, QFilter[] filters) {
        return load(EntityMetadataCache.getDataEntityType(entityName), filters).values().stream().findFirst().orElse(null);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    /**
     * This stub ignores the algo key and reads every matching row into memory before returning;
     * the platform's ORM uses the key to name the DataSet it builds.
     */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return new DataSet(query(entityName, selectFields, filters, orderBys));
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        return dataSet.getRows();
    }

    /** Whole data objects of a type (with their entries and referenced basedata), by filters, keyed by primary key. */
    public static Map<Object, DynamicObject> load(DynamicObjectType type, QFilter[] filters) {
        return load(type, filters, null, 1);
    }

    /** As load(type, filters), the map in the order given ("field [asc|desc], ..."; any field of the entity). */
    public static Map<Object, DynamicObject> load(DynamicObjectType type, QFilter[] filters, String orderBys) {
        return load(type, filters, orderBys, 1);
    }

    private static Map<Object, DynamicObject> load(DynamicObjectType type, QFilter[] filters, String orderBys, int depth) {
        List<Object> params = new ArrayList<>();
        DynamicObjectType fullType = fullType(type);
        String where = where(fullType, filters, params);
        return loadRows(type, "SELECT * FROM " + type.getAlias() + " T0" + where + orderBy(fullType, orderBys), params, depth);
    }

    /** The entity's whole type for a type of some of its fields (filters and orders may name any field). */
    private static DynamicObjectType fullType(DynamicObjectType type) {
        return type instanceof MainEntityType ? EntityMetadataCache.getDataEntityType(type.getName()) : type;
    }

    /** Entry rows, and the rows of a multi-basedata field, live in a table of their own keyed by the parent's id. */
    private static boolean isStoredRows(IDataEntityProperty property) {
        return property instanceof DynamicCollectionProperty
                && ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType().getAlias() != null;
    }

    private static Map<Object, DynamicObject> loadRows(DynamicObjectType type, String sql, List<Object> params, int depth) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject row : rows(sql, params, null)) {
            DynamicObject obj = new DynamicObject(type);
            for (IDataEntityProperty property : type.getProperties()) {
                String alias = property instanceof DynamicProperty ? ((DynamicProperty) property).getAlias() : null;
                if (alias != null && row.containsProperty(alias)) {
                    obj.set(property, row.get(alias));
                }
            }
            for (IDataEntityProperty property : type.getProperties()) {
                if (isStoredRows(property)) {
                    DynamicObjectType rowType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                    String entrySql = "SELECT * FROM " + rowType.getAlias() + " T0 WHERE " + ENTRY_PARENT_COLUMN + " = ?"
                            + (rowType.getProperty("seq") != null ? " ORDER BY FSEQ" : "");
                    List<Object> entryParams = new ArrayList<>();
                    entryParams.add(obj.getPkValue());
                    DynamicObjectCollection rows = (DynamicObjectCollection) obj.get(property);
                    rows.addAll(loadRows(rowType, entrySql, entryParams, depth).values());
                } else if (property instanceof DynamicComplexProperty && depth > 0) {
                    DynamicComplexProperty ref = (DynamicComplexProperty) property;
                    Object id = ref.getRefIdProp() == null ? null : obj.get(ref.getRefIdProp());
                    DynamicObjectType refType = ref.getDynamicComplexPropertyType();
                    if (id != null && refType != null && refType.getAlias() != null) {
                        QFilter byId = new QFilter(refType.getPrimaryKey().getName(), "=", id);
                        load(refType, new QFilter[]{byId}, null, depth - 1).values().stream().findFirst()
                                .ifPresent(value -> obj.set(property, value));
                    }
                }
            }
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }

    /**
     * Saves each object: its row is updated when one with its primary key exists, inserted otherwise (an empty
     * primary key first gets a new id), and its entry rows are replaced. Only the object type's own columns are written;
     * an insert leaves out null values, so the table's defaults apply.
     */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            DynamicObjectType type = object.getDataEntityType();
            Object id = saveRow(object, null, null);
            for (IDataEntityProperty property : type.getProperties()) {
                if (isStoredRows(property)) {
                    DynamicObjectType rowType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                    DB.update(DBRoute.base, "DELETE FROM " + rowType.getAlias() + " WHERE " + ENTRY_PARENT_COLUMN + " = ?",
                            new SqlParameter[]{parameter(id)});
                    for (DynamicObject row : (DynamicObjectCollection) object.get(property)) {
                        saveRow(row, ENTRY_PARENT_COLUMN, id);
                    }
                }
            }
        }
    }

    /** Writes one row of the object's table (with the parent id column for an entry row); returns its primary key. */
    private static Object saveRow(DynamicObject object, String parentColumn, Object parentId) {
        DynamicObjectType type = object.getDataEntityType();
        DynamicSimpleProperty pk = type.getPrimaryKey();
        Object id = object.getPkValue();
        if (id == null || id.toString().trim().isEmpty() || id instanceof Long && (Long) id == 0L) {
            id = pk.getPropertyType() == Long.class ? (Object) ID.genLongId() : ID.genStringId();
            object.set(pk, id);
        }
        Map<String, Object> values = new LinkedHashMap<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicSimpleProperty && property != pk) {
                DynamicSimpleProperty simple = (DynamicSimpleProperty) property;
                if (simple.getAlias() != null && !simple.isDbIgnore()) {
                    values.put(simple.getAlias(), object.get(simple));
                }
            }
        }
        if (parentColumn != null) {
            values.put(parentColumn, parentId);
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        boolean exists = parentColumn == null && !rows("SELECT 1 FROM " + type.getAlias() + " WHERE " + pk.getAlias() + " = ?",
                Collections.singletonList(id), null).isEmpty();
        if (exists && values.isEmpty()) {
            return id;
        }
        if (exists) {
            sql.append("UPDATE ").append(type.getAlias()).append(" SET ");
            values.forEach((column, value) -> {
                sql.append(params.isEmpty() ? "" : ", ").append(column).append(" = ?");
                params.add(value);
            });
            sql.append(" WHERE ").append(pk.getAlias()).append(" = ?");
            params.add(id);
        } else {
            StringBuilder marks = new StringBuilder("?");
            sql.append("INSERT INTO ").append(type.getAlias()).append(" (").append(pk.getAlias());
            params.add(id);
            values.forEach((column, value) -> {
                if (value != null) {
                    sql.append(", ").append(column);
                    marks.append(", ?");
                    params.add(value);
                }
            });
            sql.append(") VALUES (").append(marks).append(')');
        }
        DB.update(DBRoute.base, sql.toString(), parameters(params));
        return id;
    }

    /** Deletes the rows of the entity matching the filters, and their entry rows; returns how many rows of the entity. */
    public static int delete(DynamicObjectType type, QFilter[] filters) {
        DynamicObjectType fullType = fullType(type);
        List<Object> params = new ArrayList<>();
        String sql = "SELECT T0." + fullType.getPrimaryKey().getAlias() + " FROM " + fullType.getAlias() + " T0" + where(fullType, filters, params);
        List<Object> ids = new ArrayList<>();
        rows(sql, params, null).forEach(row -> ids.add(row.get(0)));
        return delete(fullType, ids.toArray());
    }

    /** Deletes the rows of the entity with those primary keys, and their entry rows; returns how many rows of the entity. */
    public static int delete(DynamicObjectType type, Object[] pkIds) {
        if (pkIds == null || pkIds.length == 0) {
            return 0;
        }
        DynamicObjectType fullType = fullType(type);
        String marks = String.join(", ", Collections.nCopies(pkIds.length, "?"));
        SqlParameter[] params = parameters(Arrays.asList(pkIds));
        for (IDataEntityProperty property : fullType.getProperties()) {
            if (isStoredRows(property)) {
                String entryTable = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType().getAlias();
                DB.update(DBRoute.base, "DELETE FROM " + entryTable + " WHERE " + ENTRY_PARENT_COLUMN + " IN (" + marks + ")", params);
            }
        }
        return DB.update(DBRoute.base, "DELETE FROM " + fullType.getAlias() + " WHERE " + fullType.getPrimaryKey().getAlias()
                + " IN (" + marks + ")", params);
    }

    private static SqlParameter[] parameters(List<Object> values) {
        SqlParameter[] params = new SqlParameter[values.size()];
        for (int i = 0; i < params.length; i++) {
            params[i] = parameter(values.get(i));
        }
        return params;
    }

    /** Runs a SELECT; each row becomes a data object whose properties are the column labels (or the given row type's). */
    public static DynamicObjectCollection rows(String sql, List<Object> params, DynamicObjectType rowType) {
        return DB.query(DBRoute.base, sql, parameters(params), rs -> read(rs, rowType));
    }

    public static DynamicObjectCollection read(ResultSet rs, DynamicObjectType givenType) throws Exception {
        ResultSetMetaData meta = rs.getMetaData();
        DynamicObjectType type = givenType;
        if (type == null) {
            type = new DynamicObjectType("row");
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                type.registerSimpleProperty(new DynamicSimpleProperty(meta.getColumnLabel(i), Object.class, null));
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        while (rs.next()) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                Object value = rs.getObject(i);
                if (value instanceof Clob) {
                    value = ((Clob) value).getSubString(1, (int) ((Clob) value).length());
                } else if (value instanceof java.sql.Timestamp || value instanceof java.sql.Date) {
                    value = new Date(((Date) value).getTime());
                }
                row.set(i - 1, value);
            }
            rows.add(row);
        }
        return rows;
    }

    public static SqlParameter parameter(Object value) {
        int type = value instanceof Long || value instanceof Integer ? Types.BIGINT
                : value instanceof Number ? Types.DECIMAL
                : value instanceof Date ? Types.TIMESTAMP : Types.VARCHAR;
        return new SqlParameter(type, value instanceof Integer ? Long.valueOf((Integer) value) : value);
    }

    /** " WHERE ..." for the filters (an empty string for none), their values appended to params. */
    public static String where(DynamicObjectType type, QFilter[] filters, List<Object> params) {
        StringBuilder where = new StringBuilder();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    where.append(where.length() == 0 ? " WHERE " : " AND ").append(condition(type, filter, params));
                }
            }
        }
        return where.toString();
    }

    private static String condition(DynamicObjectType type, QFilter filter, List<Object> params) {
        String column = column(type, "T0", filter.getProperty(), 0);
        String cp = filter.getCP().trim().toLowerCase();
        Object value = filter.getValue();
        StringBuilder sql = new StringBuilder("(");
        switch (cp) {
            case "in":
            case "not in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value
                        : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
                if (values.isEmpty()) {
                    sql.append("in".equals(cp) ? "1 = 0" : "1 = 1");
                } else {
                    sql.append(column).append(' ').append(cp.toUpperCase()).append(" (");
                    int i = 0;
                    for (Object v : values) {
                        sql.append(i++ > 0 ? ", ?" : "?");
                        params.add(v);
                    }
                    sql.append(')');
                }
                break;
            case "is null":
            case "is not null":
                sql.append(column).append(' ').append(cp.toUpperCase());
                break;
            default:
                if (value == null && ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))) {
                    sql.append(column).append("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
                    break;
                }
                sql.append(column).append(' ').append(cp).append(" ?");
                params.add(value);
        }
        for (Object[] nest : filter.getNests()) {
            sql.append(' ').append(nest[0]).append(' ').append(condition(type, (QFilter) nest[1], params));
        }
        return sql.append(')').toString();
    }

    /** " ORDER BY ..." for "field [asc|desc], ..." (an empty string for none). */
    private static String orderBy(DynamicObjectType type, String orderBys) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return "";
        }
        StringBuilder sql = new StringBuilder(" ORDER BY ");
        String[] orders = orderBys.split(",");
        for (int i = 0; i < orders.length; i++) {
            String[] order = orders[i].trim().split("\\s+");
            sql.append(i > 0 ? ", " : "").append(column(type, "T0", order[0], 0)).append(order.length > 1 ? " " + order[1] : "");
        }
        return sql.toString();
    }

    /** The SQL expression of a field path of a type, read from the table alias given. */
    private static String column(DynamicObjectType type, String tableAlias, String path, int level) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        IDataEntityProperty property = type.getProperty(head);
        if (property == null) {
            throw new IllegalArgumentException("The field " + head + " does not exist in " + type.getName());
        }
        if (property instanceof DynamicComplexProperty) {
            DynamicComplexProperty ref = (DynamicComplexProperty) property;
            String idColumn = tableAlias + "." + ((DynamicProperty) ref.getRefIdProp()).getAlias();
            if (dot < 0) {
                return idColumn;
            }
            DynamicObjectType refType = ref.getDynamicComplexPropertyType();
            String refAlias = "R" + level;
            return "(SELECT " + column(refType, refAlias, path.substring(dot + 1), level + 1) + " FROM " + refType.getAlias()
                    + " " + refAlias + " WHERE " + refAlias + "." + refType.getPrimaryKey().getAlias() + " = " + idColumn + ")";
        }
        String alias = ((DynamicProperty) property).getAlias();
        if (alias == null) {
            throw new IllegalArgumentException("The field " + head + " of " + type.getName() + " has no column");
        }
        return tableAlias + "." + alias;
    }
}
