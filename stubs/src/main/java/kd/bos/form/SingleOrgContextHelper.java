// Stand-in for the host platform's single-org context helper; nothing to keep here.
package kd.bos.form;

public class SingleOrgContextHelper {

    public static void createSystemParamSingleOrgContext(IFormView view, boolean isSingleOrg) {
    }
}
