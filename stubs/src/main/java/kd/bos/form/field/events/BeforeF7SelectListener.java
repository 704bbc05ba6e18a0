// Stand-in for the host platform's listener before an F7 list opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    default void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }
}
