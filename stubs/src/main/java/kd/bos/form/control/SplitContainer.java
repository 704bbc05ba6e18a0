// Stand-in for the host platform's split container: which side is collapsed.
package kd.bos.form.control;

public class SplitContainer extends Control {

    private String collapsed;

    public void changeFlexStatus(SplitDirection direction, Boolean collapse) {
        collapsed = Boolean.TRUE.equals(collapse) ? direction.name() : null;
    }

    @Override
    public String describe() {
        return collapsed == null ? null : "collapsed " + collapsed;
    }
}
