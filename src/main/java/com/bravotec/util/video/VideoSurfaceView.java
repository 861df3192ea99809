/*
 * Plays a MediaPlayer's video in a GLSurfaceView and lets subclasses copy each drawn frame into a
 * Bitmap. When the GL surface is created, VideoRenderer builds its shader program and an external
 * texture, wraps the texture in a SurfaceTexture and gives the player a Surface on it.
 * onFrameAvailable only sets a flag under the renderer's lock. onDrawFrame, on the GL thread,
 * latches the newest frame, draws it as a full-view quad, waits with glFinish and then calls
 * inOnDrawFrame, where createBitmapFromGLSurface can copy pixels.
 */
package com.bravotec.util.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import com.bravotec.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL view that shows the frames of a MediaPlayer. The player decodes into a SurfaceTexture bound
 * to an external OES texture, which is drawn over the whole view on each frame. After each frame
 * is drawn, inOnDrawFrame is called on the GL thread, where subclasses can read the frame back
 * with createBitmapFromGLSurface.
 */
public class VideoSurfaceView extends GLSurfaceView {
    public static final String TAG = VideoSurfaceView.class.toString();

    protected MediaPlayer mediaPlayer;
    protected VideoRenderer renderer;

    public VideoSurfaceView(Context context, MediaPlayer mediaPlayer) {
        super(context);
        this.mediaPlayer = mediaPlayer;
        // GLSurfaceView accepts the client version only before setRenderer, and ES 2.0 is needed
        // for the GLES20 shaders.
        setEGLContextClientVersion(2);
        renderer = new VideoRenderer();
        setRenderer(renderer);
    }

    /**
     * Called on the GL thread after each video frame has been drawn. Does nothing by default.
     */
    public void inOnDrawFrame(GL10 gl) {
    }

