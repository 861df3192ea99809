// Stand-in: Android's android.opengl.GLES20 is native code that does nothing under Robolectric.
// This shadow hands each OpenGL ES 2 call the project makes on to Mesa (llvmpipe, on the CPU)
// through LWJGL's org.lwjgl.opengles.GLES20, one call each; Android's (array, offset) arguments
// become the arrays LWJGL takes.
package standin.opengl;

import org.lwjgl.opengles.GLES20;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

@Implements(android.opengl.GLES20.class)
public class ShadowGLES20 {

    private static float[] part(float[] values, int offset, int length) {
        // Arrays.copyOfRange pads with zeros when offset plus length runs past the array, so a
        // short array reaches GL padded; Android's GLES20 throws IllegalArgumentException for a
        // negative offset or too few remaining values.
        return Arrays.copyOfRange(values, offset, offset + length);
    }

    private static int[] part(int[] values, int offset, int length) {
        return Arrays.copyOfRange(values, offset, offset + length);
    }

    @Implementation
    protected static void glGetIntegerv(int name, int[] params, int offset) {
        int[] value = new int[1];
        GLES20.glGetIntegerv(name, value);
        // Only the first value is copied back; Android's GLES20 writes every value the name
        // returns, such as four for GL_VIEWPORT.
        params[offset] = value[0];
    }

    @Implementation
    protected static int glGetError() {
        return GLES20.glGetError();
    }

    @Implementation
    protected static int glCreateShader(int type) {
        return GLES20.glCreateShader(type);
    }

    @Implementation
    protected static void glShaderSource(int shader, String code) {
        GLES20.glShaderSource(shader, code);
    }

    @Implementation
    protected static void glCompileShader(int shader) {
        GLES20.glCompileShader(shader);
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int name, int[] params, int offset) {
        int[] value = new int[1];
        GLES20.glGetShaderiv(shader, name, value);
        params[offset] = value[0];
    }

    @Implementation
    protected static String glGetShaderInfoLog(int shader) {
        return GLES20.glGetShaderInfoLog(shader);
    }

    @Implementation
    protected static void glDeleteShader(int shader) {
        GLES20.glDeleteShader(shader);
    }

    @Implementation
    protected static int glCreateProgram() {
        return GLES20.glCreateProgram();
    }

    @Implementation
    protected static void glAttachShader(int program, int shader) {
        GLES20.glAttachShader(program, shader);
    }

    @Implementation
    protected static void glLinkProgram(int program) {
        GLES20.glLinkProgram(program);
    }

    @Implementation
    protected static void glGetProgramiv(int program, int name, int[] params, int offset) {
        int[] value = new int[1];
        GLES20.glGetProgramiv(program, name, value);
        params[offset] = value[0];
    }

    @Implementation
    protected static String glGetProgramInfoLog(int program) {
        return GLES20.glGetProgramInfoLog(program);
    }

    @Implementation
    protected static void glDeleteProgram(int program) {
        GLES20.glDeleteProgram(program);
    }

    @Implementation
    protected static void glUseProgram(int program) {
        GLES20.glUseProgram(program);
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        return GLES20.glGetUniformLocation(program, name);
    }

    @Implementation
    protected static int glGetAttribLocation(int program, String name) {
        return GLES20.glGetAttribLocation(program, name);
    }

    @Implementation
    protected static void glUniform1i(int location, int x) {
        GLES20.glUniform1i(location, x);
    }

    @Implementation
    protected static void glUniform1f(int location, float x) {
        GLES20.glUniform1f(location, x);
    }

    @Implementation
    protected static void glUniform1iv(int location, int count, int[] v, int offset) {
        GLES20.glUniform1iv(location, part(v, offset, count));
    }

    @Implementation
    protected static void glUniform1fv(int location, int count, float[] v, int offset) {
        GLES20.glUniform1fv(location, part(v, offset, count));
    }

    @Implementation
    protected static void glUniform2fv(int location, int count, float[] v, int offset) {
        GLES20.glUniform2fv(location, part(v, offset, count * 2));
    }

