// Stand-in for the host platform's list view: the rows of a bill form matching the list's filters. A pick returns
// the chosen rows to the opener and closes the list, as an F7 does.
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
import kd.bos.form.FormShowParameter;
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
        returnDataToParent(selected);
        close();
    }
}
