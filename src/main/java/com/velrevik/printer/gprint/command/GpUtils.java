package com.velrevik.printer.gprint.command;

import android.graphics.Bitmap;
import android.graphics.Color;

public class GpUtils {

  /**
   * Returns a new ARGB_8888 copy of the bitmap with each pixel set to its luminance.
   */
  public static Bitmap toGrayscale(Bitmap bitmap) {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    for (int i = 0; i < pixels.length; i++) {
      int gray = luminance(pixels[i]);
      pixels[i] = Color.argb(Color.alpha(pixels[i]), gray, gray, gray);
    }
    Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    result.setPixels(pixels, 0, width, 0, 0, width, height);
    return result;
  }

  /**
   * One byte per dot, row by row: 1 for black, 0 for white (luminance below 128 is black,
   * transparency counts as white). Each row is padded with white up to a multiple of 8 dots, so
   * the result holds ((width + 7) / 8 * 8) * height bytes.
   */
  public static byte[] bitmapToBWPix(Bitmap bitmap) {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int rowWidth = (width + 7) / 8 * 8;
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    byte[] pix = new byte[rowWidth * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int color = pixels[y * width + x];
        // Composite over white, so transparent dots stay white.
        int gray = 255 - Color.alpha(color) * (255 - luminance(color)) / 255;
        pix[y * rowWidth + x] = (byte) (gray < 128 ? 1 : 0);
      }
    }
    return pix;
  }

  /**
   * Packs the dots of bitmapToBWPix into TSPL BITMAP data: 8 dots a byte, the first dot in the
   * highest bit. In TSPL a 0 bit prints black, so black dots become 0 bits.
   */
  public static byte[] pixToTscCmd(byte[] pix) {
    byte[] data = new byte[pix.length / 8];
    for (int i = 0; i < data.length; i++) {
      int b = 0;
      for (int bit = 0; bit < 8; bit++) {
        b = (b << 1) | (pix[i * 8 + bit] == 0 ? 1 : 0);
      }
      data[i] = (byte) b;
    }
    return data;
  }

  private static int luminance(int color) {
    return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
  }
}
