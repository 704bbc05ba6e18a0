// Stand-in for the host platform's form data model: values of the form's data object, entry rows, and a
// property-changed notice to the view for every change made outside beginInit/endInit.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.ValueConverter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public abstract class AbstractFormDataModel implements IDataModel {

    private final MainEntityType type;
    private DynamicObject dataEntity;
    private int initDepth;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private Consumer<PropertyChangedArgs> changeListener;

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.dataEntity = type == null ? null : new DynamicObject(type);
    }

    /** The view hears every change through this. */
    public void setChangeListener(Consumer<PropertyChangedArgs> changeListener) {
        this.changeListener = changeListener;
    }

    protected void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * In this stub the argument is ignored and the same data object comes back either way, unlike
     * the host platform's model, where true asks for the data object with its entry rows loaded.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return type.findProperty(key);
    }

    /** The entry that holds a field, or null for a field of the form itself (its own fields first, its primary key last). */
    private EntryProp entryOf(String key) {
        IDataEntityProperty own = type.getProperty(key);
        if (own != null && !(own instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) own).isPrimaryKey())) {
            return null;
        }
        EntryProp entry = entryOf(type, key);
        if (entry != null || own != null) {
            return entry;
        }
        throw new IllegalArgumentException("The field " + key + " does not exist in " + type.getName());
    }

    /** The entry, or sub-entry at any depth, of the row type that holds the property. */
    private static EntryProp entryOf(DynamicObjectType rowType, String key) {
        for (IDataEntityProperty property : rowType.getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                EntryProp inner = entryOf(itemType, key);
                if (inner != null) {
                    return inner;
                }
                if (itemType.getProperty(key) != null) {
                    return (EntryProp) property;
                }
            }
        }
        return null;
    }

    private DynamicObject row(String key, int rowIndex) {
        EntryProp entry = entryOf(key);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry.getName());
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public Object getValue(String key) {
        EntryProp entry = entryOf(key);
        return getValue(key, entry == null ? 0 : getEntryCurrentRowIndex(entry.getName()));
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        DynamicObject row = row(key, rowIndex);
        return row == null ? null : row.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        EntryProp entry = entryOf(key);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry.getName()));
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject row = row(key, rowIndex);
        if (row == null) {
            return;
        }
        IDataEntityProperty property = row.getDataEntityType().getProperty(key);
        Object oldValue = row.get(property);
        row.set(property, referenced(property, value));
        Object newValue = row.get(property);
        if (initDepth == 0 && changeListener != null && (property instanceof MulBasedataProp || !Objects.equals(oldValue, newValue))) {
            changeListener.accept(new PropertyChangedArgs(property, new ChangeData[]{new ChangeData(row, rowIndex, oldValue, newValue)}));
        }
    }

    /** Ids given to a basedata field (or, as a list or an array, to a multi-basedata field) are loaded as the records they name, as the host does. */
    private static Object referenced(IDataEntityProperty property, Object value) {
        if (property instanceof MulBasedataProp && (value instanceof Collection || value instanceof Object[])) {
            MulBasedataProp mulProp = (MulBasedataProp) property;
            List<DynamicObject> rows = new ArrayList<>();
            for (Object id : value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value) {
                DynamicObject row = new DynamicObject(mulProp.getDynamicCollectionItemPropertyType());
                row.set("fbasedataid", referenced(mulProp.getRefBaseProp(), id));
                rows.add(row);
            }
            return rows;
        }
        if (!(property instanceof BasedataProp) || value instanceof DynamicObject || ((BasedataProp) property).getValueComparator().compareValue(value)) {
            return value;
        }
        DynamicObjectType refType = ((BasedataProp) property).getDynamicComplexPropertyType();
        Object id = ValueConverter.convert(value, refType.getPrimaryKey().getPropertyType());
        DynamicObject record = refType.getAlias() == null ? null : BusinessDataReader.loadFromCache(new Object[]{id}, refType).get(id);
        return record == null ? value : record;
    }

    /** The rows of an entry; those of a sub-entry belong to the current row of its parent entry (none without one). */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        if (type.getProperty(entryKey) != null) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        EntryProp parent = entryOf(entryKey);
        DynamicObjectCollection parentRows = getEntryEntity(parent.getName());
        int current = getEntryCurrentRowIndex(parent.getName());
        return current >= 0 && current < parentRows.size() ? parentRows.get(current).getDynamicObjectCollection(entryKey)
                : new DynamicObjectCollection(((EntryProp) parent.getDynamicCollectionItemPropertyType().getProperty(entryKey))
                        .getDynamicCollectionItemPropertyType(), null);
    }

    public DynamicObjectCollection getEntityEntity(String entryKey) {
        return getEntryEntity(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            indexes[i] = createNewEntryRow(entryKey);
        }
        return indexes;
    }

    /** New rows with the values of the setter, each field set as by setValue but without change events. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] indexes = batchCreateNewEntryRow(entryKey, setter.getRows().size());
        beginInit();
        try {
            for (int r = 0; r < indexes.length; r++) {
                for (int f = 0; f < setter.getFields().size(); f++) {
                    setValue(setter.getFields().get(f), setter.getRows().get(r)[f], indexes[r]);
                }
            }
        } finally {
            endInit();
        }
        return indexes;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexs) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexs.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    /**
     * This does nothing in this stub, unlike the host platform, where it writes the model's data
     * to the page cache so that later requests of the same form see the changes.
     */
    @Override
    public void updateCache() {
    }

    /**
     * This does nothing in this stub, unlike the host platform, where it writes the given entry
     * rows to the model's cache.
     */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }
}
