package com.ralrevan.testing;

import android.graphics.Bitmap;

/**
 * Test frames drawn pixel by pixel (no Canvas, so they are the same in every graphics mode): a
 * uniform slate background, and on it face A (light skin oval, eyes, mouth), face B (a darker,
 * narrower oval with eyes and mouth elsewhere), or nothing (no face). FAKE is face A as a grey
 * print: the same shapes without colour.
 */
public enum FaceImages {
    FACE_A, FACE_B, NO_FACE, FAKE;

    private static final int BACKGROUND = 0xFF5A6E82;

    public Bitmap draw(int width, int height) {
        return Bitmap.createBitmap(argb(width, height), width, height, Bitmap.Config.ARGB_8888);
    }

    /** The frame as ARGB pixels, row by row. */
    public int[] argb(int width, int height) {
        int[] px = new int[width * height];
        java.util.Arrays.fill(px, BACKGROUND);
        if (this == FACE_B) {
            face(px, width, height, 0.24f, 0.30f, 0xFF8C5A3C, 0.13f, -0.12f, 0.05f, 0.18f, 0.24f);
        } else if (this != NO_FACE) {
            face(px, width, height, 0.28f, 0.36f, 0xFFE0B094, 0.10f, -0.08f, 0.035f, 0.15f, 0.16f);
        }
        if (this == FAKE) {
            for (int i = 0; i < px.length; i++) {
                int p = px[i];
                int y = (((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000;
                px[i] = 0xFF000000 | y << 16 | y << 8 | y;
            }
        }
        return px;
    }

    /** Oval of radii (rx, ry) x size, two eyes at (+-eyeX, eyeY), a mouth at mouthY; all relative. */
    private static void face(int[] px, int w, int h, float rx, float ry, int skin,
                             float eyeX, float eyeY, float eyeR, float mouthY, float mouthW) {
        float cx = w / 2f, cy = h / 2f;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float dx = (x - cx) / (rx * w), dy = (y - cy) / (ry * h);
                if (dx * dx + dy * dy > 1) {
                    continue;
                }
                float ex = Math.abs(x - cx) - eyeX * w, ey = y - cy - eyeY * h;
                boolean eye = ex * ex + ey * ey <= eyeR * w * eyeR * w;
                boolean mouth = Math.abs(x - cx) <= mouthW * w / 2 && Math.abs(y - cy - mouthY * h) <= 0.012f * h;
                px[y * w + x] = eye || mouth ? 0xFF202020 : skin;
            }
        }
    }
}
