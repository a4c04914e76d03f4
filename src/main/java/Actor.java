/*
 * Holds a game object whose position is fixed point with 8 fractional bits, so every pixel
 * computation shifts posX and posY right by 8. Drawing looks up the frame array for ownerId and
 * draws one frame at the pixel position, mirrored when flipped. Collision tests turn hit box
 * offsets, which are relative to the pixel position, into edges. For a flipped actor they swap and
 * negate left and right, and they return false at the first separating edge.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Game object with a fixed-point position, an animation frame and two
 * hit boxes.
 */
public final class Actor {

    public int vx;
    public int vy;
    public int width;
    public int height;
    public int angle;
    public int posX;
    public int posY;
    public int speed;
    public int state;
    public boolean flipped;
    /**
     * Key passed to CacheUtil.getFrames; set by the constructor and otherwise changed only by
     * copyFrom.
     */
    int ownerId;
    public int hitTop;
    public int hitLeft;
    public int hitBottom;
    public int hitRight;
    public int altTop;
    public int altLeft;
    public int altBottom;
    public int altRight;

    public Actor(int typeId)
    {
        this.vx = 0;
        this.vy = 0;
        this.angle = 0;
        this.speed = 0;
        this.flipped = false;

        this.state = 0;
        this.ownerId = typeId;
    }

    /**
     * Clears motion, frame and state values only; position, size, hit boxes and ownerId keep their
     * values.
     */
    public final void reset() {
        this.vx = 0;
        this.vy = 0;
        this.angle = 0;
        this.speed = 0;
        this.flipped = false;
        this.state = 0;
    }

    public final void copyFrom(final Actor other) {
        this.vx       = other.vx;
        this.vy       = other.vy;
        this.width    = other.width;
        this.height   = other.height;
        this.angle    = other.angle;
        this.posX     = other.posX;
        this.posY     = other.posY;
        this.speed    = other.speed;
        this.flipped  = other.flipped;
        this.state    = other.state;
        this.hitRight  = other.hitRight;
        this.hitLeft   = other.hitLeft;
        this.hitTop    = other.hitTop;
        this.hitBottom = other.hitBottom;
        this.altRight  = other.altRight;
        this.altLeft   = other.altLeft;
        this.altTop    = other.altTop;
        this.altBottom = other.altBottom;
        this.ownerId = other.ownerId;
    }

    public final void draw(Graphics g) {
        // The speed field is what gets passed as the frame index.
        drawFrame(g, this.speed, this.posX, this.posY, this.flipped);
    }

    public final void drawFrame(Graphics g, int frame, int posX, int posY, boolean flip) {
        FrameData[] frs = CacheUtil.getFrames(this.ownerId);
        // A frame index past the end of the array draws nothing instead of failing.
        if (frame >= frs.length) {
            return;
        }
        // Fixed-point positions become pixels here, e.g. posX 4736 >> 8 = 18; the transform
        // argument is 2 when flipped and 0 otherwise.
        frs[frame].draw(g, posX >> 8, posY >> 8, flip ? 2 : 0);
    }

    public final boolean hitsActor(Actor other) {
        return collidesWith(other, this.hitTop, this.hitLeft, this.hitBottom, this.hitRight, true);
    }

    public final boolean altHitsActor(Actor other) {
        return collidesWith(other, this.altTop, this.altLeft, this.altBottom, this.altRight, true);
    }

    /**
     * Only this actor's box comes from the arguments; the other actor always contributes its
     * primary hit box, mirrored whenever it is flipped regardless of mirrorX.
     */
    final boolean collidesWith(Actor other, int top, int left, int bottom, int right, boolean mirrorX) {

        int myX = posX >> 8;
        int myY = posY >> 8;
        int otherX = other.posX >> 8;
        int otherY = other.posY >> 8;

        // Mirroring about the actor's x: offsets left -4, right 10 become left -10, right 4, so
        // the box keeps its width of 14.
        if (flipped && mirrorX) {
            int tmp = left;
            left = -right;
            right = -tmp;
        }

        /* other's hit box */
        int otherTop = other.hitTop;
        int otherLeft = other.hitLeft;
        int otherBottom = other.hitBottom;
        int otherRight = other.hitRight;

        if (other.flipped) {
            int tmp = otherLeft;
            otherLeft = -otherRight;
            otherRight = -tmp;
        }

        /* Right < Left */
        if (myX + left >= otherX + otherRight)
            return false;
        /* Left > Right */
        if (myX + right <= otherX + otherLeft)
            return false;
        /* Bottom < Top */
        if (myY + top >= otherY + otherBottom)
            return false;
        /* Top > Bottom */
        if (myY + bottom <= otherY + otherTop)
            return false;

        // The comparisons are strict, so boxes that only share an edge do not collide: my right
        // edge at 50 against the other's left edge at 50 returns false.
        return true;
    }

    public final boolean intersectsRect(final boolean mirrorX, int rectX, int rectY, int rectWidth, int rectHeight) {
        int x = posX >> 8;
        int y = posY >> 8;

        int left   = hitLeft;
        int right  = hitRight;
        int bottom = hitBottom;
        int top    = hitTop;

        if (flipped && mirrorX) {
            int tmp = left;
            left = -right;
            right = -tmp;
        }

        int actorLeft   = x + left;
        int actorRight  = x + right;
        int actorTop    = y + top;
        int actorBottom = y + bottom;

        // The rectangle spans rectX up to rectX + rectWidth exclusive; with rectX 100 and width
        // 20, an actor whose left edge is 120 misses it.
        if (actorRight <= rectX) return false;
        if (actorLeft  >= rectX + rectWidth) return false;
        if (actorBottom <= rectY) return false;
        if (actorTop    >= rectY + rectHeight) return false;

        return true;
    }

    public final void drawHitbox(Graphics g, int top, int left, int bottom, int right, boolean mirrorX) {
        int x = posX >> 8;
        int y = posY >> 8;

        if (flipped && mirrorX) {
            int tmp = left;
            left = -right;
            right = -tmp;
        }

        int L = x + left;
        int R = x + right;
        int T = y + top;
        int B = y + bottom;

        // Outlines the box in red, then marks its top-left corner with one cyan pixel by drawing a
        // zero-length line.
        g.setColor(0xFF0000);
        g.drawLine(L, T, R, T);
        g.drawLine(L, B, R, B);
        g.drawLine(L, T, L, B);
        g.drawLine(R, T, R, B);
        g.setColor(0x00FFFF);
        g.drawLine(L, T, L, T);
    }
}
