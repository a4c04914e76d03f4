/*
 * Checks Actor's overlap tests and drawing: actor() builds test actors in whole pixels, and each
 * case places two boxes or a rectangle so that they overlap, meet at an edge or sit apart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Actor's collision rules and drawing, as the stage uses them. */
public class ActorTest {
    /**
     * Positions are kept shifted left by 8 bits, so x << 8 is pixel x; the box runs from left to
     * right across and down to hitBottom 10.
     */
    static Actor actor(final int x, final int y, final int left, final int right) {
        final Actor a = new Actor(2);
        a.posX = x << 8;
        a.posY = y << 8;
        a.hitLeft = left;
        a.hitRight = right;
        a.hitBottom = 10;
        return a;
    }

    @Test
    public void boxesCollideOnlyWhenTheyOverlapAndFlippedBoxesMirror() {
        final Actor a = actor(0, 0, 0, 10);
        assertTrue(a.hitsActor(actor(9, 9, 0, 10)));
        assertFalse("touching edges do not collide", a.hitsActor(actor(10, 0, 0, 10)));
        assertFalse(a.hitsActor(actor(0, 10, 0, 10)));
        // At x 20 the box -4..10 covers 16..30 and misses the other actor's 10..15; flipped, it
        // covers 10..24 and overlaps.
        final Actor b = actor(20, 0, -4, 10);
        assertFalse(b.hitsActor(actor(10, 0, 0, 5)));
        b.flipped = true;
        assertTrue("flipped, -4..10 becomes -10..4", b.hitsActor(actor(10, 0, 0, 5)));
        assertTrue(actor(10, 0, 0, 5).hitsActor(b));
    }

    @Test
    public void rectangleIsExclusiveAtItsFarEdges() {
        final Actor a = actor(100, 100, 0, 12);
        assertTrue(a.intersectsRect(false, 0, 0, 240, 320));
        // A rectangle ending at x 100 only meets the actor's left edge at 100, which does not
        // count as a hit.
        assertFalse(a.intersectsRect(false, 0, 0, 100, 320));
        assertFalse(a.intersectsRect(false, 100, 100, 0, 10));
        a.posY = 320 << 8;
        assertFalse("an item below the screen is out", a.intersectsRect(false, 0, 0, 240, 320));
    }

    @Test
    public void drawsItsFrameAndHitBox() throws Exception {
        Game.start();
        ResourceManager.getInstance().host = Game.screen;
        final Image image = Image.createImage(40, 40);
        final int[] rgb = new int[1];
        final Actor a = actor(5, 5, 0, 12);
        a.draw(image.getGraphics());
        image.getRGB(rgb, 0, 1, 10, 10, 1, 1);
        assertEquals(0xF04040, rgb[0] & 0xFFFFFF);
        a.speed = 1;
        a.posX = 25 << 8;
        a.draw(image.getGraphics());
        image.getRGB(rgb, 0, 1, 30, 10, 1, 1);
        assertEquals("a frame past the end draws nothing", 0xFFFFFF, rgb[0] & 0xFFFFFF);
        a.drawHitbox(image.getGraphics(), 0, 0, 10, 12, false);
        image.getRGB(rgb, 0, 1, 25, 5, 1, 1);
        assertEquals("cyan top-left corner", 0x00FFFF, rgb[0] & 0xFFFFFF);
        // The actor is at 25,5, so 37,15 is 12 across and 10 down, the opposite corner.
        image.getRGB(rgb, 0, 1, 37, 15, 1, 1);
        assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
    }
}
