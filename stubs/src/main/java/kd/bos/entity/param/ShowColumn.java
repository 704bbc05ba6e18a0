// Stand-in for the host platform's column of a fuzzy search combo list.
package kd.bos.entity.param;

public class ShowColumn {

    private final String id;
    private final String caption;
    private final float width;
    private final boolean visible;

    public ShowColumn(String id, String caption, float width, boolean visible) {
        this.id = id;
        this.caption = caption;
        this.width = width;
        this.visible = visible;
    }

    public String getId() {
        return id;
    }

    public String getCaption() {
        return caption;
    }

    public float getWidth() {
        return width;
    }

    public boolean isVisible() {
        return visible;
    }
}
