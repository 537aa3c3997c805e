// Stand-in for the engine's display object: keeps its properties and draws nothing.
package rs.lib.mp.pixi;

import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class DisplayObject {
    private String name;
    private float x, y, alpha = 1f, scale = 1f, rotation;
    private boolean visible = true;
    Container parent;
    private final List<Function1<RsMotionEvent, Unit>> onTap = new ArrayList<>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    /** The hash the engine looks display objects up by. */
    public int getNameHash() { return name == null ? 0 : name.hashCode(); }
    public float getX() { return x; }
    public void setX(float x) { this.x = x; }
    public float getY() { return y; }
    public void setY(float y) { this.y = y; }
    public float getAlpha() { return alpha; }
    public void setAlpha(float alpha) { this.alpha = alpha; }
    public float getScale() { return scale; }
    public void setScale(float scale) { this.scale = scale; }
    public float getRotation() { return rotation; }
    public void setRotation(float rotation) { this.rotation = rotation; }
    public boolean getVisible() { return visible; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public Container getParent() { return parent; }
    /** Listeners called when the user taps this object. */
    public List<Function1<RsMotionEvent, Unit>> getOnTap() { return onTap; }

    public void tap(RsMotionEvent e) {
        for (Function1<RsMotionEvent, Unit> listener : new ArrayList<>(onTap)) listener.invoke(e);
    }

    /** Called when the object joins a parent. */
    protected void doStageAdded() {}
    /** Called when the object leaves its parent. */
    protected void doStageRemoved() {}
}
