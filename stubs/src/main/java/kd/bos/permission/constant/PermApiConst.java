// Stand-in for the host platform's permission constants: the id of the administrators' entry of the three-role strategy.
package kd.bos.permission.constant;

public class PermApiConst {

    public static final long THREE_STRATEGY_1_ADMIN_ENTRYID = 1L;
}
