// Stand-in for a native part that the test host (Robolectric) lacks: YuvImage.compressToJpeg. Not the app's code.
package host;

import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric 4.18.1 has no YuvImage shadow and its native runtime does not bind
 * YuvImage's natives, so compressToJpeg() returns false in LEGACY and NATIVE graphics
 * modes. This test-only shadow implements the native NV21 -> JPEG step with ImageIO;
 * the real YuvImage.compressToJpeg() (argument checks, offsets, strides) still runs.
 */
@Implements(YuvImage.class)
public class ShadowYuvImageJpeg {
  @Implementation
  protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height,
      int[] offsets, int[] strides, int quality, OutputStream stream, byte[] tempStorage) {
    if (format != ImageFormat.NV21) return false;
    BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int yy = yuv[offsets[0] + y * strides[0] + x] & 0xff;
        int vu = offsets[1] + (y / 2) * strides[1] + (x & ~1);
        int v = (yuv[vu] & 0xff) - 128;
        int u = (yuv[vu + 1] & 0xff) - 128;
        int r = clamp(yy + 1.402 * v), g = clamp(yy - 0.344 * u - 0.714 * v), b = clamp(yy + 1.772 * u);
        img.setRGB(x, y, (r << 16) | (g << 8) | b);
      }
    }
    ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
    try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
      ImageWriteParam param = writer.getDefaultWriteParam();
      param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      param.setCompressionQuality(quality / 100f);
      writer.setOutput(out);
      writer.write(null, new IIOImage(img, null, null), param);
      return true;
    } catch (IOException e) {
      return false;
    } finally {
      writer.dispose();
    }
  }

  private static int clamp(double c) {
    return Math.max(0, Math.min(255, (int) Math.round(c)));
  }
}
