// Stand-in for the host platform's list view: the rows of a bill form matching the list's filters. A pick returns
// the chosen rows to the opener and closes the list; the list of a field's F7 sets the field instead.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {

    public ListView(FormShowParameter showParameter) {
        super(showParameter);
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    /** The rows of the list: primary key, number and name (for basedata), by the list's filters. */
    public DynamicObjectCollection getRows() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(getBillFormId());
        StringBuilder fields = new StringBuilder(type.getPrimaryKey().getName());
        if (type instanceof BasedataEntityType) {
            fields.append(',').append(((BasedataEntityType) type).getNumberProperty()).append(" number,")
                    .append(((BasedataEntityType) type).getNameProperty()).append(" name");
        }
        List<QFilter> filters = ((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters();
        return ORM.create().query(getBillFormId(), fields.toString(), filters.toArray(new QFilter[0]),
                type.getPrimaryKey().getName());
    }

    /** A user's pick of rows by primary key: they go back to the opener, and the list closes. */
    public void pick(List<String> primaryKeys) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        List<String> wanted = new ArrayList<>(primaryKeys);
        for (DynamicObject row : getRows()) {
            if (wanted.contains(String.valueOf(row.get(0)))) {
                ListSelectedRow selectedRow = new ListSelectedRow(row.get(0));
                if (row.containsProperty("number")) {
                    selectedRow.setNumber(row.getString("number"));
                    selectedRow.setName(row.getString("name"));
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
        Object value = parameter.isMultiSelect() ? ids : ids.isEmpty() ? null : ids.get(0);
        opener.request(() -> opener.getModel().setValue(parameter.getF7FieldKey(), value, parameter.getF7RowIndex()));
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
