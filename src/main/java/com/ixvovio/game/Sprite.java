/*
 * Holds one on-screen actor or object. Its position is fixed-point with 10 fractional bits, and
 * the whole part is mirrored in tileX and tileY. Position setters clamp to optional bounds, and
 * setImage divides a horizontal strip image into equal frames. checkInView turns the position into
 * a screen offset for drawing and keeps the on-screen flag current. reset clears animation, AI and
 * state fields so the object can be reused, while position, hp and uid are left as they were.
 */
package com.ixvovio.game;

import javax.microedition.lcdui.Image;

public final class Sprite
{
    // Fixed-point coordinates with 10 fractional bits.
    public int[] position = new int[2];

    /**
     * Always the whole part of position[0], written only through setPixelPos.
     */
    public int tileX;

    public int tileY;

    public int scale;

    public int frameAnim;

    public int frameIndex;

    public int frameCount;

    public int frameWidth;

    public int frameHeight;

    public int animId;

    public boolean visible;

    public int flags;

    public int state;

    public int team;

    public int direction;

    public int priority;

    public Sprite target;

    public int aiState;

    public int timer;

    public int animTimer;

    public int facing;

    public int sparkles;

    /**
     * Starts at 0, and nextId is the only source of ids shown here.
     */
    public long uid = 0L;

    boolean bounded;

    protected int maxX;

    protected int maxY;

    int halfWidth = 0;

    int imageHeight = 0;

    Image image;

    boolean hasImage = false;

    boolean hidden = false;

    long timeout;

    short[] template;

    int hp;

    int hpBarWidth;

    int templateIndex;

    int effects;

    private static int nextId = 1;

    int viewDx = 0;

    int viewDy = 0;

    /**
     * reset also sets state to 0, so the line before it is repeated.
     */
    public Sprite() {
        this.state = 0;
        reset();
    }

    /**
     * Pre-increments from 1, so the first id handed out is 2.
     */
    public static final int nextId() { return ++nextId; }

    public void reset() {
        this.bounded = false;
        this.visible = false;
        this.sparkles = 0;
        this.frameIndex = 0;
        this.animTimer = 0;
        this.timer = 0;
        this.state = 0;
        this.effects = 0;
        this.flags = 0;
        this.maxY = 0;
        this.maxX = 0;
        this.direction = 0;
        this.team = 0;
        this.timeout = 0;
        this.animId = -1;
        this.target = null;
        this.image = null;
        this.template = null;
        this.aiState = 0;
    }

    public final void setGroup(int group) {
        this.team = group;
    }

    public final int getFrameHeight() {
        return this.frameHeight;
    }

    public final int getFrameWidth() {
        return this.frameWidth;
    }

    /**
     * Converts whole units to fixed point: tile 3 becomes 3072.
     */
    public final void setTilePos(int tx, int ty) {
        setPixelPos(tx << 10, ty << 10);
    }

    /**
     * Clamping applies only after setBounds has been called. The shift floors, so px -1 gives
     * tileX -1 when unbounded.
     */
    public final void setPixelPos(int px, int py) {
        if (this.bounded) {
            if (px < 0) {
                px = 0;
            } else if (px > this.maxX) {
                px = this.maxX;
            }
            if (py < 0) {
                py = 0;
            } else if (py > this.maxY) {
                py = this.maxY;
            }
        }
        this.position[0] = px;
        this.tileX = (px >> 10);
        this.position[1] = py;
        this.tileY = (py >> 10);
    }

    /**
     * Takes whole units and stores them as fixed point: setBounds(20, 15) allows x up to 20480.
     * The lower bound is 0.
     */
    public final void setBounds(int maxX, int maxY) {
        this.bounded = true;
        this.maxX = (maxX << 10);
        this.maxY = (maxY << 10);
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    /**
     * Only value is used, and the other parameters are ignored.
     */
    public final void setScale(int direction, int value, int[][] flags, int jump) {
        this.scale = value;
    }

    public final void move(int dx, int dy) {
        setPixelPos(this.position[0] + dx, this.position[1] + dy);
    }

    /**
     * Division binds before the shift, so a 96-pixel strip with 3 frames gives (96 / 3) << 8 =
     * 8192. A frameCount of 0 or less is treated as one frame.
     */
    public final void setScaledImage(Image image, int frameCount) {
        if (image != null) {
            setImage(image, frameCount);
            this.scale = (this.image.getWidth() / this.frameCount << 8);
        }
    }

    // Updates the screen offset and the on-screen flag (0x10000).
    public final boolean checkInView(GameScreen viewport, int cameraX, int cameraY) {
        int cx = this.tileX - cameraX;
        this.viewDx = (cx - this.halfWidth);
        this.viewDy = (this.tileY - cameraY - this.imageHeight);
        int w = this.frameWidth;
        if (cx + w < 0 || cx >= viewport.screenWidth || this.viewDy < 0 || this.viewDy >= viewport.viewBottom) {
            this.flags &= ~0x10000;
            return false;
        }
        this.flags |= 0x10000;
        return true;
    }

    /**
     * A null image hides the sprite and zeroes its frame sizes. A frameCount of 0 or less makes
     * the whole image one frame. frameIndex resets to 0 when it no longer fits the new frame
     * count.
     */
    public final void setImage(Image image, int frameCount) {
        this.image = image;
        if (image == null) {
            this.visible = false;
            this.frameCount = (this.frameWidth = (this.frameHeight = 0));
            return;
        }
        this.frameHeight = image.getHeight();
        if (frameCount > 0) {
            this.frameCount = frameCount;
            this.frameWidth = (image.getWidth() / frameCount);
        } else {
            this.frameWidth = image.getWidth();
            this.frameCount = 1;
        }
        if (this.frameIndex >= this.frameCount) {
            this.frameIndex = 0;
        }
        this.halfWidth = (this.frameWidth / 2);
        this.imageHeight = image.getHeight();
    }

    /**
     * True only when hp is above 0 and none of the bits in mask 0xE8C0000 is set. The on-screen
     * bit 0x10000 lies outside this mask.
     */
    public final boolean isActive() {
        if ((this.flags & 0xE8C0000) == 0) {
            if (this.hp > 0) {
                return true;
            }
        }
        return false;
    }

}
