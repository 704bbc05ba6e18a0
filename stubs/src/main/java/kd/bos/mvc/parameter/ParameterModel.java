// Stand-in for the host platform's parameter form model: on opening it loads the parameter of the org, books,
// cloud and app named by the show parameter (or the bill parameter of the form named by "bindformid"), through
// the parameter module's reader, as the host does; saving a bill parameter goes through the module's writer.
package kd.bos.mvc.parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IParameterModel;
import kd.bos.data.impl.ParameterHelperServiceImpl;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.param.ParameterReader;
import kd.bos.param.ParameterWriter;
import kd.bos.param.ParameterUtils;
import kd.bos.param.impl.ParameterReaderServiceImpl;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ParameterModel extends AbstractFormDataModel implements IParameterModel {

    private final Long orgId;
    private final String viewType;
    private final String paramCloudId;
    private final String paramAppId;
    private final long acctBookId;
    private final long acctingBookId;
    private final String bindFormId;

    public ParameterModel(MainEntityType type, Map<String, Object> customParams) {
        super(type);
        orgId = toLong(customParams.get("orgid"));
        viewType = customParams.get("viewtype") == null ? null : customParams.get("viewtype").toString();
        paramCloudId = (String) customParams.get("paramcloudid");
        paramAppId = (String) customParams.get("paramappid");
        acctBookId = toLong(customParams.get("acctbookid"));
        acctingBookId = toLong(customParams.get("acctingbookid"));
        bindFormId = (String) customParams.get("bindformid");
        ParameterReaderServiceImpl reader = new ParameterReaderServiceImpl();
        DynamicObject data;
        if (StringUtils.isNotBlank(bindFormId)) {
            DynamicObject cached = ParameterReader.getBillParameter(bindFormId);
            data = cached == null ? null : ParameterUtils.serializeToDataEntity(json(cached), type.getName());
        } else if (StringUtils.isBlank(paramCloudId) && StringUtils.isBlank(paramAppId)) {
            data = reader.getPublicParameter(type.getName());
        } else {
            data = reader.getSystemParameter(new AppParam(paramCloudId, paramAppId, viewType, orgId, acctBookId, acctingBookId));
        }
        setDataEntity(data != null ? data : ParameterUtils.serializeToDataEntity("", type.getName()));
    }

    private static long toLong(Object value) {
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    /** The host's save of a bill parameter form: the bill parameter of the bound form, through the module's writer. */
    public void save() {
        if (StringUtils.isNotBlank(bindFormId)) {
            ParameterWriter.saveBillParameter(bindFormId, json(getDataEntity()));
        }
    }

    /** The stored form of a parameter object; the reader's cached object is copied through it, never edited. */
    private static String json(DynamicObject data) {
        DcBinder binder = new DcBinder();
        binder.setOnlyDbProperty(false);
        DcJsonSerializer serializer = new DcJsonSerializer(binder);
        serializer.setSerializeComplexProperty(false);
        return serializer.serializeToString(data, null);
    }

    /** The group-controlled fields of the form. */
    public List<String> getGroupControlFields() {
        return SystemParamServiceHelper.getGroupControlFields(getDataEntityType().getName());
    }

    /** The fields of this org's parameter that a superior org locks, as the module's helper finds them. */
    public List<String> getLockFields() {
        ParamPublishObject publishObject = ParameterReader.getParameterObject(paramCloudId, paramAppId);
        if (publishObject == null || orgId == null || orgId == 0L) {
            return new ArrayList<>();
        }
        AppParam appParam = new AppParam(paramCloudId, paramAppId, viewType, orgId, acctBookId, acctingBookId);
        appParam.setFormId(getDataEntityType().getName());
        appParam.setParamId(publishObject.getId());
        appParam.setGcFields(getGroupControlFields());
        return new ParameterHelperServiceImpl().getLockedParameter(appParam);
    }

    public MainEntityType getMainEntityType() {
        return getDataEntityType();
    }

    @Override
    public Long getOrgId() {
        return orgId;
    }

    @Override
    public String getViewType() {
        return viewType;
    }

    @Override
    public String getParamCloudId() {
        return paramCloudId;
    }

    @Override
    public String getParamAppId() {
        return paramAppId;
    }

    @Override
    public long getAcctBookId() {
        return acctBookId;
    }

    @Override
    public long getAcctingBookId() {
        return acctingBookId;
    }
}
