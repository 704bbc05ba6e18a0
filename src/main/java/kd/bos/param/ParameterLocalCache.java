/*
 * Keeps parameter data in a per-account local memory cache, all under the SYSTEM_PARAMETER region,
 * so every method first resolves the cache from the current request's account id. Publish objects,
 * public parameter maps, application parameters, bill parameters, bill-type parameters and version
 * strings each have their own key scheme, built by the gen* helpers. A caller finds an entry only
 * through a get, put or remove that uses the same scheme. Application parameters have two levels:
 * one outer entry per app holds a map from a view-type/org/book inner key to that combination's
 * parameter map, so one removal drops a whole app. Only the two app put methods are synchronized;
 * every other method reads or writes the cache directly.
 */
package kd.bos.param;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.BillParam;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

public class ParameterLocalCache
{
	/**
	 * Region name passed by both cache getters; with the account id it selects one shared cache,
	 * so the key schemes of every section below share a single namespace.
	 */
	private static final String SYSTEM_PARAM = "SYSTEM_PARAMETER";
	
	//单据参数动态对象
	private static final String TYPE_BILL_PARAMETER_DYNMIC_OBJECT = "BillParam_Obj_";
	
	//单据参数
	private static final String TYPE_BILL_PARAMETER_BILLPARAM = "BillParam_";
	
	//单据参数缓存版本
	private static final String TYPE_BILL_PARAMETER_VER = "BillParam_Ver_";
	
	//单据类型参数
	private static final String BILLTYPE_PARAM = "BillType_Param_";


	/**
	 * Starting capacity for the per-app maps and the batch result maps built here.
	 */
	private static final int INITIAL_COLLECTION_SIZE = 16;

	private static final Log logger = LogFactory
			.getLog(ParameterLocalCache.class);
	
	
	private static LocalMemoryCache getLocalCache(String acctId)
	{
		// A fresh config is built on each call, but the cache is fetched or created by account id
		// and region, so every caller gets the same region for a given account.
		CacheConfigInfo info = new CacheConfigInfo();
		info.setTimeout(43200);
		info.setMaxMemSize(10000);
		return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(acctId, SYSTEM_PARAM, info);
	}
	
