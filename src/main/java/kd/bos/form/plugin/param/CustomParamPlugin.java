/*
 * Fills the entry grid of a parameter form with custom parameters when a new form model is
 * created. The isSys show parameter picks the source: system parameters of a group, or application
 * parameters of an app. Both loaders read records from the cache. A non-empty result goes to
 * updateEntity, which writes one grid row per record and refreshes the grid once.
 */
package kd.bos.form.plugin.param;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CustomParamPlugin extends AbstractFormPlugin {
    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Only the String "true" selects system parameters. A missing key defaults to "false", and
        // any other value, including a Boolean, falls through to application parameters.
        Object isSys = customParams.getOrDefault("isSys", "false");
        if ("true".equals(isSys)) {
            showSysCustomParams();
            return;
        }
        showAppCustomParams();

    }

    private void showAppCustomParams() {
        String appId = (String) getView().getFormShowParameter().getCustomParam("appId");
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bos_customparam_app",
                "id,name,number,value,key,sort",
                new QFilter[]{new QFilter("appid", "=", appId)}, "sort asc");
        // An empty result leaves the grid untouched, so no blank rows are created.
        int size = dynamicObjectMap.size();
        if (size < 1){
            return;
        }
        updateEntity(size, dynamicObjectMap);
    }

    private void updateEntity(int size, Map<Object, DynamicObject> dynamicObjectMap) {
        IDataModel model = getModel();
        // Rows are created and filled between beginInit and endInit so the values are applied as
        // initial data, and the grid is refreshed only after endInit.
        model.beginInit();
        if (size > 0){
            model.batchCreateNewEntryRow(ENTRY_ENTITY, dynamicObjectMap.size());
        }
        // Row i receives the i-th record in the map's value iteration order, so the grid order
        // follows that iteration order.
        int i =0;
        for(DynamicObject dyObj:dynamicObjectMap.values()){
            model.setValue("id", dyObj.get("id"),i);
            model.setValue("number", dyObj.get("number"),i);
            model.setValue("key", dyObj.get("key"),i);
            model.setValue("name", dyObj.get("name"),i);
            model.setValue("value", dyObj.get("value"),i);
            // Marking each row as loaded from the database keeps the model from treating the
            // filled rows as newly added ones.
            model.getEntryEntity(ENTRY_ENTITY).get(i).getDataEntityState().setFromDatabase(true);
            i++;
        }
        model.endInit();
        getView().updateView(ENTRY_ENTITY);
    }

    private void showSysCustomParams() {
        String groupId = (String) getView().getFormShowParameter().getCustomParam("groupId");
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bos_customparam",
                new QFilter[]{new QFilter("group", "=", Long.parseLong(groupId))});
        int size = dynamicObjectMap.size();
        if (size < 1){
            return;
        }
        updateEntity(size, dynamicObjectMap);
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }
}