    @Implementation
    protected static void glUniform4fv(int location, int count, float[] v, int offset) {
        GLES20.glUniform4fv(location, part(v, offset, count * 4));
    }

    @Implementation
    protected static void glUniformMatrix3fv(int location, int count, boolean transpose, float[] value, int offset) {
        GLES20.glUniformMatrix3fv(location, transpose, part(value, offset, count * 9));
    }

    @Implementation
    protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
        GLES20.glUniformMatrix4fv(location, transpose, part(value, offset, count * 16));
    }

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        int[] ids = new int[n];
        GLES20.glGenTextures(ids);
        System.arraycopy(ids, 0, textures, offset, n);
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] textures, int offset) {
        GLES20.glDeleteTextures(part(textures, offset, n));
    }

    @Implementation
    protected static void glActiveTexture(int texture) {
        GLES20.glActiveTexture(texture);
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        GLES20.glBindTexture(target, texture);
    }

    @Implementation
    protected static void glTexParameteri(int target, int name, int param) {
        GLES20.glTexParameteri(target, name, param);
    }

    @Implementation
    protected static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border,
                                       int format, int type, Buffer pixels) {
        // Only a ByteBuffer gets past this cast; Android's GLES20 takes any kind of Buffer, and
        // other kinds throw ClassCastException here.
        GLES20.glTexImage2D(target, level, internalformat, width, height, border, format, type, (ByteBuffer) pixels);
    }

    @Implementation
    protected static void glPixelStorei(int name, int param) {
        GLES20.glPixelStorei(name, param);
    }

    @Implementation
    protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) {
        int[] ids = new int[n];
        GLES20.glGenFramebuffers(ids);
        System.arraycopy(ids, 0, framebuffers, offset, n);
    }

    @Implementation
    protected static void glDeleteFramebuffers(int n, int[] framebuffers, int offset) {
        GLES20.glDeleteFramebuffers(part(framebuffers, offset, n));
    }

    @Implementation
    protected static void glBindFramebuffer(int target, int framebuffer) {
        GLES20.glBindFramebuffer(target, framebuffer);
    }

    @Implementation
    protected static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
        GLES20.glFramebufferTexture2D(target, attachment, textarget, texture, level);
    }

    @Implementation
    protected static int glCheckFramebufferStatus(int target) {
        return GLES20.glCheckFramebufferStatus(target);
    }

    @Implementation
    protected static void glViewport(int x, int y, int width, int height) {
        GLES20.glViewport(x, y, width, height);
    }

    @Implementation
    protected static void glEnable(int cap) {
        GLES20.glEnable(cap);
    }

    @Implementation
    protected static void glDisable(int cap) {
        GLES20.glDisable(cap);
    }

    @Implementation
    protected static void glScissor(int x, int y, int width, int height) {
        GLES20.glScissor(x, y, width, height);
    }

    @Implementation
    protected static void glEnableVertexAttribArray(int index) {
        GLES20.glEnableVertexAttribArray(index);
    }

    @Implementation
    protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer pointer) {
        // Only a FloatBuffer gets past this cast, while Android's GLES20 accepts any Buffer, such
        // as a ByteBuffer of packed vertices.
        GLES20.glVertexAttribPointer(index, size, type, normalized, stride, (FloatBuffer) pointer);
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        GLES20.glDrawArrays(mode, first, count);
    }

    @Implementation
    protected static void glFinish() {
        GLES20.glFinish();
    }

    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        // Android hands back the bytes as GL gives them and leaves the buffer's position alone;
        // here red and blue may be swapped across the whole buffer up to its limit, whatever the
        // format and type, and the buffer is rewound.
        GLES20.glReadPixels(x, y, width, height, format, type, (ByteBuffer) pixels);
        // the RGBA bytes go into a Bitmap in the order it holds on this host
        ShadowGLUtils.toOrFromBitmapOrder((ByteBuffer) pixels);
    }
}
