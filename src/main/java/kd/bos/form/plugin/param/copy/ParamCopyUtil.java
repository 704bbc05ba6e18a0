/*
 * Copies the system parameter values of selected apps from one source org to a set of target orgs,
 * writing rows of T_BAS_SYSPARAMETER and recording each outcome as a bos_svc_paramcopy_result
 * record. The no-argument copy() reads the form's data entity and page cache to build a CopyParam.
 * copy(CopyParam) then walks the apps, checks that the source and target orgs belong to each app's
 * view type, reads the source value, and hands the remaining targets in slices of getBatchNumber()
 * to batchExecute. For each slice, the JSON written is either the whole source value or, for a
 * partial copy, the target's current value overlaid with the selected source fields, and it is
 * updated or inserted in one transaction. Result records are buffered in a list that addLog
 * flushes by size, the remainder is saved in a finally block, and progress goes to the scheduler
 * task named by taskId when one is set.
 */
package kd.bos.form.plugin.param.copy;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.param.AppParamConsolePlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.dataentity.SingleORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParamDcBinder;
import kd.bos.param.ParameterCache;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.param.ParameterUtils;
import kd.bos.param.impl.ParameterReaderServiceImpl;
import kd.bos.product.ICoreProductSettingService;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * One instance serves one copy run. formView supplies the form data and the page cache, taskId
 * routes progress, and the result buffer is a local list of copy(CopyParam) that is passed down to
 * the helpers.
 */
@SuppressWarnings("unchecked")
public class ParamCopyUtil {
    private static final String PROJECT_NAME = "bos-parameter";
    private static final String APPID_PARAMID_KEY = "APPID_PARAMID_KEY";
    private static final String APPID_FORMID_KEY = "APPID_FORMID_KEY";
    /**
     * Prefix for page-cache keys; the view type number is appended, so each view type's org set is
     * cached under its own key.
     */
    private static final String ORG_BY_VIEW_TYPE_KEY = "ORG_BY_VIEW_TYPE_KEY";
    /**
     * Scope field of the form. Only the value "0" selects copying every parameter; any other value
     * copies only the fields listed in the paramdetail entry.
     */
    private static final String SCOPE_KEY = "paramscope";
    private static final String COPY_APP = "copyapp";
    private static final String PARAM_ENTRY = "paramdetail";
    /**
     * Shared by every instance because it is static. It reads the source value and, for partial
     * copies, the current values of each slice of targets.
     */
    private static final ParameterReaderServiceImpl readerService = new ParameterReaderServiceImpl();
    private static final Log logger = LogFactory.getLog(ParamCopyUtil.class);
    /**
     * Stays null when the no-argument constructor is used. copy(), getOrgSetByViewType and
     * getSourceOrgId need it set, while copy(CopyParam) only reaches it through getConsumer, which
     * checks for null.
     */
    private IFormView formView;

    /**
     * Scheduler task id; while it is blank, feedbackProgress does nothing.
     */
    private String taskId;

    public ParamCopyUtil() {
    }

