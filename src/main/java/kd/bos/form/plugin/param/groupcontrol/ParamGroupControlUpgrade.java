/*
 * Upgrade step run after the upgrade SQL. It passes five old-to-new permission item mappings to
 * PermissionServiceHelper.appendPermItemAuthUpgrade. Each static list pairs an old entity and
 * permission item with a new entity and item for the admin entry id taken from PermApiConst. The
 * five calls run in order against one shared progress buffer. The outcome, including any
 * exception, is reported through the returned UpgradeResult rather than thrown.
 */
package kd.bos.form.plugin.param.groupcontrol;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 升级权限
 */
public class ParamGroupControlUpgrade implements IUpgradeService {
    private static Log logger = LogFactory.getLog(ParamGroupControlUpgrade.class);

    // 原来的实体，权限项，新的实体,新的权限项,管理员分录id
    private static List<Object[]> oldEntPerItem2NewMapList1 = Arrays.asList(
            new Object[][]{{"bos_parameterconsole", "47150e89000000ac", "bos_param_console", "47150e89000000ac",
                    new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}}, new Object[]{}});
    /**
     * The second, third and fifth lists share the same old item but target different new items or
     * entities, so one old item is mapped to several new targets.
     */
    private static List<Object[]> oldEntPerItem2NewMapList2 = Arrays.asList(
            new Object[][]{{"bos_parameterconsole", "4715a0df000000ac", "bos_param_console", "3J6/+NF038+5",
                    new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}}, new Object[]{}});
    private static List<Object[]> oldEntPerItem2NewMapList3 = Arrays.asList(
            new Object[][]{{"bos_parameterconsole", "4715a0df000000ac", "bos_param_console", "3J6/5=U2R6L2",
                    new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}}, new Object[]{}});
    private static List<Object[]> oldEntPerItem2NewMapList4 = Arrays.asList(
            new Object[][]{{"bos_parameterconsole", "47150e89000000ac", "bos_param_console", "3J60C32DLPMD",
                    new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}}, new Object[]{}});
    private static List<Object[]> oldEntPerItem2NewMapList5 = Arrays.asList(
            new Object[][]{{"bos_parameterconsole", "4715a0df000000ac", "bos_param_gc_console", "3J6/+NF038+5",
                    new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}}, new Object[]{}});


    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The level starts as warning and is not changed afterwards, whether the upgrade succeeds
        // or fails.
        result.setEl("warning");
        try {
            result.setLog("ParamGroupControlUpgrade start");
            StringBuilder pProcessInfo = new StringBuilder();
            // The calls run one after another whatever the earlier results are, and all of them
            // receive the same pProcessInfo, which becomes the error info when any result is not
            // ok.
            PermResult upgradeResult1 = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList1, pProcessInfo);
            PermResult upgradeResult2 = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList2, pProcessInfo);
            PermResult upgradeResult3 = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList3, pProcessInfo);
            PermResult upgradeResult4 = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList4, pProcessInfo);
            PermResult upgradeResult5 = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList5, pProcessInfo);
            // Success requires all five results to be ok.
            if (upgradeResult1.isOk() && upgradeResult2.isOk() && upgradeResult3.isOk() &&
                    upgradeResult4.isOk() && upgradeResult5.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog("ParamGroupControlUpgrade end");

        } catch (Exception e) {
            // An exception from any call skips the remaining calls; its message becomes the error
            // info and the stack trace is logged.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("ParamGroupControlUpgrade error ", e);
        }

        return result;
    }

}
