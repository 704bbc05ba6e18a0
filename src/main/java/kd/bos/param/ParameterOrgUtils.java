/*
 * Decides which organizations count as superiors of a given org when parameters are looked up. The
 * custom parameter AppParam_OrgType selects either the real org tree, whose superiors come from
 * IOrgService, or a flat mode where each org's only superior is a fixed virtual root. When the
 * parameter facade is absent or reports no-org mode, org id 0 stands in for every org.
 */
package kd.bos.param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.CustomParam;
import kd.bos.org.api.IOrgService;
import kd.bos.param.facade.ISysParamServiceFacade;
import kd.bos.param.facade.SysParamServiceFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ParameterOrgUtils {
	/**
	 * 是否按照树形结构查询组织
	 */
	public static boolean isTreeOrg() {

		CustomParam customParam = new CustomParam();
		customParam.setGroupNumber("kd_svc_customerparam");
		Set<String> set = new HashSet<String>();
		set.add("AppParam_OrgType");
		customParam.setSearchKeySet(set);
		Map<String, String> parameterMap = SystemParamServiceHelper
				.loadCustomParameterFromCache(customParam);
		// A missing setting counts as "0", which is tree mode; any other value selects the virtual
		// root.
		String appParamOrgType = parameterMap.getOrDefault("AppParam_OrgType", "0");
		return "0".equals(appParamOrgType);
	}

	/**
	 * 返回参数使用的根组织：树形组织取实际根组织，否则取虚拟根组织
	 */
	public static long getParamRootOrgId() {
		// 原有组织形式
		if (isTreeOrg()) {
			return OrgUnitServiceHelper.getRootOrgId();
		} else {
			return getVirtualRootOrg().getOrgId();
		}
	}
	
	
	public static class VirtualRootOrg {
		/**
		 * 返回 长整型负数，避免冲突
		 */
		public long getOrgId() {
			// Fixed at -100000 for every instance; getParamRootOrgId and both superior lookups
			// compare against this value.
			return -100000;
		}

		public String getName() {
			return ResManager.loadKDString("数据中心", "ParameterOrgUtils_0", "bos-parameter");
		}
	}

	public static VirtualRootOrg getVirtualRootOrg() {
		return new VirtualRootOrg();
	}

	public static List<Long> getAllSuperiorOrgs(String orgFunction, long orgId, boolean isIncludeSelf) {
		ISysParamServiceFacade facade = SysParamServiceFactory.getFacade();
		// With no facade or in no-org mode, the result is [0] whatever orgId and isIncludeSelf
		// are.
		if (null == facade || facade.getNoOrgFlag()) {
			return Stream.of(0L).collect(Collectors.toList());
		}
		List<Long> lstOrgs = new ArrayList<Long>(16);
		// Org 0 gets an empty list here, while the batch version below has no such check.
		if (orgId == 0)return lstOrgs;

		if (StringUtils.isEmpty(orgFunction)) {
			orgFunction = "01";
		}
		if (!isTreeOrg()) {
			long virtualRootId = getVirtualRootOrg().getOrgId();
			// E.g. org 200 with isIncludeSelf gives [-100000, 200]; the virtual root itself gives
			// just [-100000] and is not listed twice.
			if (orgId != virtualRootId)	lstOrgs.add(virtualRootId);
			if (isIncludeSelf) lstOrgs.add(orgId);
			return lstOrgs;
		}
		lstOrgs = ServiceFactory.getService(IOrgService.class).getAllSuperiorOrgs(orgFunction, orgId);
		// Self goes last, after the service's list, and is not added if the service returns null.
		if (lstOrgs != null && isIncludeSelf) lstOrgs.add( orgId);
		return lstOrgs;
	}

	/**
	 * 获取指定组织所有上级组织ID(按isIncludeSelf决定是否包含自身)
	 * 
	 * @param orgFunction
	 * @param orgIds
	 * @param isIncludeSelf
	 */
	public static Map<Long, List<Long>> getAllSuperiorOrgs(String orgFunction , List<Long> orgIds, boolean isIncludeSelf) {
		ISysParamServiceFacade facade = SysParamServiceFactory.getFacade();
		if (null == facade || facade.getNoOrgFlag()) {
			Map<Long, List<Long>> result = new HashMap<Long, List<Long>>();
			List<Long> pIds = new ArrayList<Long>(1);
            // In no-org mode orgIds is ignored and the result has one entry for org 0, holding [0]
            // or an empty list.
            if(isIncludeSelf)pIds.add(0L);
			result.put(0L, pIds);
			return result;
		}
		if (!isTreeOrg()) {
			long virtualRootId = getVirtualRootOrg().getOrgId();
			Map<Long, List<Long>> allSuperiorOrgs = new HashMap<Long, List<Long>>(orgIds.size());
			for (Long orgId : orgIds) {
				List<Long> lstOrgs = new ArrayList<Long>(2);
				// Comparing the boxed id with the long unboxes it, so a null entry in orgIds
				// throws.
				if (orgId != virtualRootId)lstOrgs.add(virtualRootId);
				if (isIncludeSelf)lstOrgs.add(orgId);
				allSuperiorOrgs.put(orgId, lstOrgs);
			}
			return allSuperiorOrgs;
		}

		Map<Long, List<Long>> allSuperiorOrgs = ServiceFactory.getService(IOrgService.class).getAllSuperiorOrgs(orgFunction, orgIds);
		for (Map.Entry<Long, List<Long>> entry : allSuperiorOrgs.entrySet()) {
			Long key = entry.getKey();
			List<Long> value = entry.getValue();
			// Self is appended in place to the end of each list the service returned.
			if (isIncludeSelf) value.add(key);
		}
		return allSuperiorOrgs;
	}
}
