// Stand-in: Android's android.opengl.EGL14 is native code that does nothing under Robolectric.
// This shadow hands each EGL call the project makes on to Mesa's EGL through LWJGL (surfaceless
// platform, rendering on the CPU). EGLDisplay/EGLConfig/EGLContext/EGLSurface carry the native
// handles, as they do on a phone.
package standin.opengl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLObjectHandle;
import android.opengl.EGLSurface;

import org.lwjgl.PointerBuffer;
import org.lwjgl.egl.EGL10;
import org.lwjgl.egl.EGL12;
import org.lwjgl.opengles.GLES;
import org.lwjgl.opengles.GLESCapabilities;
import org.lwjgl.system.MemoryUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

@Implements(EGL14.class)
public class ShadowEGL14 {

    /** LWJGL's GLES function table, loaded once after the first eglMakeCurrent, set on each thread. */
    private static GLESCapabilities capabilities;

    private static <T extends EGLObjectHandle> T handle(Class<T> type, long handle) {
        return ReflectionHelpers.callConstructor(type, ClassParameter.from(long.class, handle));
    }

    private static long handle(EGLObjectHandle object) {
        return object == null ? 0 : object.getNativeHandle();
    }

    private static int[] list(int[] attributes, int offset) {
        // Android's EGL14 throws IllegalArgumentException for an attribute list without EGL_NONE
        // or an offset out of range; this helper only copies from the offset to the end and checks
        // neither.
        return attributes == null ? null : Arrays.copyOfRange(attributes, offset, attributes.length);
    }

    @Implementation
    protected static void _nativeClassInit() {
        EGL14.EGL_NO_CONTEXT = handle(EGLContext.class, EGL10.EGL_NO_CONTEXT);
        EGL14.EGL_NO_DISPLAY = handle(EGLDisplay.class, EGL10.EGL_NO_DISPLAY);
        EGL14.EGL_NO_SURFACE = handle(EGLSurface.class, EGL10.EGL_NO_SURFACE);
    }

    @Implementation
    protected static int eglGetError() {
        return EGL10.eglGetError();
    }

    @Implementation
    protected static EGLDisplay eglGetDisplay(int displayId) {
        long display = EGL10.eglGetDisplay(displayId);
        // A failed lookup gives null here, where Android's EGL14 gives EGL14.EGL_NO_DISPLAY.
        return display == 0 ? null : handle(EGLDisplay.class, display);
    }

    @Implementation
    protected static boolean eglInitialize(EGLDisplay display, int[] major, int majorOffset, int[] minor, int minorOffset) {
        int[] ma = new int[1];
        int[] mi = new int[1];
        boolean ok = EGL10.eglInitialize(handle(display), ma, mi);
        // Null arrays are skipped and offsets go unchecked, where Android's EGL14 throws
        // IllegalArgumentException for a null array or a bad offset.
        if (major != null) major[majorOffset] = ma[0];
        if (minor != null) minor[minorOffset] = mi[0];
        return ok;
    }

    @Implementation
    protected static boolean eglBindAPI(int api) {
        return EGL12.eglBindAPI(api);
    }

    private static boolean configs(boolean ok, PointerBuffer found, int[] count, EGLConfig[] configs, int configsOffset,
                                   int[] numConfig, int numConfigOffset) {
        // A null configs array is accepted and only the count is filled, and configSize is never
        // checked against the array's room; Android's EGL14 throws IllegalArgumentException for a
        // null configs array or one too short.
        if (ok && configs != null) {
            for (int i = 0; i < count[0]; i++) {
                configs[configsOffset + i] = handle(EGLConfig.class, found.get(i));
            }
        }
        numConfig[numConfigOffset] = count[0];
        if (found != null) MemoryUtil.memFree(found);
        return ok;
    }

    @Implementation
    protected static boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configsOffset, int configSize,
                                           int[] numConfig, int numConfigOffset) {
        PointerBuffer found = configs == null ? null : MemoryUtil.memAllocPointer(configSize);
        int[] count = new int[1];
        boolean ok = EGL10.eglGetConfigs(handle(display), found, count);
        return configs(ok, found, count, configs, configsOffset, numConfig, numConfigOffset);
    }

    @Implementation
    protected static boolean eglChooseConfig(EGLDisplay display, int[] attributes, int attributesOffset, EGLConfig[] configs,
                                             int configsOffset, int configSize, int[] numConfig, int numConfigOffset) {
        PointerBuffer found = configs == null ? null : MemoryUtil.memAllocPointer(configSize);
        int[] count = new int[1];
        boolean ok = EGL10.eglChooseConfig(handle(display), list(attributes, attributesOffset), found, count);
        return configs(ok, found, count, configs, configsOffset, numConfig, numConfigOffset);
    }

    @Implementation
    protected static boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value, int offset) {
        int[] v = new int[1];
        boolean ok = EGL10.eglGetConfigAttrib(handle(display), handle(config), attribute, v);
        value[offset] = v[0];
        return ok;
    }

    @Implementation
    protected static EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext,
                                                 int[] attributes, int offset) {
        long context = EGL10.eglCreateContext(handle(display), handle(config), handle(shareContext), list(attributes, offset));
        return context == 0 ? EGL14.EGL_NO_CONTEXT : handle(EGLContext.class, context);
    }

    @Implementation
    protected static EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attributes, int offset) {
        long surface = EGL10.eglCreatePbufferSurface(handle(display), handle(config), list(attributes, offset));
        return surface == 0 ? EGL14.EGL_NO_SURFACE : handle(EGLSurface.class, surface);
    }

    @Implementation
    protected static boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        boolean ok = EGL10.eglMakeCurrent(handle(display), handle(draw), handle(read), handle(context));
        if (ok && handle(context) != 0) {
            synchronized (ShadowEGL14.class) {
                if (capabilities == null) {
                    capabilities = GLES.createCapabilities();
                } else {
                    GLES.setCapabilities(capabilities);
                }
            }
        }
        return ok;
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return EGL10.eglDestroySurface(handle(display), handle(surface));
    }

    @Implementation
    protected static boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return EGL10.eglDestroyContext(handle(display), handle(context));
    }

    @Implementation
    protected static boolean eglReleaseThread() {
        return EGL12.eglReleaseThread();
    }
}
