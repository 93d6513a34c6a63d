/*
 * Holds one vertical band of a styled area, from top to bottom in content coordinates, and paints
 * its background and border. A band is built for a Style and can grow downward through setY while
 * the same area continues. It is drawn by paint, which clips to the band and calls erase. yOffset
 * turns content coordinates into screen coordinates by subtraction.
 */
package city;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextLine {

    public Style owner = null;         // граница какого объекта (TenArea)
    public int top = 0;             // верхняя координата границы
    public int bottom = 0;          // нижняя координата границы
    public int m_iKey = 0;          // область на которой рисуется граница

    public int left = 0;
    public int right = 0;


    /**
     * left and right start at the style's side widths; when a border colour is set, the sides with
     * mask bit 1 (left) or 2 (right) are moved outward by the border space.
     */
    public TextLine(Style owner, int top, int bottom, int key) {
        this.owner = owner;
        this.top = top;
        this.bottom = bottom;
        m_iKey = key;
        this.left = owner.leftWidth;
        this.right = owner.rightWidth;
        if (this.owner.m_iBorderColor != -1) {
            int bps = owner.getBorderSpace();
            if ((owner.m_iBorderMask & 1) != 0) {
                left -= bps;
            }
            if ((owner.m_iBorderMask & 2) != 0) {
                right -= bps;
            }
        }
    }

    // return true if the border can be incremented by that area
    public boolean setY(Style area, int y) {
        // Extension is refused for another area, for an invisible border, or for a border with top
        // or bottom edges (bits 4 and 8), since those edges are drawn at the band's ends.
        if (owner != area) {
            return false;
        }
        if (DataCodec.isTransparent(area.m_iBorderColor)) {
            return false;
        }
        if ((area.m_iBorderMask & (4 + 8)) != 0) {
            return false;
        }
        bottom = y;
        return true;
    }

    // draw the borders
    public void erase(Graphics g, int yOffset, int mode, int sw, int sh, int key) {

        // Painting covers the current clip, which paint narrows to this band.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        // fill the background
        if ((m_iKey == 0 || m_iKey != key) || DataCodec.isTransparent(owner.m_iCursorBackground)) {
            // This branch runs unless the band's key matches a nonzero drawing key and the cursor
            // background is opaque, in which case the whole clip gets the cursor colour instead.
            if (owner.backColor != -1) {
                g.setColor(owner.backColor);
                g.fillRect(cx, cy, cw, ch);
            }

            // 0x40: no background images
            boolean fill = (mode & 0x40) == 0;
            if (fill) {
                // fill the background
                Image img = owner.backImage;
                if (img != null) {
                    int iw = img.getWidth();
                    int ih = img.getHeight();

                    if (iw > 0 && ih > 0) {
                        int y0 = 0;
                        // 0x80: background does not scroll
                        if ((mode & 0x80) == 0) {
                            // Shifts the tiles up by yOffset modulo the image height, so the
                            // pattern scrolls with the content: yOffset 250 and height 100 give y0
                            // -50.
                            y0 -= (yOffset - (yOffset / ih) * ih);
                        }
                        int H = cy + ch;
                        int W = cx + cw;
                        for (; y0 < H; y0 += ih) {
                            for (int x0 = 0; x0 < W; x0 += iw) {
                                g.drawImage(img, x0, y0, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }
                }

                // drawing center image
                img = owner.focusImage;
                if (img != null) {
                    int iw = img.getWidth();
                    int ih = img.getHeight();

                    // The focus image is centred on the whole sw by sh screen, not on the band.
                    int x0 = (sw - iw) / 2;
                    int y0 = (sh - ih) / 2;
                    g.drawImage(img, x0, y0, Graphics.LEFT | Graphics.TOP);
                }

            } else if (owner.backColor == -1) {
                // fill with white background
                g.setColor(0xffffff);
                g.fillRect(cx, cy, cw, ch);
            }
        } else {
            // fill with the cursor background
            g.setColor(owner.m_iCursorBackground);
            g.fillRect(cx, cy, cw, ch);
        }

        if (DataCodec.isTransparent(owner.m_iBorderColor)) {
            return;
        }

        int bps = owner.m_iBorderSp1;
        int w = owner.m_iBorderWidth;
        int bm = owner.m_iBorderMask;

        // dx and dy are the inner size after an inset of bps on every side: sw 240, left and right
        // 4 and bps 2 give dx 228, starting at X 6.
        int ww = bps + bps;
        int dx = sw - left - right - ww;
        int dy = (bottom - top) - ww;
        int X = left + bps;
        int Y = top + bps - yOffset;

        g.setColor(owner.m_iBorderColor);

        // draw the borders
        if ((bm & 1) != 0) {
            // Each set mask bit paints one edge of width w inside that rectangle: 1 left, 2 right,
            // 4 top, 8 bottom.
            g.fillRect(X, Y, w, dy);
        }
        if ((bm & 2) != 0) {
            g.fillRect(X + dx - w, Y, w, dy);
        }
        if ((bm & 4) != 0) {
            g.fillRect(X, Y, dx, w);
        }
        if ((bm & 8) != 0) {

            g.fillRect(X, Y + dy - w, dx, w);
        }
    }

    public void paint(Graphics g, int yOffset, int mode, int cw, int sw, int sh, int key) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cwidth = g.getClipWidth();
        int cheight = g.getClipHeight();
        // The clip is intersected with the band and restored after drawing, so later painting is
        // not limited to it.
        g.clipRect(left, top - yOffset, cw - left - right, bottom - top);
        erase(g, yOffset, mode, sw, sh, key);
        g.setClip(cx, cy, cwidth, cheight);
    }

}
