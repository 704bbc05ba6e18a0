// Stand-in for the host platform's serialization binder: finds the type of a serialized object and holds the options.
package kd.bos.dataentity.serialization;

import java.util.Map;

import kd.bos.dataentity.exception.SerializationException;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DcBinder {

    private boolean onlyDbProperty = true;
    private boolean serializeDefaultValue;

    public boolean isOnlyDbProperty() {
        return onlyDbProperty;
    }

    public void setOnlyDbProperty(boolean onlyDbProperty) {
        this.onlyDbProperty = onlyDbProperty;
    }

    public boolean isSerializeDefaultValue() {
        return serializeDefaultValue;
    }

    public void setSerializeDefaultValue(boolean serializeDefaultValue) {
        this.serializeDefaultValue = serializeDefaultValue;
    }

    public IDataEntityType tryBindToType(String elementName, Map<String, String> attributes) {
        return null;
    }

    public void ThrowException(SerializationException se) {
        throw se;
    }
}
