// Stand-in for the host platform's list view: the rows of a bill form matching the list's filters and those its
// plug-ins ("listPlugins" of the bill's metadata) add in setFilter; each cell of its columns ("listColumns", or
// number and name of basedata) goes through packageData. A list of bos_org given "orgFuncId" (an org view number)
// holds the orgs of that view only. A pick returns the chosen rows to the opener and closes the list; the list of a
// field's F7 sets the field instead, and that of a filter grid's field adds a condition row for it.
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class ListView extends FormView implements IListView {

    public ListView(FormShowParameter showParameter) {
        super(showParameter);
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    @Override
    protected List<String> pluginClassNames() {
        List<String> classNames = super.pluginClassNames();
        JSONObject bill = EntityMetadataCache.findMetadata(getBillFormId());
        JSONArray names = bill == null ? null : bill.getJSONArray("listPlugins");
        for (int i = 0; names != null && i < names.size(); i++) {
            classNames.add(names.getString(i));
        }
        return classNames;
    }

    /** The shown columns: "listColumns" of the bill's metadata, else number and name of basedata. */
    public List<String> getColumns() {
        List<String> columns = new ArrayList<>();
        JSONObject bill = EntityMetadataCache.findMetadata(getBillFormId());
        JSONArray names = bill == null ? null : bill.getJSONArray("listColumns");
        MainEntityType type = EntityMetadataCache.getDataEntityType(getBillFormId());
        if (names != null) {
            names.forEach(name -> columns.add(name.toString()));
        } else if (type instanceof BasedataEntityType) {
            columns.add(((BasedataEntityType) type).getNumberProperty());
            columns.add(((BasedataEntityType) type).getNameProperty());
        }
        return columns;
    }

    /** The rows of the list, whole objects, by the list's filters and those its plug-ins add. */
    public List<DynamicObject> getRows() {
        SetFilterEvent event = new SetFilterEvent(this);
        request(() -> each(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(event);
            }
        }));
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters());
        filters.addAll(event.getCustomQFilters());
        Object orgFuncId = getFormShowParameter().getCustomParam("orgFuncId");
        if ("bos_org".equals(getBillFormId()) && orgFuncId != null) {
            filters.add(new QFilter("id", "in", OrgUnitServiceHelper.getAllOrg(orgFuncId.toString())));
        }
        return new ArrayList<>(ORM.load(EntityMetadataCache.getDataEntityType(getBillFormId()), filters.toArray(new QFilter[0])).values());
    }

    /** The texts of a row's cells, by column, as the plug-ins format them. */
    public Map<String, Object> cells(DynamicObject row) {
        Map<String, Object> cells = new LinkedHashMap<>();
        for (String column : getColumns()) {
            PackageDataEvent event = new PackageDataEvent(new ColumnDesc(column), row, value(row, column));
            request(() -> each(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).packageData(event);
                }
            }));
            cells.put(column, event.getFormatValue());
        }
        return cells;
    }

    private static Object value(DynamicObject row, String path) {
        Object value = row;
        for (String part : path.split("\\.")) {
            if (!(value instanceof DynamicObject) || !((DynamicObject) value).containsProperty(part)) {
                return null;
            }
            value = ((DynamicObject) value).get(part);
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** A user's pick of rows by primary key: they go back to the opener, and the list closes. */
    public void pick(List<String> primaryKeys) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        MainEntityType type = EntityMetadataCache.getDataEntityType(getBillFormId());
        for (DynamicObject row : getRows()) {
            if (primaryKeys.contains(String.valueOf(row.getPkValue()))) {
                ListSelectedRow selectedRow = new ListSelectedRow(row.getPkValue());
                if (type instanceof BasedataEntityType) {
                    selectedRow.setNumber(row.getString(((BasedataEntityType) type).getNumberProperty()));
                    selectedRow.setName(row.getString(((BasedataEntityType) type).getNameProperty()));
                }
                selected.add(selectedRow);
            }
        }
        ListShowParameter parameter = (ListShowParameter) getFormShowParameter();
        if (parameter.getF7FieldKey() == null) {
            returnDataToParent(selected);
            close();
            return;
        }
        close();
        FormView opener = (FormView) getParentView();
        List<Object> ids = new ArrayList<>();
        selected.forEach(row -> ids.add(row.getPrimaryKeyValue()));
        if (parameter.getF7FilterGridKey() != null) {
            FilterGrid grid = opener.getControl(parameter.getF7FilterGridKey());
            grid.addRow(parameter.getF7FieldKey(), "in", ids.stream().map(String::valueOf).collect(Collectors.joining(",")));
            return;
        }
        Object value = parameter.isMultiSelect() ? ids : ids.isEmpty() ? null : ids.get(0);
        opener.request(() -> opener.getModel().setValue(parameter.getF7FieldKey(), value, parameter.getF7RowIndex()));
    }

    /** Opens the F7 list of a basedata field offered by a filter grid, after the grid's beforeF7Select listeners added their filters. */
    public static void openFilterF7(FormView opener, FilterGrid grid, String fieldName) {
        BasedataProp property = (BasedataProp) EntityMetadataCache.getDataEntityType(grid.getEntityNumber()).findProperty(fieldName);
        ListShowParameter parameter = ShowFormHelper.createShowListForm(property.getBaseEntityId(), true);
        parameter.setF7Field(fieldName, 0);
        parameter.setF7FilterGridKey(grid.getKey());
        opener.request(() -> {
            parameter.getListFilterParameter().getQFilters().addAll(grid.beforeF7Select(property.getBaseEntityId()).getCustomQFilters());
            opener.showForm(parameter);
        });
    }

    /** Opens the F7 list of a basedata field of a view, after the field's listeners had their say. */
    public static void openF7(FormView opener, String fieldKey, int rowIndex) {
        IDataEntityProperty property = opener.getModel().getProperty(fieldKey);
        String entity = property instanceof MulBasedataProp ? ((MulBasedataProp) property).getBaseEntityId()
                : ((BasedataProp) property).getBaseEntityId();
        ListShowParameter parameter = ShowFormHelper.createShowListForm(entity, property instanceof MulBasedataProp);
        parameter.setF7Field(fieldKey, rowIndex);
        opener.request(() -> {
            BasedataEdit edit = opener.getControl(fieldKey);
            if (edit.beforeF7Select(parameter)) {
                opener.showForm(parameter);
            }
        });
    }
}
