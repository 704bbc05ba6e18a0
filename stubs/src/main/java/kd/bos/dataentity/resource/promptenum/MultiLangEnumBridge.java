// Stand-in for the host platform's multi-language text of an enum value: the description is the given text.
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {

    private final String description;

    /**
     * resourceId is ignored; the platform loads translated text by it.
     */
    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
