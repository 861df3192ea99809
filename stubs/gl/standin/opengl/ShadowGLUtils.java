// Stand-in: Android's android.opengl.GLUtils.texImage2D is native code that does nothing under
// Robolectric. This shadow copies the Bitmap's pixels (RGBA bytes, as a phone uploads them) into
// a direct buffer and hands them to Mesa's glTexImage2D through LWJGL.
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
        Bitmap rgba = bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
        ByteBuffer pixels = ByteBuffer.allocateDirect(rgba.getByteCount()).order(ByteOrder.nativeOrder());
        rgba.copyPixelsToBuffer(pixels);
        pixels.rewind();
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glTexImage2D(target, level, GLES20.GL_RGBA, rgba.getWidth(), rgba.getHeight(), border,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
    }
}
