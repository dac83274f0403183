package com.renlano.LANmote;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.b.g_2;
import com.google.b.l;
import com.google.b.v;

import java.util.EnumMap;

public class QrCodeBitmap {

	/**
	 * Renders contents as a square code. Set modules become opaque black and the rest become the
	 * background colour. Returns null for null contents or a format the writer rejects with
	 * IllegalArgumentException; v propagates to the caller.
	 */
	public static Bitmap createQrBitmap (String contents, com.google.b.a_2 format, int size, boolean _swapColors) throws v
	{
        
        // background: transparent white when swapped, opaque white otherwise
        int color = (_swapColors ? 0x00FFFFFF : Color.WHITE);
        if (contents == null)
            return null;

        String encoding = getEncodingHint(contents);
        
        EnumMap<g_2,Object> hints = null;
        if (encoding != null) {
            hints = new EnumMap<g_2,Object>(g_2.class);
            hints.put(g_2.CHARACTER_SET, encoding);
        }

        com.google.b.c.b_2 result = null;
        l writer = new l();
        try {
            result = writer.a(contents, format, size, size, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }

        // The bitmap size is taken from the result matrix, not from size.
        int width = result.f();
        int height = result.g();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // Pixels are row-major, so (x, y) sits at y*width + x, which matches the stride of
                // width passed to setPixels.
                pixels[offset + x] = result.a(x, y) ? Color.BLACK : color;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static String getEncodingHint(CharSequence text) {
        // Text outside Latin-1 needs an explicit UTF-8 hint.
        for (int i = 0, length = text.length(); i < length; i++) {
          if (text.charAt(i) > 255) {
            return "UTF-8";
          }
        }
        return null;
    }
	
}
