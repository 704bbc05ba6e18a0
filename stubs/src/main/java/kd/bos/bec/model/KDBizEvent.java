// Stand-in for the host platform's business event: its variables as JSON.
package kd.bos.bec.model;

public class KDBizEvent {

    private final String variables;

    public KDBizEvent(String variables) {
        this.variables = variables;
    }

    public String getVariables() {
        return variables;
    }
}
