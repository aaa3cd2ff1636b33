/*
 * Implements the Graphics calls in software. Each primitive adds offsetX and offsetY to its
 * coordinates, walks the pixels it covers and passes each one to blend, which clips it and
 * composites it into the image's int array. The primitive then calls changed. Colours go through
 * tint, which uses the mode last set by setColorMode. Origin, matrix translation, clip, transform
 * and font all persist between calls, so setModelClip only uses the offset that exists when it is
 * called.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws into the pixels of a Bitmap2, in software. Shapes and images are blended by their alpha;
 * text is laid out by the font's Android paint.
 *
 * <p>Coordinates are relative to the origin set by translate and the translation of the loaded
 * matrix, and everything outside the clip rectangle and the image is left alone.
 */
public class BitmapGraphics extends TintedGraphics {
    /**
     * The target image. blend writes its int array in place, and the clip is always kept inside
     * its width and height.
     */
    private final Bitmap2 image;
    /**
     * Stored in the packed form that Graphics uses; drawColor converts it to 0xAARRGGBB and tints
     * it at each draw call.
     */
    private int color = Graphics.packColor(0, 0, 0, 255);
    /** The font set, or null for the default font. */
    private Font font;
    /**
     * originX and originY come from translate, and matrixX and matrixY come from loadMatrix; their
     * sums are added to every drawing coordinate.
     */
    private int originX, originY, matrixX, matrixY;
    /**
     * The clip, in image pixels, already offset and clamped to the image; it starts as the whole
     * image.
     */
    private int clipX, clipY, clipWidth, clipHeight;
    private int transform;
    /**
     * With the defaults of mode 0 and scale 255, tint returns pixels unchanged.
     */
    private int colorMode, colorScale = 255, colorOffset;
    /**
     * Nesting count of beginBatch calls, read by endBatch.
     */
    private int batchDepth;

    public BitmapGraphics(Bitmap2 image) {
        this.image = image;
        this.clipWidth = image.width;
        this.clipHeight = image.height;
    }

    private Font font() {
        return font != null ? font : Theme.defaultFont;
    }

    private int offsetX() {
        return originX + matrixX;
    }

    private int offsetY() {
        return originY + matrixY;
    }

