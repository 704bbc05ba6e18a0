/*
 * Handles an org-change event by copying app parameters from each old root org to its new root
 * org, then returns a check report with the outcome. The event's JSON variables supply a change
 * record id and a list of views. copyParam groups those views by old/new root pair and loads each
 * enabled app's parameter id and org function. For each pair it keeps only apps whose function is
 * among the pair's view ids, saves a parameter-copy record and passes everything to ParamCopyUtil.
 * The app lookups run once and are copied per pair, so filtering for one pair never affects
 * another.
 */
package kd.bos.param.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.plugin.param.copy.CopyParam;
import kd.bos.form.plugin.param.copy.ParamCopyUtil;
import kd.bos.org.event.AbstractOrgChangeEventServicePlugin;
import kd.bos.org.model.OrgChangeCheckReport;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.dataentity.SingleORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ParamSyncWhenRootOrgChange extends AbstractOrgChangeEventServicePlugin {

    /**
     * Resource project name passed to ResManager.loadKDString for both localized result messages.
     */
    private static final String BOS_PARAMETER = "bos-parameter";

    @Override
    protected OrgChangeCheckReport handleEventAndReturnCheckReport(KDBizEvent evt) {
        OrgChangeCheckReport orgChangeCheckReport = new OrgChangeCheckReport();
        String variableStr = evt.getVariables();
        JSONObject variables = SerializationUtils.fromJsonString(variableStr, JSONObject.class);
        Object subscriptionId = variables.get("subscription_id");
        // subscription_id is optional, but when present its text must parse as a long.
        if (Objects.nonNull(subscriptionId)) {
            orgChangeCheckReport.setEventId(Long.valueOf(subscriptionId.toString()));
        }
        JSONObject operationParams = variables.getJSONObject("base_orgchange_resetroot");
        // The change record id is parsed before the try block, so a missing or non-numeric value
        // propagates as an exception instead of producing a W report.
        String changeRecordId = operationParams.getString("changerecordid");
        orgChangeCheckReport.setChangeRecordId(Long.valueOf(changeRecordId));
        JSONArray viewArray = operationParams.getJSONArray("synviews");
        // Any exception from copying sets status W with the failure message, and success sets P.
        try {
            copyParam(viewArray);
            orgChangeCheckReport.setCheckStatus("P");
            orgChangeCheckReport.setCheckResult(ResManager.loadKDString("已同步原根组织的应用参数，具体日志可见公共设置-系统参数-参数复制结果。",
                    "ParamSyncWhenRootOrgChange_0", ParamSyncWhenRootOrgChange.BOS_PARAMETER));
        } catch (Exception e) {
            logger.error(e);
            orgChangeCheckReport.setCheckStatus("W");
            orgChangeCheckReport.setCheckResult(ResManager.loadKDString("同步原根组织的应用参数失败，具体请查询日志。",
                    "ParamSyncWhenRootOrgChange_1", ParamSyncWhenRootOrgChange.BOS_PARAMETER));
        }
        return orgChangeCheckReport;
    }

    private void copyParam(JSONArray viewArray) {
        // new and old root pair => set of view ids
        Map<ChaneOrg, Set<Long>> copyOrgMap = new HashMap<>(1);
        for (Object viewMap : viewArray) {
            Map<String, Object> viewObj = (Map) viewMap;
            String newRootId = String.valueOf(viewObj.get("newrootid"));
            String oldrootid = String.valueOf(viewObj.get("oldrootid"));
            // Because ChaneOrg compares by both ids, rows sharing a pair collapse into one key:
            // rows (new 2, old 1, view 15) and (new 2, old 1, view 16) give one entry {15, 16}.
            // String.valueOf turns a missing field into the text "null", which Long.valueOf
            // rejects, and the caller's catch handles that.
            ChaneOrg chaneOrg = new ChaneOrg(Long.valueOf(newRootId), Long.valueOf(oldrootid));
            String viewId = String.valueOf(viewObj.get("viewid"));
            if (copyOrgMap.containsKey(chaneOrg)) {
                copyOrgMap.get(chaneOrg).add(Long.valueOf(viewId));
            } else {
                Set<Long> viewIdSet = new HashSet<>(16);
                viewIdSet.add(Long.valueOf(viewId));
                copyOrgMap.put(chaneOrg, viewIdSet);
            }
        }
        // Both lookups run once for all pairs, and the view type map only holds apps that have an
        // enabled parameter and a row in bos_devportal_bizapp.
        Map<String, String> appIdParamIdMap = getAppIdParamIdMap();
        Map<String, String> appViewTypeMap = getAppViewTypeMap(appIdParamIdMap.keySet());
        for (Map.Entry<ChaneOrg, Set<Long>> chaneOrgSetEntry : copyOrgMap.entrySet()) {
            // Fresh copies per pair, because the loop below removes entries and filtering the
            // shared maps would drop apps for later pairs.
            HashMap<String, String> appIdParamIdMapCopy = new HashMap<>(appIdParamIdMap);
            HashMap<String, String> appViewTypeMapCopy = new HashMap<>(appViewTypeMap);
            ChaneOrg chaneOrg = chaneOrgSetEntry.getKey();
            Set<Long> viewIdSet = chaneOrgSetEntry.getValue();
            ParamCopyUtil copyUtil = new ParamCopyUtil();
            CopyParam param = new CopyParam();
            param.setSourceOrgId(chaneOrg.getOldRootId());
            Set<Long> targetOrgIdSet = new HashSet<>();
            targetOrgIdSet.add(chaneOrg.getNewRootId());
            param.setTargetOrgIdSet(targetOrgIdSet);
            param.setUpdateAll(true);
            Iterator<Map.Entry<String, String>> iterator = appViewTypeMapCopy.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                // Keeps an app only when its org function, read as a long, is one of this pair's
                // view ids: with views {15}, an app whose orgfunc is 10 is removed from both
                // copies. Removal goes through the iterator so the entry set can change while it
                // is being walked.
                if (!viewIdSet.contains(Long.valueOf(entry.getValue()))) {
                    appIdParamIdMapCopy.remove(entry.getKey());
                    iterator.remove();
                }
            }
            // Caches one org set per distinct view type, so seachOrgSetByView runs once per type
            // even when several apps share it.
            Map<String, Set<String>> allOrgByViewTypeMap = new HashMap<>(16);
            for (String viewType : appViewTypeMapCopy.values()) {
                if (!allOrgByViewTypeMap.containsKey(viewType)) {
                    Set<String> orgSetByViewType = copyUtil.seachOrgSetByView(viewType);
                    allOrgByViewTypeMap.put(viewType, orgSetByViewType);
                }
            }
            param.setAppIdParamIdMap(appIdParamIdMapCopy);
            param.setAppViewTypeMap(appViewTypeMapCopy);
            param.setAppNameMap(new HashMap<>(0));
            param.setSyncParamMap(new HashMap<>(0));
            param.setAllOrgByViewTypeMap(allOrgByViewTypeMap);
            // The copy record is saved before copying so it can be attached to the param; if the
            // save reports no success ids, copy runs without it.
            OperationResult result = this.saveParamCopyBaseData(param);
            List<Object> successPkIds = result.getSuccessPkIds();
            if (!successPkIds.isEmpty()) {
                DynamicObject copyBaseData = BusinessDataServiceHelper.loadSingleFromCache(successPkIds.get(0),
                        "bos_svc_parametercopy");
                param.setCopyBaseData(copyBaseData);
            }
            copyUtil.copy(param);
        }
    }

    /**
     * Builds one bos_svc_parametercopy record from the CopyParam. It fills in the source org, then
     * adds target orgs and apps as multi-basedata rows, each with a fresh id from DB.genLongId. It
     * saves the record through the standard save operation.
     */
    private OperationResult saveParamCopyBaseData(CopyParam param) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_svc_parametercopy");
        dynamicObject.set("paramscope", "0");
        dynamicObject.set("sourceorg", param.getSourceOrgId());
        Set<Long> targetOrg = param.getTargetOrgIdSet();
        if (!targetOrg.isEmpty()) {
            MulBasedataProp property = (MulBasedataProp) dynamicObject.getDataEntityType().getProperties()
                    .get("targetorg");
            DynamicObjectType itemPropertyType = property.getDynamicCollectionItemPropertyType();
            MulBasedataDynamicObjectCollection collection = new MulBasedataDynamicObjectCollection(itemPropertyType,
                    dynamicObject);
            for (Object targetOrgId : targetOrg) {
                DynamicObject newObj = collection.addNew();
                newObj.set("fbasedataid_id", targetOrgId);
                newObj.set("pkid", DB.genLongId("t_svc_paramcopy_targetorg"));
            }
            dynamicObject.set("targetorg", collection);
        }
        // Apps come from the already filtered view type map, so the record lists only apps that
        // passed this pair's view check, and an empty map leaves copyapp unset.
        Map<String, String> appViewTypeMap = param.getAppViewTypeMap();
        if (!appViewTypeMap.isEmpty()) {
            Set<String> appIdSet = appViewTypeMap.keySet();
            MulBasedataProp property = (MulBasedataProp) dynamicObject.getDataEntityType().getProperties().get("copyapp");
            DynamicObjectType itemPropertyType = property.getDynamicCollectionItemPropertyType();
            MulBasedataDynamicObjectCollection collection = new MulBasedataDynamicObjectCollection(itemPropertyType,
                    dynamicObject);
            for (String appId : appIdSet) {
                DynamicObject newObj = collection.addNew();
                newObj.set("fbasedataid_id", appId);
                newObj.set("pkid", DB.genLongId("t_svc_paramcopy_app"));
            }
            dynamicObject.set("copyapp", collection);
        }
        // The name becomes FZ followed by a 17-digit timestamp in the yyyyMMddHHmmssSSS pattern.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String format = dateFormat.format(new Date());
        // 名称自动带FZ生成
        dynamicObject.set("name", "FZ" + format);
        List<DynamicObject> copyBaseDataList = new ArrayList<>(1);
        copyBaseDataList.add(dynamicObject);
        return SaveServiceHelper.saveOperate("bos_svc_parametercopy",
                copyBaseDataList.toArray(new DynamicObject[0]), OperateOption.create());
    }

    /**
     * Loads id and orgfunc for the given app ids from cache. Apps absent from bos_devportal_bizapp
     * get no entry, so the result can have fewer keys than appIdSet.
     */
    private static Map<String, String> getAppViewTypeMap(Set<String> appIdSet) {
        Map<String, String> appViewTypeMap = new HashMap<>(appIdSet.size());
        Map<Object, DynamicObject> appDataCollection = BusinessDataReader.loadFromCache("bos_devportal_bizapp",
                "id,orgfunc", new QFilter[]{new QFilter("id", "in", appIdSet.toArray())});
        for (Map.Entry<Object, DynamicObject> app : appDataCollection.entrySet()) {
            String viewType = app.getValue().getString("orgfunc");
            if (StringUtils.isBlank(viewType)) {
                // 未配置职能时默认使用15
                viewType = "15";
            }
            // The cached key is cast to String, matching the string app ids used throughout
            // copyParam.
            appViewTypeMap.put((String) app.getKey(), viewType);
        }
        return appViewTypeMap;
    }

    /**
     * Maps each app id to a parameter id from enabled rows of the parameter console table,
     * skipping blank values. DISTINCT applies to the pair, so an app with several enabled
     * parameter ids keeps whichever row comes last, since put overwrites.
     */
    private static Map<String, String> getAppIdParamIdMap() {
        Map<String, String> appIdParamIdMap = new HashMap<>(16);
        // 查出所有信息
        String sql = "SELECT  DISTINCT FAPPID,FID FROM T_BAS_SYSPARACONSOLE  WHERE FENABLED ='1'";
        DynamicObjectCollection systems = SingleORM.query(null, sql, null);
        if (systems != null) {
            for (int i = 0; i < systems.size(); ++i) {
                String appId = systems.get(i).getString(0);
                String paramId = systems.get(i).getString(1);
                if (StringUtils.isNotBlank(appId) && StringUtils.isNotBlank(paramId)) {
                    appIdParamIdMap.put(appId, paramId);
                }
            }
        }

        // The subsystem tree lookup is skipped when no rows were found.
        if (!appIdParamIdMap.isEmpty()) {
            // 过滤应用已经删除的参数
            Set<String> appIdSet = getAppIds();
            appIdParamIdMap.entrySet().removeIf(entry -> !appIdSet.contains(entry.getKey()));
        }
        return appIdParamIdMap;
    }

    /**
     * Walks the subsystem tree two levels down, cloud nodes then their app nodes, and collects
     * non-blank app node ids without visiting deeper nodes. An empty tree yields an empty set,
     * which makes getAppIdParamIdMap remove every entry.
     */
    private static Set<String> getAppIds() {
        TreeNode treeRoot = BizAppServiceHelp.getSubsysTree(null, null, null, "app", true, true, true);
        List<TreeNode> cloudNodes = treeRoot.getChildren();
        Set<String> appIdSet = new HashSet<>(10);
        if (CollectionUtils.isEmpty(cloudNodes)) {
            return appIdSet;
        }
        for (TreeNode cloudNode : cloudNodes) {
            List<TreeNode> appNodes = cloudNode.getChildren();
            if (CollectionUtils.isEmpty(appNodes)) {
                continue;
            }
            for (TreeNode appNode : appNodes) {
                String appId = appNode.getId();
                if (StringUtils.isNotBlank(appId)) {
                    appIdSet.add(appId);
                }
            }
        }
        return appIdSet;
    }
}