    /**
     * Reads the w x h block at (x, y) of the current GL surface, measured from its bottom-left
     * corner, into a new ARGB_8888 bitmap with the rows put top side up. Returns null when the GL
     * read fails. Must be called on the GL thread.
     */
    protected Bitmap createBitmapFromGLSurface(int x, int y, int w, int h, GL10 gl) {
        int[] rgba = new int[w * h];
        IntBuffer buffer = IntBuffer.wrap(rgba);
        buffer.position(0);
        try {
            // Reads from the framebuffer just drawn; onDrawFrame calls glFinish before
            // inOnDrawFrame, so the frame is complete here.
            gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
        } catch (GLException e) {
            Log.w(TAG, "createBitmapFromGLSurface: " + e.getMessage());
            return null;
        }
        // GL rows run bottom to top, and each int holds the bytes R, G, B, A, which read as a
        // little-endian int is ABGR; swap red and blue to get ARGB.
        int[] argb = new int[w * h];
        for (int row = 0; row < h; row++) {
            int src = row * w;
            // Row 0 of the GL data is the bottom row, so with h = 4 it goes to bitmap row 3.
            int dst = (h - row - 1) * w;
            for (int col = 0; col < w; col++) {
                int p = rgba[src + col];
                // Example: 0xff332211 (A ff, B 33, G 22, R 11) keeps ff and 22, moves 11 up and 33
                // down, giving 0xff112233; the mask on p >> 16 drops the sign bits.
                argb[dst + col] = (p & 0xff00ff00) | ((p << 16) & 0x00ff0000) | ((p >> 16) & 0xff);
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * GLSurfaceView calls the Renderer methods on its GL thread, while onFrameAvailable can arrive
     * on another thread, so updateSurface is only touched while holding the renderer's monitor.
     */
    protected class VideoRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

        /**
         * uSTMatrix is the SurfaceTexture transform, which maps the quad's 0..1 texture
         * coordinates onto the valid, correctly oriented part of the video buffer.
         */
        private static final String VERTEX_SHADER =
                "uniform mat4 uSTMatrix;\n"
                        + "attribute vec4 aPosition;\n"
                        + "attribute vec4 aTextureCoord;\n"
                        + "varying vec2 vTextureCoord;\n"
                        + "void main() {\n"
                        + "  gl_Position = aPosition;\n"
                        + "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n"
                        + "}\n";

        /**
         * An external OES texture can only be sampled through samplerExternalOES, which needs the
         * extension directive before any other statement.
         */
        private static final String FRAGMENT_SHADER =
                "#extension GL_OES_EGL_image_external : require\n"
                        + "precision mediump float;\n"
                        + "varying vec2 vTextureCoord;\n"
                        + "uniform samplerExternalOES sTexture;\n"
                        + "void main() {\n"
                        + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                        + "}\n";

        // x, y, z, u, v for a triangle strip covering the viewport
        private final float[] quad = {
                -1f, -1f, 0f, 0f, 0f,
                1f, -1f, 0f, 1f, 0f,
                -1f, 1f, 0f, 0f, 1f,
                1f, 1f, 0f, 1f, 1f,
        };
        private static final int FLOAT_SIZE = 4;
        /**
         * Each vertex takes 5 floats, 20 bytes: position at float offset 0, texture coordinates at
         * offset 3.
         */
        private static final int STRIDE = 5 * FLOAT_SIZE;

        private final FloatBuffer vertices;
        private final float[] stMatrix = new float[16];

        private int program;
        private int textureId;
        private int stMatrixHandle;
        private int positionHandle;
        private int textureCoordHandle;

        private SurfaceTexture surfaceTexture;
        private boolean updateSurface = false;

        VideoRenderer() {
            // A direct buffer in native order is required because GL reads the vertices outside
            // the Java heap.
            vertices = ByteBuffer.allocateDirect(quad.length * FLOAT_SIZE)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            vertices.put(quad).position(0);
            android.opengl.Matrix.setIdentityM(stMatrix, 0);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // GLSurfaceView calls this again when it recreates the EGL context, which invalidates
            // earlier GL names, so each call builds a new program, texture and SurfaceTexture and
            // re-targets the player.
            program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
            textureCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
            stMatrixHandle = GLES20.glGetUniformLocation(program, "uSTMatrix");

            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            textureId = textures[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            // External textures have no mipmaps, so only NEAREST or LINEAR filtering and
            // CLAMP_TO_EDGE wrapping are allowed.
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setOnFrameAvailableListener(this);

            Surface surface = new Surface(surfaceTexture);
            mediaPlayer.setSurface(surface);
            surface.release();

            synchronized (this) {
                // The new SurfaceTexture has no frame yet, so a flag raised for an earlier one is
                // cleared.
                updateSurface = false;
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // The quad spans the whole viewport, so the video is stretched to the view's shape.
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            synchronized (this) {
                // updateTexImage must run on the GL thread. Holding the lock makes a frame
                // arriving meanwhile set the flag only after it is cleared, so that frame is drawn
                // next time; with no new frame the last texture and matrix are drawn again.
                if (updateSurface) {
                    surfaceTexture.updateTexImage();
                    surfaceTexture.getTransformMatrix(stMatrix);
                    updateSurface = false;
                }
            }

            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            GLES20.glUseProgram(program);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

            // glVertexAttribPointer starts at the buffer's position, so position selects which
            // floats each attribute reads.
            vertices.position(0);
            GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, STRIDE, vertices);
            GLES20.glEnableVertexAttribArray(positionHandle);
            vertices.position(3);
            GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, STRIDE, vertices);
            GLES20.glEnableVertexAttribArray(textureCoordHandle);

            GLES20.glUniformMatrix4fv(stMatrixHandle, 1, false, stMatrix, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            // Blocks until drawing is done, so pixels read in inOnDrawFrame belong to this frame.
            GLES20.glFinish();

            // With GLSurfaceView's default continuous render mode, this also runs when no new
            // video frame arrived.
            inOnDrawFrame(gl);
        }

        @Override
        public synchronized void onFrameAvailable(SurfaceTexture surface) {
            updateSurface = true;
        }

        private int loadShader(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            // The shader is deleted before throwing, and its compile log goes into the message.
            if (compiled[0] == 0) {
                String info = GLES20.glGetShaderInfoLog(shader);
                GLES20.glDeleteShader(shader);
                throw new RuntimeException("Could not compile shader " + type + ": " + info);
            }
            return shader;
        }

        private int createProgram(String vertexSource, String fragmentSource) {
            int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
            int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
            int prog = GLES20.glCreateProgram();
            GLES20.glAttachShader(prog, vertexShader);
            GLES20.glAttachShader(prog, fragmentShader);
            GLES20.glLinkProgram(prog);
            int[] linked = new int[1];
            GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, linked, 0);
            if (linked[0] != GLES20.GL_TRUE) {
                String info = GLES20.glGetProgramInfoLog(prog);
                GLES20.glDeleteProgram(prog);
                throw new RuntimeException("Could not link program: " + info);
            }
            return prog;
        }
    }
}
