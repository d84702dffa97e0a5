/*
 * Holds one GLES2 program that draws a textured quad over the whole viewport. The vertex shader
 * places the quad with an MVP matrix and transforms its texture coordinates with a texture matrix,
 * and the fragment shader scales each sample by an alpha value. The texture type chosen at
 * construction picks both the shader variant and the bind target, so one instance serves only 2D
 * textures or only external ones. The program is built lazily on first use and must be used and
 * released on the context that built it.
 */
package com.dranoto.slowmo.gl2;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture over the whole viewport with a position and a texture matrix.
 */
public class FrameRenderer {

    /**
     * EXTERNAL_G and EXTERNAL_A sample an external (OES) texture such as a decoder's output;
     * NORMAL samples a 2D texture such as a FrameBuffer's.
     */
    public enum TextureType {
        /**
         * Both EXTERNAL values take the same external-sampler path here; only NORMAL differs.
         */
        EXTERNAL_G, EXTERNAL_A, NORMAL
    }

    public interface MatrixCallback {
        /**
         * Receives both matrices set to identity and may overwrite either in place, in the
         * column-major order that android.opengl.Matrix uses.
         */
        void computeMatrices(float[] mvp, float[] tex);
    }

    /**
     * aTexCoord is fed two components, so GL fills z with 0 and w with 1, which lets the 4x4
     * texture matrix apply its translation column to s and t.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMvpMatrix;\n"
                    + "uniform mat4 uTexMatrix;\n"
                    + "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTexCoord;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "void main() {\n"
                    + "    gl_Position = uMvpMatrix * aPosition;\n"
                    + "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
                    + "}\n";

    /**
     * Every channel, alpha included, is multiplied by uAlpha, which fades the texture as
     * premultiplied colour; 0.5 turns opaque white into (0.5, 0.5, 0.5, 0.5).
     */
    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "uniform sampler2D sTexture;\n"
                    + "uniform float uAlpha;\n"
                    + "void main() {\n"
                    + "    gl_FragColor = texture2D(sTexture, vTexCoord) * uAlpha;\n"
                    + "}\n";

    /**
     * Same as the 2D shader but uses samplerExternalOES, which needs the extension directive as
     * its first line.
     */
    private static final String FRAGMENT_SHADER_EXTERNAL =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "uniform samplerExternalOES sTexture;\n"
                    + "uniform float uAlpha;\n"
                    + "void main() {\n"
                    + "    gl_FragColor = texture2D(sTexture, vTexCoord) * uAlpha;\n"
                    + "}\n";

    /**
     * A triangle strip over clip space from (-1,-1) to (1,1), with s and t running from 0 to 1, so
     * the texture's origin lands at the bottom-left corner.
     */
    private static final float[] QUAD = {
            // x, y, s, t
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    private final TextureType type;
    private final FloatBuffer quad;
    private final float[] mvpMatrix = new float[16];
    private final float[] texMatrix = new float[16];
    private int program;
    private int positionLoc;
    private int texCoordLoc;
    private int mvpLoc;
    private int texMatrixLoc;
    private int alphaLoc;

    public FrameRenderer(TextureType type) {
        this.type = type;
        // GL reads vertex data straight from memory, so the buffer must be direct and in native
        // byte order; 16 floats take 64 bytes.
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);
    }

    private int textureTarget() {
        return type == TextureType.NORMAL ? GLES20.GL_TEXTURE_2D : GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    /**
     * Builds the shader program on the current GL context, once.
     */
    public void ensureReady() {
        // A nonzero program means it was already built; a failed link resets it to 0, so the next
        // call tries again.
        if (program != 0) {
            return;
        }
        String fragment = type == TextureType.NORMAL ? FRAGMENT_SHADER_2D : FRAGMENT_SHADER_EXTERNAL;
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragment);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // Deleting the shaders after linking only flags them, and they are freed together with the
        // program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            program = 0;
            throw new RuntimeException("program link failed: " + log);
        }
        positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLoc = GLES20.glGetAttribLocation(program, "aTexCoord");
        mvpLoc = GLES20.glGetUniformLocation(program, "uMvpMatrix");
        texMatrixLoc = GLES20.glGetUniformLocation(program, "uTexMatrix");
        alphaLoc = GLES20.glGetUniformLocation(program, "uAlpha");
    }

    private static int loadShader(int kind, String source) {
        int shader = GLES20.glCreateShader(kind);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A failed compile deletes the shader object, then throws with the driver's info log.
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("shader compile failed: " + log);
        }
        return shader;
    }

    /**
     * Draws texture over the current viewport. The callback, when given, may change the identity
     * matrices before they are used.
     */
    public void draw(TextureInfo texture, MatrixCallback callback, float alpha) {
        ensureReady();
        // Both matrices are reset to identity on every draw, so a callback's changes never carry
        // into the next draw.
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.setIdentityM(texMatrix, 0);
        if (callback != null) {
            callback.computeMatrices(mvpMatrix, texMatrix);
        }
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The texture is bound on unit 0, which is where sTexture reads, because uniforms start at
        // 0 and this sampler is never set.
        GLES20.glBindTexture(textureTarget(), texture.textureId);
        GLES20.glUniformMatrix4fv(mvpLoc, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, texMatrix, 0);
        GLES20.glUniform1f(alphaLoc, alpha);

        quad.position(0);
        // Stride 16 bytes is four floats per vertex. Positions read x,y at float 0 of each vertex,
        // and after position(2) the texture coordinates read s,t at float 2.
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(positionLoc);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoordLoc);

        // The four strip vertices make two triangles that cover the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
        // Texture, program and attribute arrays are unbound after drawing, so later GL calls start
        // from a plain state.
        GLES20.glBindTexture(textureTarget(), 0);
        GLES20.glUseProgram(0);
    }

    public static void clearScreen() {
        // Fills the current target with opaque black.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    public void release() {
        // Only the program is freed; a later draw builds a new one through ensureReady.
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }
}
