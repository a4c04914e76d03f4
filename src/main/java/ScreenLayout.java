/**
 * A screen that places the label layer (HudRenderer.drawLayer).
 */
interface ScreenLayout {
    int getOffsetY();
}