	private static LocalMemoryCache getLocalBatchCache(String acctId)
	{
		// Same account and region as getLocalCache, with a different timeout and size in the
		// config it passes.
		CacheConfigInfo info = new CacheConfigInfo();
		info.setTimeout(3600);
		info.setMaxMemSize(100000);
		return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(acctId, SYSTEM_PARAM, info);
	}
	
	
	public static ParamPublishObject getParamPublishObject(String cloudId, String appId)
	{
		LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId());
		// Returns null when nothing is cached; the key falls back from cloudId to appId to a
		// shared public key.
		return (ParamPublishObject)localCache.get(genPublishObjectCacheKey(cloudId, appId));
	}
	
	public static void putParamPublishObject(ParamPublishObject publishObject)
	{
		LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId());
		// The key is rebuilt from the object's own cloud and app ids, so a later get must pass the
		// same pair to find it.
		localCache.put(genPublishObjectCacheKey(publishObject.getCloudId(),publishObject.getAppId()), publishObject);
	}
	
	public static void removeParamPublishObject(String cloudId, String appId) {
		LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId());
		localCache.remove(genPublishObjectCacheKey(cloudId, appId));
	}
	
	public static Map<String, Object> getPublicParameter()
	{
	    // Reads the public parameters of the default bos_publicparametertpl form; the no-argument
	    // put and removeParameter(cloudId, appId) use the same form id.
	    return getPublicParameter("bos_publicparametertpl");
	}

	public static void putPublicParameter(String publicParamFormId, Map<String, Object> param)
	{
        LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId());
        localCache.put(genPublicCacheKey(ParameterType.Public, publicParamFormId), param);
	}
	
    public static ParamPublishObject getPublicParam(String publicParamFormId)
    {
        LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId());
        // Uses the one-argument publish key, which ends in .public, so it stays apart from the
        // cloud/app publish entry for the same id.
        return (ParamPublishObject)localCache.get(genPublishObjectCacheKey(publicParamFormId));
    }

    public static void putPublicParam(ParamPublishObject publishObject)
    {
        LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId());
        localCache.put(genPublishObjectCacheKey(publishObject.getFormId()), publishObject);
    }
    
    public static void removeParamPublishObject(String publicParamFormId)
    {
        LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId());
        localCache.remove(genPublishObjectCacheKey(publicParamFormId));
    }

    public static Map<String, Object> getPublicParameter(String publicParamFormId)
    {
        LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId());
        return (Map<String,Object>)localCache.get(genPublicCacheKey(ParameterType.Public, publicParamFormId));
    }
    
    public static void putPublicParameter(Map<String, Object> param)
    {
        putPublicParameter("bos_publicparametertpl", param);
    }

	@Deprecated
	public static Map<String, Object> getAppParameter(String appId, String viewType, long orgId,long acctBookId)
    {
	    AppParam appParam=new AppParam(null, appId,viewType, orgId, acctBookId,0L);
        return getAppParameter(appParam);
    }
    public static Map<String, Object> getAppParameter(AppParam appParam)
    {
    	if(null==appParam) {
    		// The message is logged only if the tenant's logging switch is on; the caller gets
    		// null either way.
    		ParameterLog.info("ParameterLocalCache.getAppParameter(kd.bos.entity.param.AppParam),AppParam=null");
    		return null;
    	}
        Object cache =getAppParamAllOrgLocalCacheValue(appParam);
        // Looks up the app's outer map, then the inner key; e.g. viewType "Form", org 100, book 0
        // and accounting book 0 give "form.100.0.0". The result is null when either level is
        // missing.
        return cache == null?null:( (Map<String, Map<String,Object>>)cache).get(genAppInnerKey(appParam.getViewType(), appParam.getOrgId(), appParam.getActBookId(),appParam.getAcctingBookId()));
    }
    
    
    /**
     * Returns the whole per-app map, covering all orgs and books, or null if nothing is cached for
     * the app.
     */
    static Object getAppParamAllOrgLocalCacheValue(AppParam appParam) {
    	LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId());
    	
    	String outterKey = genAppOutterKey(ParameterType.App, appParam.getAppId());
    	return localCache.get(outterKey);
    }

	/* 兼容老参数值获取
	 *   Map<指标键,参数值>
	 *     key
	 *  viewType,orgId, acctBookId, acctingBookId
	 */
	@Deprecated
	public static Map<String, Map<String, Object>> getBatchAppParameterByOrg(String appId, String viewType,List<Long> orgIds,long acctBookId) {
		AppParam appParam=new AppParam(null, appId,viewType, orgIds, acctBookId,0L);
		return getBatchAppParameterByOrg(appParam);
	}
	
    public static Map<String, Map<String, Object>> getBatchAppParameterByOrg(final AppParam appParam) {
    	if(null==appParam) {
    		ParameterLog.info("ParameterLocalCache.getAppParameter(kd.bos.entity.param.AppParam),AppParam=null");
    		return null;
    	}
		Map<String, Map<String, Object>> result = new HashMap<String, Map<String, Object>>(INITIAL_COLLECTION_SIZE);
		LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId());
		String outterKey = genAppOutterKey(ParameterType.App, appParam.getAppId());
		Object cache = localCache.get(outterKey);
		// A missing app map gives null, which differs from the empty map returned when no org ids
		// are given.
		if (cache == null) {
			return null;
		}

		if (CollectionUtils.isEmpty(appParam.getOrgIds())) {
			return result;
		}
		for (Long orgId :appParam.getOrgIds()) {
			// The result is keyed by the inner key, not by org id, and an org with nothing cached
			// still gets an entry whose value is null.
			String key = genAppInnerKey(appParam.getViewType(), orgId, appParam.getActBookId(),appParam.getAcctingBookId());
			Map<String, Object> parameter = ( (Map<String, Map<String, Object>>) cache).get(key);
			result.put(key, parameter);
		}

		return result;
	}
    
	@Deprecated
	public static void putAppParameter(String appId, String viewType, long orgId, long acctBookId, Map<String, Object> param)
    {
	    AppParam appParam=new AppParam(null,appId,viewType,orgId,acctBookId,0L);
	    putAppParameter(appParam,param);
    }
    public static synchronized void putAppParameter(AppParam appParam, Map<String, Object> param)
    {
    	if(null==appParam) {
    		ParameterLog.info("ParameterLocalCache.putAppParameter(kd.bos.entity.param.AppParam),AppParam=null");
    		return;
    	}
        LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId());
        String outterKey = genAppOutterKey(ParameterType.App, appParam.getAppId());
        
        // The per-app map is read, changed and stored back as one value under the class lock, so
        // no put loses another's entry; the change goes to a copy, as readers use the cached map.
        Map<String, Object> cache = (Map<String, Object>)localCache.get(outterKey);
        if (cache == null) {
            cache = new HashMap<String, Object>(INITIAL_COLLECTION_SIZE);
        } else {
            cache = new HashMap<String, Object>(cache);
        }
        // Only this view/org/book combination is replaced; the app's other entries are copied over
        // unchanged.
        String innerKey = genAppInnerKey(appParam.getViewType(), appParam.getOrgId(),appParam.getActBookId(),appParam.getAcctingBookId());
        cache.put(innerKey, param);
        localCache.put(outterKey, cache);
    }

	/**
	 * Merges ready-made entries into the app's map. The keys of param are stored as given, so they
	 * must already be in the lowercase viewType.orgId.acctBookId.acctingBookId form for the
	 * readers to find them. It shares the class lock with putAppParameter, so their
	 * read-copy-store steps never interleave.
	 */
	public static synchronized void putBatchAppParameterByOrg(String appId, Map<String, Map<String, Object>> param) {

		LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId());
		String outterKey = genAppOutterKey(ParameterType.App, appId);
		Map<String, Object> cache = (Map<String, Object>) localCache
				.get(outterKey);
		if (cache == null) {
			cache = new HashMap<String, Object>(INITIAL_COLLECTION_SIZE);
		} else {
			cache = new HashMap<String, Object>(cache);
		}

		// Keys present in param overwrite the cached values; keys not in param keep their current
		// values.
		cache.putAll(param);

		localCache.put(outterKey, cache);

	}
    
	public static void removeParameter(String cloudId, String appId)
	{
		removeParameter(cloudId, appId, "bos_publicparametertpl");
	}

    public static void removeParameter(String cloudId, String appId, String publicParamFormId)
    {
        LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId());
        // A blank cloud id with an app id drops the app's whole outer entry, covering every org at
        // once.
        if (StringUtils.isBlank(cloudId) && StringUtils.isNotBlank(appId))
        {
            String outterKey = genAppOutterKey(ParameterType.App, appId);
            localCache.remove(outterKey);
        	logger.debug("删除本地分布式缓存->outterKey："+outterKey);
            return;
        }
        // A cloud id without an app id removes nothing.
        if(StringUtils.isNotBlank(cloudId) && StringUtils.isBlank(appId))
        {
        	return;
        }
        
		// Reached when both ids are blank or both are set; only the public parameter map is
		// removed, and no publish object is touched.
		localCache.remove(genPublicCacheKey(ParameterType.Public, publicParamFormId));
	}
    
	/**
	 * 删除一个应用的所有组织参数
	 * 
	 * @param cloudId
	 * @param appId
	 */
	public static void removeBatchParameter(String cloudId, String appId) {
		LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId());
		// Unlike removeParameter, any other combination of ids removes nothing.
		if (StringUtils.isBlank(cloudId) && StringUtils.isNotBlank(appId)) {
			String outterKey = genAppOutterKey(ParameterType.App, appId);
			localCache.remove(outterKey);
		}
	}

    
   
    /*--------------------------------------------------------------------------单据参数开始--------------------------------------------------------------------------*/
	public static String getBillParamVer(String entityNumber) {
		return (String) getLocalCache(CacheKeyUtil.getAcctId())
				.get(genBillParamVeraCacheKey(entityNumber));

	}
	public static void putBillParamVer( String entityNumber,String cacheVer) {
		getLocalCache(CacheKeyUtil.getAcctId()).put(genBillParamVeraCacheKey(entityNumber),
				cacheVer);

	}
	
	/**
	 * Version strings are stored under type.key, not lowercased and with no section prefix, in the
	 * same region as every other entry.
	 */
	static String getVer(String type,String key) {
		return (String) getLocalCache(CacheKeyUtil.getAcctId())
				.get(type+"."+key);

	}
	static void putVer( String type,String key,String data) {
		getLocalCache(CacheKeyUtil.getAcctId()).put(type+"."+key,	data);
	}
	public static DynamicObject getBillParamDynamicObject(String entityNumber) {
		return (DynamicObject) getLocalCache(CacheKeyUtil.getAcctId())
				.get(genBillParamDynamicObjectCacheKey(entityNumber));

	}
	public static void putBillParamDynamicObject( String entityNumber,DynamicObject billParam) {
		getLocalCache(CacheKeyUtil.getAcctId()).put(genBillParamDynamicObjectCacheKey(entityNumber),
				billParam);

	}
	public static BillParam getBillParam(String entityNumber) {
		return (BillParam) getLocalCache(CacheKeyUtil.getAcctId())
				.get(genBillParamCacheKey(entityNumber));

	}
	public static void putBillParam( String entityNumber,BillParam billParam) {
		getLocalCache(CacheKeyUtil.getAcctId()).put(genBillParamCacheKey(entityNumber),
				billParam);

	}

	/**
	 * The BillParam key includes the current request's language, so only that language's entry is
	 * removed, together with the dynamic object. The version entry from putBillParamVer stays.
	 */
	public static void removeBillParameter( String entityNumber) {
		LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId());
		localCache.remove(genBillParamCacheKey(entityNumber));
		localCache.remove(genBillParamDynamicObjectCacheKey(entityNumber));
	}

	/*--------------------------------------------------------------------------单据参数结束--------------------------------------------------------------------------*/

    private static String genAppOutterKey(ParameterType type, String id)
    {
        // E.g. a type string "T" and app id "FI" give "t.fi"; lowercasing makes app lookups ignore
        // the case of the id.
        return (type.getType() + "." + id).toLowerCase();
    }
    
    private static String genAppInnerKey(String viewType,long orgId, long acctBookId,long acctingBookId)
    {
        // Lowercasing affects only viewType, since the numbers are written as decimal digits, so
        // "Form" and "form" share an entry.
        return (viewType + "." + orgId + "." + acctBookId +"."+acctingBookId).toLowerCase();
    }
    
    private static String genPublicCacheKey(ParameterType type, String publicParamFormId)
    {
        // The .public segment after the type string keeps public entries apart from app outer keys
        // built from the same type.
        return (type.getType() + ".public." +publicParamFormId).toLowerCase();
    }
    
    private static String genPublishObjectCacheKey(String cloudId ,String appId)
    {
    	// Takes the first non-blank of cloudId and appId, else the literal public; e.g. a blank
    	// cloud and app "fi" give "publish.fi". Unlike the app keys, it is not lowercased.
    	return "publish."+(StringUtils.isNotBlank(cloudId)?cloudId:(StringUtils.isNotBlank(appId)?appId:"public"));
    }

    private static String genPublishObjectCacheKey(String publicParamFormId)
    {
        return "publish." + publicParamFormId+".public";
    }
    private static String genBillParamVeraCacheKey(String entityNumber) {

		return TYPE_BILL_PARAMETER_VER+entityNumber;
	}
    private static String genBillParamDynamicObjectCacheKey(String entityNumber) {

		return TYPE_BILL_PARAMETER_DYNMIC_OBJECT + entityNumber ;
	}
	private static String genBillParamCacheKey(String entityNumber) {

		// Needs a current request context; the language tag suffix keeps one BillParam per
		// language for the same entity.
		return TYPE_BILL_PARAMETER_BILLPARAM + entityNumber + "_" + RequestContext.get().getLang().getLangTag();
	}
	private static String genBillTypeParamCacheKey(String formId, Long billTypeId) {

		// A null billTypeId becomes the text null in the key through string concatenation.
		return BILLTYPE_PARAM + formId + "_" + billTypeId;
	}

	public static DynamicObject getBillTypeParameter(String formId, Long billTypeId) {
		return (DynamicObject) getLocalCache(CacheKeyUtil.getAcctId())
				.get(genBillTypeParamCacheKey(formId, billTypeId));

	}
	public static void putBillTypeParameter(String formId, Long billTypeId, DynamicObject object) {
		getLocalCache(CacheKeyUtil.getAcctId()).put(genBillTypeParamCacheKey(formId, billTypeId),
				object);

	}

	public static void removeBillTypeParameter(String formId, Long billTypeId) {
		LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId());
		localCache.remove(genBillTypeParamCacheKey(formId, billTypeId));
	}


}
