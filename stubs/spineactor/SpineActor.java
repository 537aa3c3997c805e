// Stand-in for the engine's spine display object: a container around one skeleton object, with a
// world position (x, height y, depth z) and a facing direction (1 = towards -x, 2 = towards +x).
package spineactor;

import rs.lib.mp.pixi.Container;
import rs.lib.mp.spine.SpineObject;

public class SpineActor extends Container {
    private SpineObject spineObject;
    private float worldX, worldY, worldZ;
    private int direction = 2;
    private boolean active = true;

    public SpineActor(SpineObject spineObject) { setSpineObject(spineObject); }

    public SpineObject getSpineObject() { return spineObject; }

    protected void setSpineObject(SpineObject spineObject) {
        if (this.spineObject != null) removeChild(this.spineObject);
        this.spineObject = spineObject;
        addChild(spineObject);
    }

    public float getWorldX() { return worldX; }
    public void setWorldX(float worldX) { this.worldX = worldX; }
    public float getWorldY() { return worldY; }
    public void setWorldY(float worldY) { this.worldY = worldY; }
    public float getWorldZ() { return worldZ; }
    public void setWorldZ(float worldZ) { this.worldZ = worldZ; }
    public int getDirection() { return direction; }
    public void setDirection(int direction) { this.direction = direction; }
    public boolean isActive() { return active; }
    /** An inactive actor's skeleton no longer advances. */
    public void setActive(boolean active) { this.active = active; }

    /** Advances the skeleton's tracks by one frame. */
    public void advance(float dt) {
        if (active) spineObject.update(dt);
    }
}
