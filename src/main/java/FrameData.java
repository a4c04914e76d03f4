import javax.microedition.lcdui.Graphics;

/**
 * One frame: a plain cell of width x height filled with its colour (a colour below 0 draws
 * nothing). The art is missing, so every frame is such a placeholder cell.
 */
final class FrameData {
    short width;
    short height;
    int color;

    /**
     * Draws the frame with its top-left corner at x, y. Transform 2 mirrors it, which leaves a plain
     * cell as it is.
     */
    final void draw(final Graphics g, final int x, final int y, final int transform) {
        if (color < 0) {
            return;
        }
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /** The frames of a frame page: each "count width height colour" line gives count frames. */
    static FrameData[] parse(final byte[] page) {
        final int[] n = numbers(page);
        int total = 0;
        for (int i = 0; i + 3 < n.length; i += 4) {
            total += n[i];
        }
        final FrameData[] frames = new FrameData[total];
        int k = 0;
        for (int i = 0; i + 3 < n.length; i += 4) {
            for (int j = 0; j < n[i]; j++) {
                final FrameData f = new FrameData();
                f.width = (short) n[i + 1];
                f.height = (short) n[i + 2];
                f.color = n[i + 3];
                frames[k++] = f;
            }
        }
        return frames;
    }

    /** The whitespace-separated numbers in data; one starting with '#' is hexadecimal. */
    static int[] numbers(final byte[] data) {
        final String s = new String(data);
        int[] n = new int[16];
        int count = 0;
        int i = 0;
        while (i < s.length()) {
            while (i < s.length() && s.charAt(i) <= ' ') {
                i++;
            }
            final int start = i;
            while (i < s.length() && s.charAt(i) > ' ') {
                i++;
            }
            if (i > start) {
                if (count == n.length) {
                    final int[] grown = new int[count * 2];
                    System.arraycopy(n, 0, grown, 0, count);
                    n = grown;
                }
                final String token = s.substring(start, i);
                n[count++] = token.charAt(0) == '#' ? Integer.parseInt(token.substring(1), 16) : Integer.parseInt(token);
            }
        }
        final int[] result = new int[count];
        System.arraycopy(n, 0, result, 0, count);
        return result;
    }
}
