/*
 * Writes parameter log lines only when a switch is on. Plain messages and queries without an app
 * id use the tenant system property PARAMETER_LOG_INFO; queries that name an app use that app's
 * own custom parameter. Custom parameters are read from cache through one shared
 * ParameterReaderServiceImpl. For queries without an app id, PARAMETER_LOG_INFO_KEY lists which
 * result keys to print, while for app queries the same key acts as an on/off switch and the whole
 * result is printed as JSON.
 */
package kd.bos.param;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.CustomParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.impl.ParameterReaderServiceImpl;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.session.SystemPropertyUtils;

public class ParameterLog {
	private static final Log logger = LogFactory.getLog(ParameterLog.class);
	
    /*读取缓存中自定义参数*/
    private static final IParameterReaderService readerService = new ParameterReaderServiceImpl();
	
	
	/**
	 * 记录常规参数操作日志
	 * @param msg
	 */
    public static void info(String msg){
    	
    	// Needs a current request context for the tenant id; any value other than exactly "true",
    	// including null, keeps the message silent.
    	String parameterLogInfo= SystemPropertyUtils.getProptyByTenant("PARAMETER_LOG_INFO", RequestContext.get().getTenantId());
		//SystemParam开关
		if("true".equals(parameterLogInfo)) {
			logger.info(msg);	
		}
    }
	
	
	 /**
	  * 记录SystemParam参数操作日志
	  * @param msg 描述
	  * @param appParam 操作的查询参数
	  * @param results 操作的返回结果
	  */
    public static void info(String msg,AppParam appParam,Map<String, Object> results){
    	if(appParam==null){
			return;
		}
		// A named app is handled by its own switch in logAppParam, and the tenant switch is not
		// consulted.
		if(StringUtils.isNotBlank(appParam.getAppId())){
			logAppParam(msg, appParam, results);
			return;
		}
    	String parameterLogInfo= SystemPropertyUtils.getProptyByTenant("PARAMETER_LOG_INFO", RequestContext.get().getTenantId());
		//SystemParam开关
		if("true".equals(parameterLogInfo)) {
			StringBuilder sb=new StringBuilder();
			sb.append(msg);
			if(appParam!=null){
				String appParamData="(cloudId,appId,viewType,orgId,acctBookId,acctingBookId)："+appParam.getCloudId()+","
						+appParam.getAppId()+","+appParam.getViewType()+","+appParam.getOrgId()+","+appParam.getActBookId()+","+appParam.getAcctingBookId();
				sb.append(appParamData);
			}
			// With no results, or no custom log key configured, only the message and the AppParam
			// fields are logged.
			if (CollectionUtils.isEmpty(results) || getCustomLogKeyParameter().isEmpty()) {
				logger.info(sb.toString());
				return;
			}
			Map<String,String> customLogKeyParameter=getCustomLogKeyParameter();
			String infoKey=customLogKeyParameter.get("PARAMETER_LOG_INFO_KEY");
			
			if(StringUtils.isBlank(infoKey)) {
				logger.info(sb.toString());
				return;
			}
			sb.append("result:");
			// The value is a comma-separated list of result keys, each appended as key:value with
			// no separator; e.g. "a,b" with results {a=1} appends "result:a:1b:null".
			String[] split = infoKey.split(",");
			for  (String key : split) {
				sb.append(key+":");
				sb.append(results.get(key));
			}
			logger.info(sb.toString());
		}
    }


	private static void logAppParam(String msg, AppParam appParam, Map<String, Object> results) {
        try {
            Map<String, String> appCustomLogKeyParameter = getAppCustomLogKeyParameter(appParam.getAppId());
            // Here the key's value is a switch, not a key list; any value but "true" logs nothing.
            if(!"true".equals(appCustomLogKeyParameter.get("PARAMETER_LOG_INFO_KEY"))){
                return;
            }
            msg+="(cloudId,appId,viewType,orgId,acctBookId,acctingBookId)："+appParam.getCloudId()+","
                    +appParam.getAppId()+","+appParam.getViewType()+","+appParam.getOrgId()+","+appParam.getActBookId()+","+appParam.getAcctingBookId();
            if(!CollectionUtils.isEmpty(results)){
                // Prints the whole result map as JSON; an empty or null map prints {} instead.
                logger.info(msg+SerializationUtils.toJsonString(results));
                return;
            }
            logger.info(msg+"{}");
        }catch (Exception e){
            logger.error(e);
        }
    }

    private static Map<String,String> getCustomLogKeyParameter() {
		// 构建查询自定义参数对象
		CustomParam customParam = new CustomParam();
		customParam.getSearchKeySet().add("PARAMETER_LOG_INFO_KEY");
		// 读取自定义参数
		return readerService.loadCustomParameterFromCache(customParam);
	}

	private static Map<String,String> getAppCustomLogKeyParameter(String appId) {
        // 构建查询自定义参数对象
        AppCustomParam appCustomParam=new AppCustomParam(appId);
        appCustomParam.getSearchKeySet().add("PARAMETER_LOG_INFO_KEY");
        // 读取自定义参数
        return readerService.loadAppCustomParameterFromCache(appCustomParam);
    }
	
}
