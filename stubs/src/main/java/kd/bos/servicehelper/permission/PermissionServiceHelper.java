// Stand-in for the host platform's permission service: grants every item a setting does not deny; everyone is an admin;
// permission upgrades are recorded.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.PermResult;

/**
 * A permission item is granted unless the system property "param.perm.deny" lists its id (comma-separated permission item
 * ids, e.g. "-Dparam.perm.deny=3J6/+NF038+5,47150e89000000ac"), whatever the user, org, app or entity. Every user is an
 * administrator unless the system property "param.admin" is "false". A granted item covers every org unless the system
 * property "param.perm.orgs" lists the permitted org ids (comma-separated).
 */
public class PermissionServiceHelper {

    public static final String DENY_PROPERTY = "param.perm.deny";
    public static final String ADMIN_PROPERTY = "param.admin";
    public static final String ORGS_PROPERTY = "param.perm.orgs";
    private static final List<String> UPGRADED = new ArrayList<>();

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return !isDenied(permItemId);
    }

    /** 1 when granted, 0 when denied. */
    public static int checkPermission(long userId, String dimType, long orgId, String appId, String entityNum, String permItemId) {
        return isDenied(permItemId) ? 0 : 1;
    }

    public static boolean isAdminUser(long userId) {
        return !"false".equalsIgnoreCase(System.getProperty(ADMIN_PROPERTY));
    }

    public static boolean isAdminUser(long userId, AdminType adminType) {
        return isAdminUser(userId);
    }

    public static boolean isAdminUser(long userId, String adminType) {
        return isAdminUser(userId);
    }

    /** All orgs when the item is granted, or the orgs that "param.perm.orgs" lists; no org when it is denied. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        if (isDenied(permItemId)) {
            return new HasPermOrgResult(false, new ArrayList<>());
        }
        List<Long> orgIds = new ArrayList<>();
        String permittedOrgs = System.getProperty(ORGS_PROPERTY, "");
        if (!permittedOrgs.isBlank()) {
            for (String orgId : permittedOrgs.trim().split("\\s*,\\s*")) {
                orgIds.add(Long.parseLong(orgId));
            }
            return new HasPermOrgResult(false, orgIds);
        }
        for (DynamicObject org : ORM.create().query("bos_org", "id", null, "id")) {
            orgIds.add(org.getLong("id"));
        }
        return new HasPermOrgResult(true, orgIds);
    }

    /**
     * Records the grants to move (rows of old entity, old item, new entity, new item, admin entry ids) and answers OK;
     * {@link #getUpgradedPermItems()} lists them.
     */
    public static PermResult appendPermItemAuthUpgrade(List<Object[]> oldToNewItems, StringBuilder processInfo) {
        for (Object[] row : oldToNewItems) {
            if (row.length >= 4) {
                UPGRADED.add(row[0] + " " + row[1] + " -> " + row[2] + " " + row[3]);
            }
        }
        return new PermResult(true);
    }

    /** The grant moves handed to appendPermItemAuthUpgrade, in order. */
    public static List<String> getUpgradedPermItems() {
        return UPGRADED;
    }

    private static boolean isDenied(String permItemId) {
        String denied = System.getProperty(DENY_PROPERTY, "");
        return permItemId != null && !permItemId.trim().isEmpty() && Arrays.asList(denied.split("\\s*,\\s*")).contains(permItemId.trim());
    }
}