    public ParamCopyUtil(IFormView view) {
        this.formView = view;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /**
     * Returns the hook that copy(CopyParam) calls once per app. It pauses the thread for 3000 ms
     * only when the view exists and its page cache holds "isFromTest" equal to "true"; otherwise
     * it does nothing. An interrupt during the pause is swallowed.
     */
    public Consumer<String> getConsumer() {
        return s -> {
            if (formView != null && "true".equals(formView.getPageCache().get("isFromTest"))) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ignored) {
                }
            }
        };
    }

    /**
     * copy param
     */
    public void copy() {
        DynamicObject dataEntity = formView.getModel().getDataEntity();

        // get source org
        long sourceOrgId = getSourceOrgId(formView);

        // get target org
        DynamicObjectCollection targetOrgCollection = dataEntity.getDynamicObjectCollection("targetorg");
        // Duplicate target orgs collapse into one set entry, so batchCount counts each target only
        // once.
        Set<Long> targetOrgIdSet = targetOrgCollection.stream().map(target -> {
            DynamicObject org = target.getDynamicObject("fbasedataid");
            return org.getLong("id");
        }).collect(Collectors.toSet());

        // get copy scope
        String paramScope = dataEntity.getString(SCOPE_KEY);
        // Only the exact string "0" means update all; a null or any other scope value gives a
        // partial copy driven by the paramdetail entry.
        boolean isUpdateAll = "0".equals(paramScope);
        DynamicObjectCollection copyAppCollection = dataEntity.getDynamicObjectCollection(COPY_APP);
        Map<String, String> appNameMap = new HashMap<>(16);
        Map<String, String> appViewTypeMap = new HashMap<>(copyAppCollection.size());
        // Rows without app base data are skipped. An app with a blank orgfunc falls back to view
        // type "15". appNameMap is filled only here and is used later for the message when a
        // partial copy skips an app.
        for (DynamicObject copyApp : copyAppCollection) {
            DynamicObject app = copyApp.getDynamicObject("fbasedataid");
            if (app == null) {
                continue;
            }
            String viewType = app.getString("orgfunc");
            if (StringUtils.isBlank(viewType)) {
                viewType = "15";
            }
            String appId = app.getString("id");
            appViewTypeMap.put(appId, viewType);
            appNameMap.put(appId, app.getString("name"));
        }

        // get app param id
        Map<String, String> appIdParamIdMap = getAppIdParamIdMap(formView);
        // With no app selected, every app that has an enabled parameter console entry is copied.
        // Those apps get a view type here but no name in appNameMap.
        if (CollectionUtils.isEmpty(appViewTypeMap)) {
            Map<Object, DynamicObject> appDataCollection = BusinessDataReader.loadFromCache("bos_devportal_bizapp", "id,orgfunc",
                    new QFilter[]{new QFilter("id", "in", appIdParamIdMap.keySet().toArray())});
            for (Map.Entry<Object, DynamicObject> app : appDataCollection.entrySet()) {
                String viewType = app.getValue().getString("orgfunc");
                if (StringUtils.isBlank(viewType)) {
                    viewType = "15";
                }
                appViewTypeMap.put((String) app.getKey(), viewType);
            }
        }

        // get app id and field key map
        Map<String, List<String>> syncParamMap = new HashMap<>(16);
        // Groups the chosen field keys by app. For example, rows (A,f1), (B,g1), (A,f2) give
        // {A:[f1,f2], B:[g1]}; a repeated key stays in the list twice.
        if (!isUpdateAll) {
            DynamicObjectCollection paramEntry =
                    ((AbstractFormDataModel) formView.getModel()).getEntityEntity(PARAM_ENTRY);
            for (DynamicObject param : paramEntry) {
                String appId = param.getString("paramfieldapp_id");
                List<String> fieldKeyList = syncParamMap.getOrDefault(appId, new ArrayList<>(10));
                String fieldKey = param.getString("paramfieldkey");
                fieldKeyList.add(fieldKey);
                syncParamMap.put(appId, fieldKeyList);
            }
        }

        // get all org id by view type
        Map<String, Set<String>> allOrgByViewTypeMap = new HashMap<>(16);
        // The org set of each distinct view type is fetched once, through the page cache, even
        // when many apps share that view type.
        for (String viewType : appViewTypeMap.values()) {
            if (!allOrgByViewTypeMap.containsKey(viewType)) {
                Set<String> orgSetByViewType = getOrgSetByViewType(viewType);
                allOrgByViewTypeMap.put(viewType, orgSetByViewType);
            }
        }

        // The form's data entity is kept as copy base data so that every result record links back
        // to it by its primary key.
        CopyParam param = new CopyParam();
        param.setSourceOrgId(sourceOrgId);
        param.setTargetOrgIdSet(targetOrgIdSet);
        param.setUpdateAll(isUpdateAll);
        param.setAppNameMap(appNameMap);
        param.setAppViewTypeMap(appViewTypeMap);
        param.setAppIdParamIdMap(appIdParamIdMap);
        param.setSyncParamMap(syncParamMap);
        param.setAllOrgByViewTypeMap(allOrgByViewTypeMap);
        param.setCopyBaseData(dataEntity);

        copy(param);
    }

    /**
     * @param param param initialized
     */
    public void copy(CopyParam param) {
        // Processes apps in appViewTypeMap order. For each app it either logs a skip or error, or
        // delegates slices to batchExecute. Progress after app i (counting from 1) is
        // i*targetOrgSize*100/batchCount, which equals i*100/appCount. For example, with 3 apps
        // and 4 targets, batchCount is 12 and the first app ends at 4*100/12 = 33. This method
        // needs only param and taskId, not formView.
        long sourceOrgId = param.getSourceOrgId();
        Set<Long> targetOrgIdSet = param.getTargetOrgIdSet();
        boolean isUpdateAll = param.isUpdateAll();
        Map<String, String> appNameMap = param.getAppNameMap();
        Map<String, String> appViewTypeMap = param.getAppViewTypeMap();
        Map<String, String> appIdParamIdMap = param.getAppIdParamIdMap();
        Map<String, List<String>> syncParamMap = param.getSyncParamMap();

        // report progress, for task dialog progress bar.
        feedbackProgress(0);

        Map<String, Set<String>> allOrgByViewTypeMap = param.getAllOrgByViewTypeMap();
        // Result buffer shared with addLog and batchExecute for the whole run.
        List<DynamicObject> logDynamicObjectList = new ArrayList<>(appViewTypeMap.size());

        // The set sent to getViewTypeNameMap holds the view types and also the app ids. Names are
        // matched by fnumber, and a view type with no match gives null in the messages.
        HashSet<String> viewTypeSet = new HashSet<>(appViewTypeMap.values());
        viewTypeSet.addAll(appViewTypeMap.keySet());
        Map<String, String> viewTypeNameMap = getViewTypeNameMap(viewTypeSet);

        int targetOrgSize = targetOrgIdSet.size();
        // copy task number: target org x select app
        int batchCount = targetOrgSize * appViewTypeMap.size();
        int index = 1;
        Consumer<String> consumer = getConsumer();
        try {
            Date start = new Date();
            for (Map.Entry<String, String> entry : appViewTypeMap.entrySet()) {
                consumer.accept("");
                // startCount is the number of app-target pairs counted as done once this app
                // finishes. index is advanced before the app's work, so the next app builds on it.
                int startCount = index * targetOrgSize;
                index++;
                String appId = entry.getKey();
                String paramId = appIdParamIdMap.get(appId);
                String viewType = entry.getValue();
                DynamicObject sourceOrgValue = null;
                Map<String, Object> syncParamValueMap = new HashMap<>(16);
                // Working copy for this app only. Targets outside the app's view type are removed
                // from it without touching targetOrgIdSet.
                Set<Long> targetOrgs = new HashSet<>(targetOrgIdSet);
                try {
                    if (isUpdateAll || syncParamMap.containsKey(appId)) {
                        Set<String> orgSetByViewType = new HashSet<>(0);
                        if (allOrgByViewTypeMap.containsKey(viewType)) {
                            orgSetByViewType = allOrgByViewTypeMap.get(viewType);
                        }
                        // The source org must belong to the view type. The one exception is
                        // non-tree org mode, where the parameter root org is accepted even if it
                        // is absent from the set. Otherwise every target is logged as failed with
                        // status "1", and the app's share of progress is still reported.
                        if (!orgSetByViewType.contains(String.valueOf(sourceOrgId)) &&
                                !(!ParameterOrgUtils.isTreeOrg() && sourceOrgId == ParameterOrgUtils.getParamRootOrgId())) {
                            DynamicObject logObj = genLogObj(param.getCopyBaseData(), entry.getKey(), sourceOrgId,
                                    targetOrgIdSet, "1",
                                    String.format(ResManager.loadKDString("源组织在%s视图下不存在。", "ParamCopyUtil_2",
                                            PROJECT_NAME), viewTypeNameMap.get(viewType)), start);
                            addLog(logDynamicObjectList, logObj);
                            start = new Date();
                            feedbackProgress(startCount * 100 / batchCount);
                            continue;
                        }

                        // Reads the source org's full value for this app and view type with both
                        // book ids set to 0, the same book ids that the target rows later use.
                        sourceOrgValue = readerService.getSystemParameter(
                                new AppParam("", appId, viewType, sourceOrgId, 0L, 0L));

                        // For a partial copy, only the selected fields are taken from the source,
                        // plus the start and end keys of any selected time range fields.
                        if (!isUpdateAll) {
                            syncParamValueMap = getSyncParamValueMap(sourceOrgValue,
                                    syncParamMap.get(appId));
                        }

                        Set<String> finalOrgSetByViewType = orgSetByViewType;
                        Set<Long> unContainTargetOrgs = new HashSet<>(16);
                        // Targets not in the view type move from targetOrgs to
                        // unContainTargetOrgs, which gets one failure record. For example, targets
                        // {1,2,3} with view orgs {"1","3"} leave {1,3} to copy and log {2}.
                        targetOrgs.removeIf(org -> {
                            if (!finalOrgSetByViewType.contains(String.valueOf(org))) {
                                unContainTargetOrgs.add(org);
                                return true;
                            }
                            return false;
                        });
                        if (!unContainTargetOrgs.isEmpty()) {
                            DynamicObject logObj = genLogObj(param.getCopyBaseData(), entry.getKey(),
                                    sourceOrgId, unContainTargetOrgs, "1",
                                    String.format(ResManager.loadKDString("目标组织在%s视图下不存在。", "ParamCopyUtil_3",
                                            PROJECT_NAME), viewTypeNameMap.get(viewType)), start);
                            addLog(logDynamicObjectList, logObj);
                            start = new Date();
                        }
                        // When no target is left, nothing is written for this app.
                        if (targetOrgs.isEmpty()) {
                            feedbackProgress(startCount * 100 / batchCount);
                            continue;
                        }
                    } else {
                        // In a partial copy with no paramdetail row for this app, the whole app is
                        // logged as failed for all targets.
                        addLog(logDynamicObjectList, genLogObj(param.getCopyBaseData(), entry.getKey(), sourceOrgId, targetOrgIdSet, "1",
                                String.format(ResManager.loadKDString("部分参数分录不包含%s应用。", "ParamCopyUtil_4",
                                        PROJECT_NAME), appNameMap.get(appId)), start));
                        start = new Date();
                        feedbackProgress(startCount * 100 / batchCount);
                        continue;
                    }
                } catch (KDException e) {
                    addLog(logDynamicObjectList, genLogObj(param.getCopyBaseData(), entry.getKey(), sourceOrgId, targetOrgIdSet, "1",
                            String.format(ResManager.loadKDString("参数复制异常：%s", "ParamCopyUtil_5",
                                    PROJECT_NAME), e.getMessage()), start));
                    continue;
                }

                // Reached only with a source value and at least one target in the view type.
                batchExecute(param.getCopyBaseData(), sourceOrgId, isUpdateAll, logDynamicObjectList, viewTypeNameMap,
                        targetOrgSize, batchCount, startCount, appId, paramId, viewType,
                        sourceOrgValue, syncParamValueMap, targetOrgs);
                feedbackProgress(startCount * 100 / batchCount);
                start = new Date();
            }
        } catch (Exception e) {
            logger.error(e);
            throw e;
        } finally {
            // Saves the records still buffered, on success and on failure alike, because addLog
            // only flushes when a threshold is reached.
            if (logDynamicObjectList.size() > 0) {
                SaveServiceHelper.saveOperate("bos_svc_paramcopy_result", logDynamicObjectList.toArray(new DynamicObject[0]), OperateOption.create());
            }
        }

        // report progress, for task dialog progress bar.
        feedbackProgress(100);
    }

    /**
     * Buffers one result record and saves the buffer once it holds getBatchNumber() records,
     * logging a failed save. Otherwise it also saves when the new record's target count times the
     * buffer size exceeds 10000. For example, records with 60 targets flush at the 167th record,
     * since 60*167 = 10020. After either save the buffer is cleared, so callers keep passing the
     * same list.
     */
    private void addLog(List<DynamicObject> logDynamicObjectList, DynamicObject logObj) {
        logDynamicObjectList.add(logObj);
        if (logDynamicObjectList.size() >= getBatchNumber()) {
            OperationResult result = SaveServiceHelper.saveOperate("bos_svc_paramcopy_result",
                    logDynamicObjectList.toArray(new DynamicObject[0]), OperateOption.create());
            if (!result.isSuccess()) {
                logger.error("saveLog fail:" + result.getMessage());
            }
            logDynamicObjectList.clear();
            return;
        }
        // The latest record's target count stands in for every record in the buffer.
        DynamicObjectCollection targetorg = logObj.getDynamicObjectCollection("targetorg");
        if (targetorg != null && targetorg.size() * logDynamicObjectList.size() > 10000) {
            SaveServiceHelper.saveOperate("bos_svc_paramcopy_result",
                    logDynamicObjectList.toArray(new DynamicObject[0]), OperateOption.create());
            logDynamicObjectList.clear();
        }
    }

    /**
     * Copies one app to targetOrgs in slices of getBatchNumber(). Each slice is written by
     * batchCopyParamFromSourceOrgToTargetOrg and logged as one record. The status is "0" on
     * success, or "1" with the exception message on a KDException, after which the next slice
     * still runs.
     */
    private void batchExecute(DynamicObject copyBaseData, long sourceOrgId, boolean isUpdateAll, List<DynamicObject> logDynamicObjectList, Map<String, String> viewTypeNameMap, int targetOrgSize,
                              int batchCount, int startCount, String appId, String paramId, String viewType,
                              DynamicObject sourceOrgValue, Map<String, Object> syncParamValueMap, Set<Long> targetOrgs) {
        // Builds an empty-value entity of the source's type, which is the base that partial merges
        // start from. If none can be built, the app is skipped without a record.
        DynamicObject defaultValue = ParameterUtils.serializeToDataEntity("", sourceOrgValue.getDataEntityType().getName());
        if (defaultValue == null) {
            return;
        }

        // Full source JSON, computed once and reused for every target when updating all.
        String jsonData = SerializationUtils.toJsonString(getJsonStringMap(sourceOrgValue));
        Date start = new Date();
        List<Long> batchOrgIds = new ArrayList<>(targetOrgs);
        int batchNumber = getBatchNumber();
        // For example, 450 targets with a slice size of 200 give 3 slices: [0,200), [200,400) and
        // [400,450).
        int count = (int) Math.ceil(batchOrgIds.size() * 1.0 / batchNumber);
        CloneUtils cloneUtils = new CloneUtils(false, false);
        for (int num = 0; num < count; num++) {
            int startIndex = num * batchNumber;
            int endIndex = startIndex + batchNumber;
            if (endIndex > batchOrgIds.size()) {
                endIndex = batchOrgIds.size();
            }
            // A fresh list is made per slice because the write step removes orgs that already have
            // a row from the AppParam's org list. logOrgIds keeps the complete slice for the
            // success record.
            List<Long> orgIds = new ArrayList<>(batchOrgIds.subList(startIndex, endIndex));
            List<Long> logOrgIds = new ArrayList<>(orgIds);

            AppParam appParam = new AppParam("", appId, viewType, orgIds, 0L, 0L);
            appParam.setParamId(paramId);
            // Reports progress before writing: the pairs of earlier apps (startCount -
            // targetOrgSize) plus the orgs up to this slice's end. With 2 apps of 4 targets, the
            // second app reports (8 - 4 + 4) * 100 / 8 = 100.
            feedbackProgress((startCount - targetOrgSize + endIndex) * 100 / batchCount);
            try {
                Map<Long, String> dataMap = getCopyDataMap(isUpdateAll, syncParamValueMap, defaultValue,
                        jsonData, cloneUtils, orgIds, appParam);
                batchCopyParamFromSourceOrgToTargetOrg(appParam, dataMap);
            } catch (KDException e) {
                DynamicObject logObj = genLogObj(copyBaseData, appId, sourceOrgId, new HashSet<>(orgIds), "1",
                        String.format(ResManager.loadKDString("参数复制异常：%s", "ParamCopyUtil_5",
                                PROJECT_NAME), e.getMessage()), start);
                addLog(logDynamicObjectList, logObj);
                continue;
            }
            addLog(logDynamicObjectList, genLogObj(copyBaseData, appId, sourceOrgId, new HashSet<>(logOrgIds), "0",
                    String.format(ResManager.loadKDString("复制成功。", "ParamCopyUtil_0",
                            PROJECT_NAME), viewTypeNameMap.get(viewType)), start));
            start = new Date();
        }
    }

    /**
     * Builds one JSON string per target org for a slice. When updating all, every org gets
     * jsonData. For a partial copy, the slice's current stored values are read in one call, and
     * each org's JSON is merged from defaultValue, its current values and syncParamValueMap.
     */
    private Map<Long, String> getCopyDataMap(boolean isUpdateAll, Map<String, Object> syncParamValueMap,
                                             DynamicObject defaultValue, String jsonData,
                                             CloneUtils cloneUtils, List<Long> orgIds,
                                             AppParam appParam) {
        Map<Long, String> dataMap = new HashMap<>(orgIds.size());
        Map<String, Map<String, Object>> dataMapByOrgs = new HashMap<>(16);
        if (!isUpdateAll) {
            // get batch target org param json
            dataMapByOrgs = readerService.loadBatchSystemParameterByBatchOrg(appParam);
        }
        for (Long orgId : orgIds) {
            if (isUpdateAll) {
                dataMap.put(orgId, jsonData);
                continue;
            }
            // A target org missing from the read values (the no-org mode reads only org 0) merges
            // over an empty map.
            String mergeJsonData = getMergeJsonData(syncParamValueMap, defaultValue,
                    dataMapByOrgs.getOrDefault(orgId.toString(), new HashMap<>(0)), cloneUtils);
            dataMap.put(orgId, mergeJsonData);
        }
        return dataMap;
    }

    /**
     * Slice size for the writes, and also the buffer size at which addLog saves.
     */
    public static int getBatchNumber() {
        return 200;
    }

    /**
     * Maps each view type number to its name from the cached org business type records. Numbers
     * with no record are absent, which gives null when a message is formatted.
     */
    private Map<String, String> getViewTypeNameMap(Set<String> viewTypeSet) {
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("bos_org_biz",
                "fnumber,fname", new QFilter[]{new QFilter("fnumber", "in", viewTypeSet.toArray())});
        Map<String, String> res = new HashMap<>(loadFromCache.size());
        for (DynamicObject dynamicObject : loadFromCache.values()) {
            res.put(dynamicObject.getString("fnumber"), dynamicObject.getString("fname"));
        }
        return res;
    }

    /**
     * Builds, but does not save, one result record. Each targetOrg row gets a new primary key from
     * DB.genLongId, and an empty set leaves targetorg unset. description is cut to its first 200
     * characters; String.valueOf keeps a null description from throwing, and null is stored. The
     * record covers the time from start to the moment it is built.
     */
    private DynamicObject genLogObj(DynamicObject copyBaseData, String appId, Long sourceOrg, Set<Long> targetOrg, String copyStatus, String description, Date start) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_svc_paramcopy_result");
        if (copyBaseData != null) {
            dynamicObject.set("paramcopybasedata", copyBaseData.getPkValue());
        }
        dynamicObject.set("sourceorg", sourceOrg);
        if (!targetOrg.isEmpty()) {
            MulBasedataProp property = (MulBasedataProp) dynamicObject.getDataEntityType().getProperties().get("targetorg");

            DynamicObjectType itemPropertyType = property.getDynamicCollectionItemPropertyType();
            MulBasedataDynamicObjectCollection collection = new MulBasedataDynamicObjectCollection(itemPropertyType, dynamicObject);
            for (Object targetOrgId : targetOrg) {
                DynamicObject newObj = collection.addNew();
                newObj.set("fbasedataid_id", targetOrgId);
                newObj.set("pkid", DB.genLongId("t_svc_paramcopy_res_torg"));
            }
            dynamicObject.set("targetorg", collection);
        }
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        dynamicObject.set("copyapp", appId);
        dynamicObject.set("copystatus", copyStatus);
        if (String.valueOf(description).length() > 200) {
            dynamicObject.set("description", description.substring(0, 200));
        } else {
            dynamicObject.set("description", description);
        }
        dynamicObject.set("billstatus", "A");
        dynamicObject.set("start", start);
        dynamicObject.set("end", new Date());
        return dynamicObject;
    }

    /**
     * Writes a percentage from 0 to 100 to the scheduler task; it is skipped when there is no
     * taskId.
     */
    private void feedbackProgress(int progress) {
        if (StringUtils.isBlank(taskId)) {
            return;
        }
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, progress, "",
                new HashMap<>(0));
    }

    /**
     * Writes one slice's JSON to T_BAS_SYSPARAMETER. Rows matching the parameter id, view type,
     * both book ids and the slice's org ids are updated by FID, and orgs with no such row get a
     * new row. After the writes, the app's cached parameters and all product setting caches are
     * cleared so that readers see the new data.
     */
    private void batchCopyParamFromSourceOrgToTargetOrg(AppParam appParam, Map<Long, String> dataMap) {
        String cloudId = appParam.getCloudId();
        String appId = appParam.getAppId();
        String paramId = appParam.getParamId();
        List<Long> orgIds = appParam.getOrgIds();

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("SELECT FID,FORGID", new Object[0]);
        sqlBuilder.append(" FROM T_BAS_SYSPARAMETER WHERE FPARAMID=?", paramId);
        sqlBuilder.append(" AND FVIEWTYPEID=? AND FACCTBOOKID=? AND FACCTINGBOOKID=?", appParam.getViewType(),
                appParam.getActBookId(), appParam.getAcctingBookId());
        sqlBuilder.append(" AND ", new Object[0]);
        sqlBuilder.appendIn("FORGID", orgIds.toArray());
        // Keyed by org id. If several rows share an org, the last one read is kept, and only that
        // row is updated.
        Map<Long, ParamCopyFromPlugin.ParamDBInfo> paramInfoMap = DB.query(DBRoute.basedata, sqlBuilder, resultSet -> {
            Map<Long, ParamCopyFromPlugin.ParamDBInfo> res = new HashMap<>(10);
            while (resultSet.next()) {
                String id = resultSet.getString("FID");
                Long orgId = resultSet.getLong("FORGID");
                res.put(orgId, new ParamCopyFromPlugin.ParamDBInfo(orgId, id));
            }
            return res;
        });

        String viewType = appParam.getViewType();
        long acctBookId = appParam.getActBookId();
        long acctingBookId = appParam.getAcctingBookId();

        Set<Map.Entry<Long, ParamCopyFromPlugin.ParamDBInfo>> updateParamEntrySet = paramInfoMap.entrySet();
        List<Object[]> updateParams = new ArrayList<>(updateParamEntrySet.size());
        if (!updateParamEntrySet.isEmpty()) {
            for (Map.Entry<Long, ParamCopyFromPlugin.ParamDBInfo> entry : updateParamEntrySet) {
                Long orgId = entry.getKey();
                Object[] paramArray = new Object[2];
                ParamCopyFromPlugin.ParamDBInfo paramDBInfo = paramInfoMap.get(orgId);
                // The UPDATE binds FDATA first and FID second, matching the order of its
                // placeholders.
                paramArray[0] = new SqlParameter("FDATA", Types.VARCHAR, dataMap.get(orgId));
                paramArray[1] = new SqlParameter("FID", Types.VARCHAR, paramDBInfo.getId());
                updateParams.add(paramArray);
            }
        }

        Set<Long> updateOrgSet = paramInfoMap.keySet();
        // Removes orgs from the AppParam's own org list, leaving only orgs with no stored row;
        // those are inserted.
        orgIds.removeAll(updateOrgSet);
        Set<Long> insertOrgIdSet = new HashSet<>(orgIds);
        List<Object[]> insertParams = new ArrayList<>(insertOrgIdSet.size());
        if (!insertOrgIdSet.isEmpty()) {
            for (Long orgId : insertOrgIdSet) {
                Object[] paramArray = new Object[7];
                // New rows take a fresh Uuid16 id. FORGID is bound as VARCHAR, while the two book
                // ids are bound as BIGINT.
                paramArray[0] = new SqlParameter("FID", Types.VARCHAR, Uuid16.create().toString());
                paramArray[1] = new SqlParameter("FPARAMID", Types.VARCHAR, paramId);
                paramArray[2] = new SqlParameter("FORGID", Types.VARCHAR, orgId);
                paramArray[3] = new SqlParameter("FVIEWTYPEID", Types.VARCHAR, viewType);
                paramArray[4] = new SqlParameter("FACCTBOOKID", Types.BIGINT, acctBookId);
                paramArray[5] = new SqlParameter("FACCTINGBOOKID", Types.BIGINT, acctingBookId);
                paramArray[6] = new SqlParameter("FDATA", Types.VARCHAR, dataMap.get(orgId));
                insertParams.add(paramArray);
            }
        }
        // The update and the insert run in one transaction. If either fails, the error is logged,
        // the transaction marked for rollback and the error rethrown, so the caller does not log
        // the batch as successful.
        try (TXHandle tx = TX.required()) {
            try {
                if (!updateParams.isEmpty()) {
                    String updateSql = "UPDATE T_BAS_SYSPARAMETER SET FDATA = ? WHERE FID = ? ";
                    DB.executeBatch(DBRoute.basedata, updateSql, updateParams);
                }
                if (!insertParams.isEmpty()) {
                    String insertSql = "INSERT INTO T_BAS_SYSPARAMETER (FID, FPARAMID, FORGID, FVIEWTYPEID, "
                            + "FACCTBOOKID, FACCTINGBOOKID, FDATA) VALUES (?, ?, ?, ?, ?, ?, ?)";
                    DB.executeBatch(DBRoute.basedata, insertSql, insertParams);
                }
            } catch (Exception e) {
                logger.error(e);
                tx.markRollback();
                throw e;
            }
        }
        // Reached only when the transaction block did not throw.
        ParameterCache.removeParameter(cloudId, appId);
        ICoreProductSettingService settingService = ServiceFactory.getService(ICoreProductSettingService.class);
        settingService.clearAllCache();
    }

    /**
     * Starts from a fresh clone of defaultValue, sets each of the target's current values, then
     * each synced source value. Synced fields therefore override existing ones, and every other
     * field keeps the target's value. For example, target {a:1,b:2} with sync {b:5} gives a:1,
     * b:5.
     */
    private String getMergeJsonData(Map<String, Object> syncParamMap, DynamicObject defaultValue,
                                    Map<String, Object> dataMap, CloneUtils cloneUtils) {
        DynamicObject clone = (DynamicObject) cloneUtils.clone(defaultValue.getDataEntityType(), defaultValue);
        for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
            clone.set(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, Object> entry : syncParamMap.entrySet()) {
            clone.set(entry.getKey(), entry.getValue());
        }
        return SerializationUtils.toJsonString(getJsonStringMap(clone));
    }

    /**
     * Serializes all properties, not only stored ones, and skips complex properties. It then reads
     * the JSON back as a map so that default handling can adjust it before it is written.
     */
    private Map<String, Object> getJsonStringMap(DynamicObject dataEntity) {
        ParamDcBinder binder = new ParamDcBinder(dataEntity.getDynamicObjectType());
        binder.setOnlyDbProperty(false);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        jser.setSerializeComplexProperty(false);
        String jsonString = jser.serializeToString(dataEntity, null);
        Map<String, Object> jsonStringMap = SerializationUtils.fromJsonString(jsonString, Map.class);
        // for compatible,when new boolean field,if value of old data is null then it will get from defValue for display.
        DataEntityPropertyCollection properties = dataEntity.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            if (property instanceof BooleanProp) {
                if (((BooleanProp)property).getDefValue() != null && jsonStringMap.get(property.getName()) == null) {
                    if ((Boolean) ((BooleanProp) property).getDefValue()) {
                        jsonStringMap.put(property.getName(), Boolean.TRUE);
                    } else {
                        jsonStringMap.put(property.getName(), Boolean.FALSE);
                    }
                }
            }
            // Combo and text properties that have a default get an explicit null entry when their
            // value is null or absent.
            if (property instanceof ComboProp || property instanceof TextProp) {
                setNullValue(jsonStringMap, property);
            }
        }
        return jsonStringMap;
    }

    /**
     * Puts a null entry under the property name only for a FieldProp whose default is set and
     * whose map value is null. The key is then present in the JSON with null rather than missing.
     */
    private void setNullValue(Map<String, Object> jsonStringMap, IDataEntityProperty p) {
        if (p instanceof FieldProp && ((FieldProp)p).getDefValue() != null && jsonStringMap.get(p.getName()) == null) {
            jsonStringMap.put(p.getName(), null);
        }
    }

    /**
     * Picks the values of the selected fields from the source entity. A key that is a property is
     * copied as it is. A key that is not a property is looked up in the entity's runtime metadata:
     * if it is a time range field, its start and end date properties are copied, and any other
     * unknown key is dropped.
     */
    protected Map<String, Object> getSyncParamValueMap(DynamicObject currDynamicObject, List<String> paramFieldKeyList) {

        // The runtime metadata is read on every call, though it is used only for keys that are not
        // direct properties.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(currDynamicObject.getDataEntityType().getName(), MetaCategory.Entity), MetaCategory.Entity);

        DataEntityPropertyCollection properties = currDynamicObject.getDataEntityType().getProperties();

        Map<String, Object> syncParamValueMap = new HashMap<>(16);
        for (String fieldKey : paramFieldKeyList) {
            if (properties.containsKey(fieldKey)) {
                Object value = currDynamicObject.get(fieldKey);
                syncParamValueMap.put(fieldKey, value);
            } else {
                Field<?> field = entityMetadata.getFieldByKey(fieldKey);
                if (!(field instanceof TimeRangeField)) {
                    continue;
                }
                TimeRangeField timeRangeField = (TimeRangeField) field;
                String startDateFieldKey = timeRangeField.getStartDateFieldKey();
                String endDateFieldKey = timeRangeField.getEndDateFieldKey();
                if (properties.containsKey(startDateFieldKey)) {
                    syncParamValueMap.put(startDateFieldKey, currDynamicObject.get(startDateFieldKey));
                }
                if (properties.containsKey(endDateFieldKey)) {
                    syncParamValueMap.put(endDateFieldKey, currDynamicObject.get(endDateFieldKey));
                }
            }
        }
        return syncParamValueMap;
    }

    /**
     * Returns the org ids of a view type as strings, memoized in the page cache as JSON under
     * ORG_BY_VIEW_TYPE_KEY plus the view type. Callers test membership with String.valueOf(orgId).
     */
    private Set<String> getOrgSetByViewType(String viewType) {
        IPageCache pageCache = formView.getPageCache();
        String orgJson = pageCache.get(ORG_BY_VIEW_TYPE_KEY + viewType);
        if (StringUtils.isBlank(orgJson)) {
            Set<String> cacheOrgSet = seachOrgSetByView(viewType);
            pageCache.put(ORG_BY_VIEW_TYPE_KEY + viewType, SerializationUtils.toJsonString(cacheOrgSet));
            return cacheOrgSet;
        } else {
            return SerializationUtils.fromJsonString(orgJson, Set.class);
        }
    }

    /**
     * Ids are turned into strings so that they compare equal to the form cached as JSON.
     */
    public Set<String> seachOrgSetByView(String viewType) {
        List<Long> allOrgByViewNumber = OrgUnitServiceHelper.getAllOrgByViewNumber(viewType, false);
        Set<Long> orgIds = new HashSet<>(allOrgByViewNumber);
        Set<String> cacheOrgSet = new HashSet<>(orgIds.size());
        for (Long orgId : orgIds) {
            cacheOrgSet.add(String.valueOf(orgId));
        }
        return cacheOrgSet;
    }

    /**
     * App id to parameter id, read from the page cache or built by cacheAppParamData, which fills
     * this cache and the form id cache from one query.
     */
    static Map<String, String> getAppIdParamIdMap(IFormView formView) {
        String cacheJson = formView.getPageCache().get(APPID_PARAMID_KEY);
        if (StringUtils.isNotBlank(cacheJson)) {
            return SerializationUtils.fromJsonString(cacheJson, Map.class);
        }
        return cacheAppParamData(formView, true);
    }

    static Map<String, String> getAppIdParamFormIdMap(IFormView formView) {
        String cacheJson = formView.getPageCache().get(APPID_FORMID_KEY);
        if (StringUtils.isNotBlank(cacheJson)) {
            return SerializationUtils.fromJsonString(cacheJson, Map.class);
        }
        return cacheAppParamData(formView, false);
    }

    /**
     * Reads the enabled console rows. Rows with a blank app id or parameter id are skipped, and
     * when an app has several rows, the last one read wins.
     */
    private static Map<String, String> cacheAppParamData(IFormView formView, boolean getAppIdParamIdMap) {
        Map<String, String> appIdParamIdMap = new HashMap<>(16);
        Map<String, String> appIdFormIdMap = new HashMap<>(16);

        String sql = "SELECT  DISTINCT FAPPID,FID,FFORMID FROM T_BAS_SYSPARACONSOLE " +
                " WHERE FENABLED ='1'";

        DynamicObjectCollection systems = SingleORM.query(null, sql, null);

        if (systems != null) {
            for (int i = 0; i < systems.size(); i++) {
                String appId = systems.get(i).getString(0);
                String paramId = systems.get(i).getString(1);
                String formId = systems.get(i).getString(2);
                if (StringUtils.isNotBlank(appId) && StringUtils.isNotBlank(paramId)) {
                    appIdParamIdMap.put(appId, paramId);
                    appIdFormIdMap.put(appId, formId);
                }
            }
        }

        // getAppIds is called only when some entry exists; both maps are then narrowed to the apps
        // it returns.
        if (!appIdParamIdMap.isEmpty()) {
            Set<String> appIdSet = getAppIds();
            appIdFormIdMap.entrySet().removeIf(entry -> !appIdSet.contains(entry.getKey()));
            appIdParamIdMap.entrySet().removeIf(entry -> !appIdSet.contains(entry.getKey()));
        }

        // Both caches are written together, whichever map was asked for, and the flag only picks
        // which one is returned.
        formView.getPageCache().put(APPID_FORMID_KEY, SerializationUtils.toJsonString(appIdFormIdMap));
        formView.getPageCache().put(APPID_PARAMID_KEY, SerializationUtils.toJsonString(appIdParamIdMap));
        if (getAppIdParamIdMap) {
            return appIdParamIdMap;
        } else {
            return appIdFormIdMap;
        }
    }

    /**
     * 获取所有参数应用编号
     * @return set id, default capacity 10
     */
    private static Set<String> getAppIds() {
        // Walks the subsystem tree two levels down, cloud nodes and then app nodes, and keeps the
        // non-blank app ids that are not in the hidden set.
        TreeNode treeRoot = BizAppServiceHelp.getSubsysTree(null, null, null, "app",
                true, true, true);
        List<TreeNode> cloudNodes = treeRoot.getChildren();
        Set<String> hideAppIds = AppParamConsolePlugin.getHideAppIds();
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
                if (StringUtils.isNotBlank(appId) && !hideAppIds.contains(appId)) {
                    appIdSet.add(appId);
                }
            }
        }
        return appIdSet;
    }

    /**
     * Uses sourceorg_id first. When it is 0 and orgs are not organised as a tree, the source comes
     * from the sourceorglist value, a string parsed as a long; a blank value leaves 0.
     */
    private static long getSourceOrgId(IFormView formView) {
        long sourceOrgId = formView.getModel().getDataEntity().getLong("sourceorg_id");
        if (sourceOrgId == 0L && !ParameterOrgUtils.isTreeOrg()) {
            String orgId = (String) formView.getModel().getValue("sourceorglist");
            if (!StringUtils.isBlank(orgId)) {
                sourceOrgId = Long.parseLong(orgId);
            }
        }
        return sourceOrgId;
    }

}