    /**
     * Applies the color mode to a 0xAARRGGBB pixel.
     */
    private int tint(int argb) {
        // Mode 0 at full scale is the identity, so the per-channel work is skipped.
        if (colorMode == 0 && colorScale == 255) {
            return argb;
        }
        // Alpha is copied untouched, and only the three colour bytes are changed and clamped to
        // 0..255. For example, mode 1 with scale 128 and offset 10 turns a channel of 200 into
        // 200*128/255 = 100, plus 10 = 110; mode 2 with scale 255 turns 200 into 55.
        int result = argb & 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int c = argb >> shift & 0xFF;
            switch (colorMode) {
                case 1:
                    c = c * colorScale / 255 + colorOffset;
                    break;
                case 2:
                    c = 255 - c * colorScale / 255;
                    break;
                default:
                    c = c * colorScale / 255;
                    break;
            }
            result |= Math.max(0, Math.min(255, c)) << shift;
        }
        return result;
    }

    /**
     * Blends a 0xAARRGGBB pixel, its alpha scaled by alpha / 255, over the pixel at x, y of the
     * image, if that lies inside the clip.
     */
    private void blend(int x, int y, int argb, int alpha) {
        // Every pixel write passes through here, so this check alone keeps all drawing inside the
        // clip and the image.
        if (x < clipX || y < clipY || x >= clipX + clipWidth || y >= clipY + clipHeight) {
            return;
        }
        // The pixel's own alpha is scaled by the extra alpha; a result of zero means nothing is
        // drawn.
        int a = (argb >>> 24) * alpha / 255;
        if (a == 0) {
            return;
        }
        int[] data = image.getData();
        int i = y * image.width + x;
        int dst = data[i];
        int out;
        // An opaque source replaces the pixel without reading its colour.
        if (a == 255) {
            out = argb | 0xFF000000;
        } else {
            // Source-over with straight alpha: the output alpha is a plus the part of the
            // destination alpha left uncovered, and each channel is the alpha-weighted mix divided
            // by it. A source alpha of 128 over an opaque pixel gives oa = 128 + 127 = 255 and c =
            // (s*128 + d*127)/255.
            int da = dst >>> 24;
            int oa = a + da * (255 - a) / 255;
            out = oa << 24;
            for (int shift = 0; shift < 24; shift += 8) {
                int s = argb >> shift & 0xFF;
                int d = dst >> shift & 0xFF;
                int c = oa == 0 ? 0 : (s * a + d * da * (255 - a) / 255) / oa;
                out |= Math.min(255, c) << shift;
            }
        }
        image.setPixel(i, out);
    }

    private void changed() {
        // Drawing methods call this after writing, so the image's textureDirty flag shows that its
        // pixels changed.
        image.textureDirty = true;
    }

    /**
     * The current color as 0xAARRGGBB, through the color mode.
     */
    private int drawColor() {
        return tint(Graphics.toArgb(color));
    }

    @Override
    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public void setColorMode(int mode, int scale, int offset) {
        this.colorMode = mode;
        this.colorScale = scale;
        this.colorOffset = offset;
    }

    @Override
    public void setFont(Font font) {
        this.font = font;
    }

    @Override
    public int getFontHeight() {
        return font().getHeight();
    }

    @Override
    public void translate(int x, int y) {
        // Replaces the origin rather than adding to it.
        originX = x;
        originY = y;
    }

    @Override
    public void setTransform(int transform) {
        this.transform = transform;
    }

    @Override
    public void setModelClip(int x, int y, int width, int height) {
        // The clip is fixed in image pixels using the offset at the time of the call; a later
        // translate or loadMatrix does not move it. With an x offset of 10, x = -20 and width 50
        // give left 0 and right 40, so width 40. An empty or inverted rectangle yields a width or
        // height of 0, which blocks all drawing.
        int left = Math.max(0, x + offsetX());
        int top = Math.max(0, y + offsetY());
        int right = Math.min(image.width, x + offsetX() + width);
        int bottom = Math.min(image.height, y + offsetY() + height);
        clipX = left;
        clipY = top;
        clipWidth = Math.max(0, right - left);
        clipHeight = Math.max(0, bottom - top);
    }

    @Override
    public void loadMatrix(Matrix4 matrix) {
        // Only the translation of the matrix applies to flat pixels.
        matrixX = (int) matrix.elements[12];
        // Both casts truncate any fractional translation toward zero.
        matrixY = (int) matrix.elements[13];
    }

    @Override
    public float getAspectRatio() {
        return 1f;
    }

    @Override
    public void fillRect(int x, int y, int width, int height) {
        int argb = drawColor();
        x += offsetX();
        y += offsetY();
        // The loops start and stop at the clip edges, so pixels outside it are never visited; a
        // width or height of zero or less draws nothing.
        for (int j = Math.max(y, clipY); j < Math.min(y + height, clipY + clipHeight); j++) {
            for (int i = Math.max(x, clipX); i < Math.min(x + width, clipX + clipWidth); i++) {
                blend(i, j, argb, 255);
            }
        }
        changed();
    }

    @Override
    public void fillRectRaw(int x, int y, int width, int height) {
        this.fillRect(x, y, width, height);
    }

    @Override
    public void drawRect(int x, int y, int width, int height) {
        // Edges run from x to x + width inclusive, so the outline covers width + 1 by height + 1
        // pixels. The vertical sides stop one pixel short at each end so the corner pixels are not
        // blended twice.
        this.drawLine(x, y, x + width, y);
        this.drawLine(x, y + height, x + width, y + height);
        this.drawLine(x, y + 1, x, y + height - 1);
        this.drawLine(x + width, y + 1, x + width, y + height - 1);
    }

    @Override
    public void drawLine(int x0, int y0, int x1, int y1) {
        int argb = drawColor();
        x0 += offsetX();
        x1 += offsetX();
        y0 += offsetY();
        y1 += offsetY();
        // Bresenham: each step moves along the longer axis, and along the shorter one whenever
        // the accumulated error passes half a pixel.
        int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
        // err starts as dx - |dy|. For (0,0) to (3,1), dx is 3, dy is -1 and err is 2, and the
        // loop plots (0,0), (1,0), (2,1) and (3,1).
        int err = dx + dy;
        while (true) {
            blend(x0, y0, argb, 255);
            // Both endpoints are plotted, because the loop ends only after the end point is drawn.
            if (x0 == x1 && y0 == y1) {
                break;
            }
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x0 += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y0 += sy;
            }
        }
        changed();
    }

    @Override
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        int argb = drawColor();
        // Every pixel whose centre lies inside the ellipse inscribed in the box, and whose angle
        // falls in the arc, is blended, so the sector is filled out to the rim.
        float rx = width / 2f, ry = height / 2f;
        float cx = x + offsetX() + rx, cy = y + offsetY() + ry;
        for (int j = y + offsetY(); j < y + offsetY() + height; j++) {
            for (int i = x + offsetX(); i < x + offsetX() + width; i++) {
                // px and py are the centre's offset measured in radii, which turns the ellipse
                // test into a unit-circle test.
                float px = (i + 0.5f - cx) / rx, py = (j + 0.5f - cy) / ry;
                if (px * px + py * py > 1) {
                    continue;
                }
                // Screen y grows downward, so it is negated to turn counterclockwise.
                double angle = Math.toDegrees(Math.atan2(-py, px));
                if (inArc(angle, startAngle, arcAngle)) {
                    blend(i, j, argb, 255);
                }
            }
        }
        changed();
    }

    private static boolean inArc(double angle, int start, int arc) {
        // A full turn or more covers the whole ellipse.
        if (Math.abs(arc) >= 360) {
            return true;
        }
        // A negative arc runs clockwise from start, so it becomes the positive range beginning at
        // start + arc. The angle, which atan2 gives in -180..180, is wrapped into 0..360 from that
        // start: with start 350 and arc 20, an angle of 5 gives d = 15, which is inside.
        double from = arc >= 0 ? start : start + arc;
        double d = ((angle - from) % 360 + 360) % 360;
        return d <= Math.abs(arc);
    }

    @Override
    public void drawText(String text, int x, int y) {
        Font font = font();
        int width = font.stringWidth(text);
        int height = font.getHeight();
        // Empty text or a font of zero height draws nothing.
        if (width <= 0 || height <= 0) {
            return;
        }
        // Android renders the text into a scratch bitmap the size of its box, which is then copied
        // pixel by pixel through blend so the clip and colour mode apply.
        Bitmap glyphs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The paint is a copy, so setting its colour does not touch the font's own paint.
        Paint paint = new Paint(font.getPaint());
        // The untinted colour is used here because tint is applied to each rendered pixel below.
        paint.setColor(Graphics.toArgb(color));
        // Drawing at y = ascent places the baseline that far below the top of the bitmap.
        new Canvas(glyphs).drawText(text, 0, font.getAscent(), paint);
        int[] data = new int[width * height];
        glyphs.getPixels(data, 0, width, 0, 0, width, height);
        // The scratch bitmap is released as soon as its pixels have been read.
        glyphs.recycle();
        // y is the baseline, so the box starts the ascent above it.
        int left = x + offsetX(), top = y + offsetY() - font.getAscent();
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                // Pixels the text left transparent have alpha 0, so blend skips them.
                blend(left + i, top + j, tint(data[j * width + i]), 255);
            }
        }
        changed();
    }

    @Override
    public void drawImage(Bitmap2 image, int dstX, int dstY) {
        this.drawImageRegion(image, dstX, dstY, 0, 0, image.width, image.height);
    }

    @Override
    public void drawImageRegion(Bitmap2 image, int dstX, int dstY, int srcX, int srcY, int srcWidth, int srcHeight) {
        // Transforms 4 and up swap the axes, so the target takes the source height as its width
        // and vice versa, keeping one source pixel per target pixel.
        int w = transform >= 4 ? srcHeight : srcWidth;
        int h = transform >= 4 ? srcWidth : srcHeight;
        this.drawImageScaled(image, dstX, dstY, w, h, srcX, srcY, srcWidth, srcHeight);
    }

    /**
     * Draws the source region stretched over the target, turned and mirrored by the transform.
     * Each target pixel takes the nearest source pixel.
     */
    @Override
    public void drawImageScaled(Bitmap2 image, int dstX, int dstY, int dstWidth, int dstHeight, int srcX, int srcY, int srcWidth, int srcHeight) {
        // Any empty size draws nothing, which also rules out division by zero below.
        if (dstWidth <= 0 || dstHeight <= 0 || srcWidth <= 0 || srcHeight <= 0) {
            return;
        }
        // The parameter image hides the field of the same name, so src, the bounds checks and
        // getAlpha all refer to the source image.
        int[] src = image.getData();
        boolean turned = transform >= 4;
        int left = dstX + offsetX(), top = dstY + offsetY();
        for (int j = 0; j < dstHeight; j++) {
            for (int i = 0; i < dstWidth; i++) {
                // u runs along the source width, v along its height.
                int u = (turned ? j : i) * srcWidth / (turned ? dstHeight : dstWidth);
                int v = (turned ? i : j) * srcHeight / (turned ? dstWidth : dstHeight);
                // Each transform mirrors u, v, both or neither after the axis swap; any other
                // value draws unmirrored.
                switch (transform) {
                    case 1:
                        u = srcWidth - 1 - u;
                        break;
                    case 2:
                        v = srcHeight - 1 - v;
                        break;
                    case 3:
                    case 4:
                        u = srcWidth - 1 - u;
                        v = srcHeight - 1 - v;
                        break;
                    case 5:
                        break;
                    case 6:
                        v = srcHeight - 1 - v;
                        break;
                    case 7:
                        u = srcWidth - 1 - u;
                        break;
                    default:
                        break;
                }
                int sx = srcX + u, sy = srcY + v;
                // Source pixels outside the image are skipped, so a region that hangs over the
                // edge draws only the part the image covers.
                if (sx < 0 || sy < 0 || sx >= image.width || sy >= image.height) {
                    continue;
                }
                int p = src[sy * image.width + sx];
                // Pixels the source image reports as keyed are left undrawn.
                if (image.isKeyed(p)) {
                    continue;
                }
                // In blend, the image's alpha scales each pixel's own alpha.
                blend(left + i, top + j, tint(p), image.getAlpha());
            }
        }
        changed();
    }

    @Override
    public void drawImageTransformed(Bitmap2 image, int[] transform, int x, int y, int w, int h) {
        // The matrix maps source to target; its inverse finds the source pixel of each target
        // pixel inside the box of the mapped corners.
        double a = transform[0] / 4096.0, b = transform[1] / 4096.0, c = transform[2] / 4096.0;
        // Like a, b and c, these values are fixed point with 4096 standing for 1.0. The forward
        // mapping is x = a*u + b*v + c and y = d*u + e*v + f.
        double d = transform[3] / 4096.0, e = transform[4] / 4096.0, f = transform[5] / 4096.0;
        double det = a * e - b * d;
        // A zero determinant has no inverse, so nothing is drawn.
        if (det == 0) {
            return;
        }
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int corner = 0; corner < 4; corner++) {
            // The four values of corner select (0,0), (w,0), (0,h) and (w,h) of the source box;
            // their images bound the target pixels to test.
            double u = (corner & 1) * w, v = (corner >> 1) * h;
            double tx = a * u + b * v + c, ty = d * u + e * v + f;
            minX = Math.min(minX, tx);
            maxX = Math.max(maxX, tx);
            minY = Math.min(minY, ty);
            maxY = Math.max(maxY, ty);
        }
        int[] src = image.getData();
        for (int j = (int) Math.floor(minY); j < Math.ceil(maxY); j++) {
            for (int i = (int) Math.floor(minX); i < Math.ceil(maxX); i++) {
                // Pixel centres are mapped back through the inverse. With a = e = 2 and the other
                // terms 0, det is 4, and target column 3 gives u = floor(3.5*2/4) = 1.
                double px = i + 0.5 - c, py = j + 0.5 - f;
                int u = (int) Math.floor((e * px - b * py) / det);
                int v = (int) Math.floor((a * py - d * px) / det);
                // Here x, y, w and h select the source region, and the parameter transform hides
                // the field of the same name.
                if (u < 0 || v < 0 || u >= w || v >= h) {
                    continue;
                }
                int sx = x + u, sy = y + v;
                if (sx < 0 || sy < 0 || sx >= image.width || sy >= image.height) {
                    continue;
                }
                int p = src[sy * image.width + sx];
                if (!image.isKeyed(p)) {
                    // The box is in unshifted coordinates; the offset is added only when the pixel
                    // is written.
                    blend(i + offsetX(), j + offsetY(), tint(p), image.getAlpha());
                }
            }
        }
        changed();
    }

    @Override
    public void drawLinesOffset(int[] xPoints, int[] yPoints, int xOffset, int nPoints) {
        // Indexing starts at xOffset in both arrays, and consecutive points are joined as an open
        // polyline, so fewer than two points draw nothing.
        for (int i = 1; i < nPoints; i++) {
            this.drawLine(xPoints[xOffset + i - 1], yPoints[xOffset + i - 1],
                    xPoints[xOffset + i], yPoints[xOffset + i]);
        }
    }

    @Override
    public void drawTriangleFanOffset(int[] xPoints, int[] yPoints, int xOffset, int nPoints) {
        // The colour is computed once. Point xOffset is the hub that every triangle shares, so
        // fewer than three points give no triangles.
        int argb = drawColor();
        for (int t = 1; t + 1 < nPoints; t++) {
            fillTriangle(xPoints[xOffset], yPoints[xOffset],
                    xPoints[xOffset + t], yPoints[xOffset + t],
                    xPoints[xOffset + t + 1], yPoints[xOffset + t + 1], argb);
        }
        changed();
    }

    /**
     * Fills the pixels whose centres lie inside the triangle, either winding.
     */
    private void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2, int argb) {
        // Vertices arrive unshifted; the offset is added only when each pixel is blended.
        int ox = offsetX(), oy = offsetY();
        int minX = Math.min(x0, Math.min(x1, x2)), maxX = Math.max(x0, Math.max(x1, x2));
        int minY = Math.min(y0, Math.min(y1, y2)), maxY = Math.max(y0, Math.max(y1, y2));
        // Twice the signed area, computed in long so the products cannot overflow an int. Its sign
        // gives the winding, and zero means the triangle is degenerate and is skipped.
        long area = (long) (x1 - x0) * (y2 - y0) - (long) (x2 - x0) * (y1 - y0);
        if (area == 0) {
            return;
        }
        // The bounding box excludes its far edge, because pixel i spans i..i+1 and its centre i +
        // 0.5 must lie inside.
        for (int j = minY; j < maxY; j++) {
            for (int i = minX; i < maxX; i++) {
                double px = i + 0.5, py = j + 0.5;
                double w0 = (x1 - px) * (y2 - py) - (x2 - px) * (y1 - py);
                double w1 = (x2 - px) * (y0 - py) - (x0 - px) * (y2 - py);
                double w2 = (x0 - px) * (y1 - py) - (x1 - px) * (y0 - py);
                // A centre is inside when all three edge functions share the area's sign, with
                // zero counting as inside. For (0,0), (4,0), (0,4) the area is 16, and pixel (1,1)
                // gives 4, 6 and 6, so it is filled.
                boolean inside = area > 0 ? w0 >= 0 && w1 >= 0 && w2 >= 0 : w0 <= 0 && w1 <= 0 && w2 <= 0;
                if (inside) {
                    blend(i + ox, j + oy, argb, 255);
                }
            }
        }
    }

    @Override
    public void drawIntArray(int x, int y, int w, int h, int[] data, int offset) {
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                // data holds 0xAARRGGBB rows with stride w, starting at offset. Each pixel is
                // tinted and blended with its own alpha, so pixels with alpha 0 leave the image
                // unchanged.
                blend(x + offsetX() + i, y + offsetY() + j, tint(data[offset + j * w + i]), 255);
            }
        }
        changed();
    }

    @Override
    public void drawIntArrayAsImage(int x, int y, int w, int h, int[] data, int offset) {
        this.drawIntArray(x, y, w, h, data, offset);
    }

    @Override
    public void drawPixel(int x, int y, int color) {
        // color here is a 0xAARRGGBB pixel, not the packed form used by setColor, and it goes
        // through the same tint and blend.
        this.drawIntArray(x, y, 1, 1, new int[]{color}, 0);
    }

    @Override
    public int getPixel(int x, int y) {
        // Takes absolute image coordinates with no offset or clip, so x and y must lie inside the
        // image.
        return image.getData()[y * image.width + x];
    }

    @Override
    public int[] readPixels(int x, int y, int width, int height, int[] data, int offset) {
        // Without an array, one of width * height is created and filled from index 0; a supplied
        // array must hold offset + width * height values.
        if (data == null) {
            offset = 0;
            data = new int[width * height];
        }
        int[] src = image.getData();
        for (int j = 0; j < height; j++) {
            // Rows are copied straight from the image in absolute coordinates, so the region must
            // lie inside it.
            System.arraycopy(src, (y + j) * image.width + x, data, offset + j * width, width);
        }
        return data;
    }

    @Override
    public int[] readPixelsFlipped(int x, int y, int width, int height, int[] data, int offset) {
        // The rows are already top down here.
        return this.readPixels(x, y, width, height, data, offset);
    }

    @Override
    public void beginBatch() {
        batchDepth++;
    }

    @Override
    public void endBatch(boolean flush) {
        // The image is marked changed when flushing or when the outermost batch ends, and the
        // depth never drops below zero.
        if (flush || batchDepth <= 1) {
            changed();
        }
        batchDepth = Math.max(batchDepth - 1, 0);
    }

    /**
     * Refuses with code 1 once the graphics or its image is disposed.
     */
    @Override
    public void refresh() {
        if (disposed || image.isDisposed()) {
            throw new PlayerException(1);
        }
    }
}
