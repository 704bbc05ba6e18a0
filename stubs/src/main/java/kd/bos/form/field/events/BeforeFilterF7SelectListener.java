// Stand-in for the host platform's listener before the F7 list of a filter grid field opens.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {

    default void beforeF7Select(BeforeFilterF7SelectEvent event) {
    }
}
