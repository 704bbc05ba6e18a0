// Stand-in for the host platform's formula/variable default of a field.
package kd.bos.entity.property;

public class FieldDefValue {

    private final String varName;
    private final String formula;
    private final String funcParameter;

    public FieldDefValue(String varName, String formula, String funcParameter) {
        this.varName = varName;
        this.formula = formula;
        this.funcParameter = funcParameter;
    }

    public String getVarName() {
        return varName;
    }

    public String getFormula() {
        return formula;
    }

    public String getFuncParameter() {
        return funcParameter;
    }
}
