// Stand-in for the engine's display container.
package rs.lib.mp.pixi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Container extends DisplayObject {
    private final List<DisplayObject> children = new ArrayList<>();

    public List<DisplayObject> getChildren() { return Collections.unmodifiableList(new ArrayList<>(children)); }

    public void addChild(DisplayObject child) {
        if (child.parent != null) child.parent.removeChild(child);
        children.add(child);
        child.parent = this;
        child.doStageAdded();
    }

    public void removeChild(DisplayObject child) {
        if (children.remove(child)) {
            child.parent = null;
            child.doStageRemoved();
        }
    }

    /** Depth-first search by name. */
    public DisplayObject findByName(String name) {
        for (DisplayObject child : children) {
            if (name.equals(child.getName())) return child;
            if (child instanceof Container) {
                DisplayObject found = ((Container) child).findByName(name);
                if (found != null) return found;
            }
        }
        return null;
    }
}
