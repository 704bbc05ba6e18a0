/*
 * Drives a dialog for editing a named print condition: a filter grid over the fields of the entity
 * passed in the "formId" custom parameter. beforeBindData fills the grid's columns and the name
 * field. afterBindData then restores a condition saved earlier as JSON, so the columns exist
 * before the value is set. On OK the name and the grid's condition go back to the parent as one
 * JSON object and the dialog closes; Cancel only closes. Bill-type lookups inside the grid are
 * narrowed to that same entity.
 */
package kd.bos.form.plugin.param;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.control.Button;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

public class PrintConditionPlugin extends AbstractFormPlugin implements BeforeFilterF7SelectListener {

    private static final String KEY_FILTERGRID = "filtergridap";
    private static final String FORMID = "formId";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"btncancel", "btnok"});
        // The grid's F7 lookups are routed to beforeF7Select on this plugin.
        FilterGrid filtergridap = this.getView().getControl(KEY_FILTERGRID);
        filtergridap.addBeforeF7SelectListener(this);


    }

    @Override
    public void beforeBindData(EventObject e) {
        // 控件加载数据
        Map<String, Object> cusParams = this.getView().getFormShowParameter().getCustomParams();
        String formId = (String) cusParams.get(FORMID);
        // Without a formId the grid gets no columns and no entity number, but the condition name
        // below is still filled in.
        if (StringUtils.isNotBlank(formId)) {
            FilterGrid filterGrid = this.getView().getControl(KEY_FILTERGRID);

            MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
            List<Map<String, Object>> cols = new ArrayList(10);
            // Passing true keeps only fields whose parent is the main entity itself; see
            // getFilterFields.
            List<FilterField> fields = this.getFilterFields(entityType, true);
            Iterator fieldIterator = fields.iterator();

            while (fieldIterator.hasNext()) {
                FilterField field = (FilterField) fieldIterator.next();
                Map<String, Object> col = field.createFilterColumn();
                cols.add(col);
            }
            filterGrid.setFilterColumns(cols);
            filterGrid.setEntityNumber(formId);
        }


        // "printcondition" holds the condition name shown in the conditionname field.
        String printcondition = (String) cusParams.get("printcondition");
        if (StringUtils.isNotBlank(printcondition)) {
            this.getModel().setValue("conditionname", printcondition);
        }


    }

    @Override
    public void afterBindData(EventObject e) {

        // 控件加载数据
        String printconditionvalue = (String) this.getView().getFormShowParameter().getCustomParam("printconditionvalue");
        // The value is a FilterCondition serialized as JSON, the same form getFilterInfo produces
        // on OK, so a saved condition round-trips back into the grid.
        if (StringUtils.isNotBlank(printconditionvalue)) {
            FilterCondition fCondition = SerializationUtils.fromJsonString(printconditionvalue, FilterCondition.class);


            FilterGrid filterGrid = this.getView().getControl(KEY_FILTERGRID);
            filterGrid.SetValue(fCondition);
        }

    }

    /**
     * Reads the condition currently held by the grid and returns it as JSON, or an empty string
     * when the grid state has no condition.
     */
    private String getFilterInfo() {
        String filter = "";
        FilterGrid filterGrid = this.getView().getControl(KEY_FILTERGRID);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition condition = filterGridState.getFilterCondition();
        if (condition != null) {
            filter = SerializationUtils.toJsonString(condition);
        }

        return filter;
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        // Keys are lowercased, so a button key in any letter case still matches the lowercase
        // cases below.
        String key = btn.getKey().toLowerCase();
        switch (key) {
            case "btnok":
                // The parent receives a JSON object with "title" taken from conditionname and
                // "value" holding the condition JSON, which may be an empty string.
                Map<String, Object> para = new HashMap<String, Object>();
                para.put("title", this.getModel().getValue("conditionname"));
                para.put("value", this.getFilterInfo());
                this.getView().returnDataToParent(SerializationUtils.toJsonString(para));
                this.getView().close();
                break;
            case "btncancel":
                this.getView().close();
                break;
            default:
                break;
        }

    }

    /**
     * Collects the filter fields offered in the grid from every field of the entity. Fields that
     * are not IFieldHandle, or whose parent is a LinkEntryType, are skipped. When
     * isOnlyMainEntityField is true, fields whose parent is not a MainEntityType, such as
     * entry-level fields, are also left out. The given type must be a MainEntityType or the cast
     * throws ClassCastException.
     */
    private List<FilterField> getFilterFields(IDataEntityType dataEntityType, boolean isOnlyMainEntityField) {
        List<FilterField> filterFields = new ArrayList();
        MainEntityType mainType = (MainEntityType) dataEntityType;
        Iterator propIterator = mainType.getAllFields().values().iterator();

        while (propIterator.hasNext()) {
            IDataEntityProperty fieldProp = (IDataEntityProperty) propIterator.next();
            if (fieldProp instanceof IFieldHandle) {
                boolean isFilterField = true;
                IDataEntityType parentType = fieldProp.getParent();
                if (parentType instanceof LinkEntryType) {
                    continue;
                }

                if (isOnlyMainEntityField && !(parentType instanceof MainEntityType)) {
                    isFilterField = false;
                }

                if (isFilterField) {
                    List<FilterField> list = ((IFieldHandle) fieldProp).createFilterFields(mainType);

                    FilterField filterField;
                    for (Iterator it = list.iterator(); it.hasNext(); ) {
                        filterField = (FilterField) it.next();
                        // One field can yield several FilterFields; any with an empty property
                        // alias is removed through the iterator, which avoids
                        // ConcurrentModificationException.
                        if (filterField.isFieldPropAliasEmpty()) {
                            it.remove();
                        }
                    }

                    filterFields.addAll(list);
                }
            }
        }

        return filterFields;
    }

    /**
     * Only lookups on bos_billtype are filtered. For them a single QFilter keeps bill types whose
     * billformid.number equals the dialog's formId; other lookups are left untouched.
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        if ("bos_billtype".equals(event.getRefEntityId())) {
            Map<String, Object> cusParams = this.getView().getFormShowParameter().getCustomParams();
            String formId = (String) cusParams.get(FORMID);
            List<QFilter> qfList = new ArrayList(1);
            qfList.add(new QFilter("billformid.number", "=", formId));
            event.setCustomQFilters(qfList);
        }
    }

}
