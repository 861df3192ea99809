// Stand-in: Android's android.opengl.GLUtils.texImage2D is native code that does nothing under
// Robolectric. This shadow copies the Bitmap's pixels into a direct buffer as RGBA bytes, as a
// phone uploads them, and hands them to Mesa's glTexImage2D through LWJGL. A phone's Bitmap holds
// RGBA bytes; Robolectric's, on this host, may hold BGRA: toOrFromBitmapOrder swaps them then, on
// the way into GL here and on the way out of glReadPixels (ShadowGLES20).
package standin.opengl;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import org.lwjgl.opengles.GLES20;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Implements(GLUtils.class)
public class ShadowGLUtils {

    @Implementation
    protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
        // Every config is turned into ARGB_8888 and uploaded as GL_RGBA bytes, where Android's
        // GLUtils uploads an RGB_565 or ALPHA_8 bitmap in its own format (GL_RGB, GL_ALPHA).
        Bitmap rgba = bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
        ByteBuffer pixels = ByteBuffer.allocateDirect(rgba.getByteCount()).order(ByteOrder.nativeOrder());
        rgba.copyPixelsToBuffer(pixels);
        toOrFromBitmapOrder(pixels);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glTexImage2D(target, level, GLES20.GL_RGBA, rgba.getWidth(), rgba.getHeight(), border,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
    }

    private static Boolean bitmapHoldsBgra;

    /** Swaps red and blue in the RGBA bytes when this host's Bitmap holds BGRA; rewinds the buffer. */
    static void toOrFromBitmapOrder(ByteBuffer pixels) {
        if (bitmapHoldsBgra == null) {
            ByteBuffer red = ByteBuffer.allocateDirect(4);
            Bitmap.createBitmap(new int[]{0xffff0000}, 1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(red);
            bitmapHoldsBgra = red.get(0) == 0;
        }
        if (bitmapHoldsBgra) {
            for (int i = 0; i + 3 < pixels.limit(); i += 4) {
                byte first = pixels.get(i);
                pixels.put(i, pixels.get(i + 2));
                pixels.put(i + 2, first);
            }
        }
        pixels.rewind();
    }
}
