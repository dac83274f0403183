package com.renlano.LANmote;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;

public class QrCodeBitmap {

	/**
	 * Renders contents as a square code. Set modules become opaque black and the rest become the
	 * background colour. Returns null for null contents or a format the writer rejects with
	 * IllegalArgumentException; WriterException propagates to the caller.
	 */
	public static Bitmap createQrBitmap (String contents, BarcodeFormat format, int size, boolean _swapColors) throws WriterException
	{
        
        // background: transparent white when swapped, opaque white otherwise
        int color = (_swapColors ? 0x00FFFFFF : Color.WHITE);
        if (contents == null)
            return null;

        String encoding = getEncodingHint(contents);
        
        EnumMap<EncodeHintType,Object> hints = null;
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        BitMatrix result = null;
        MultiFormatWriter writer = new MultiFormatWriter();
        try {
            result = writer.encode(contents, format, size, size, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }

        // The bitmap size is taken from the result matrix, not from size.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // Pixels are row-major, so (x, y) sits at y*width + x, which matches the stride of
                // width passed to setPixels.
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : color;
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
