/*
 * Builds a "little planet" picture from an equirectangular panorama using OpenGL ES 2.0. Source
 * pixels are first gathered into an offscreen 2:1 render target: either one decoded image drawn
 * full-size (through an edge-mirror filter pass when multipass is on) or many tiles requested by
 * URL, each with its own quad placed at its grid position. The planet shader then sends every
 * screen pixel through an inverse stereographic projection and a yaw/pitch rotation, and samples
 * that target as longitude and latitude. Touch and zoom methods change the shared camera fields
 * that renderFrame and renderToBitmap read. init must run with a current GL context and an
 * OpenGLActivity as context before anything is loaded or drawn.
 */
package com.ixlerex.cosnier.smallplanet;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Holds every GL object and all camera state for one view. Its fields are read by the render
 * methods and changed by the touch and load methods, so those calls share one instance's state.
 */
public final class PlanetRenderer {
    private static final float PI = (float) Math.PI;
    // 1 / pi
    private static final float INVERSE_PI = 0.31830987f;

    /**
     * Three floats per vertex position (x, y, z); vertex array lengths and vertex counts are
     * derived from this.
     */
    private static final int POSITION_SIZE = 3;
    /**
     * Two floats per texture coordinate (s, t), stored in each tile mesh's color slots.
     */
    private static final int TEXTURE_COORD_SIZE = 2;

    private float zoomPlaceholderUnused;

    /**
     * View size in pixels, assigned from outside. updateViewport draws nothing while either value
     * is 0, and onDrag divides drag distances by these values.
     */
    public int viewWidth;
    public int viewHeight;

    public boolean ignoreDrag;
    public boolean usingImage;

    /**
     * Multiplies the screen position before projection. A larger value maps each pixel further out
     * in the projection plane, so more of the sphere fits on screen. adjustZoom keeps it within
     * [0.1, 10].
     */
    public float zoom;

    // The activity's context
    public Context context;

    /**
     * Becomes true only as the last step of init, after every shader, buffer and render target
     * exists.
     */
    public boolean initialized;

    // The activity hosting the renderer
    OpenGLActivity activity;

    /**
     * The default is replaced in init by the GL limit; a decoded image is downsampled until
     * neither side exceeds it.
     */
    private int mMaxTextureSize = 2048;
    /**
     * In init this becomes the GL limit capped at 2048. It sets the render target's width, and the
     * height is half of it.
     */
    private int mMaxRenderbufferSize = 512;

    /**
     * Set in init when highp floats are missing and mediump offers 10 bits of precision or fewer.
     */
    boolean lowPrecision = false;

    /**
     * Prepended to both fragment shaders as their default float precision; init switches it to
     * "highp" when the fragment stage supports that.
     */
    private String mPrecision = "mediump";
    private String mVarying = "";

    private boolean isReady = false;
    private boolean hasTiles = false;
    private boolean isDirty = false;
    private boolean isLoading = false;
    private boolean hasPendingTiles = false;
    private boolean needsRedraw = false;
    private boolean isPaused = false;

    private PostProcessPass secondaryPass = new PostProcessPass();

    /**
     * Together with usingImage, this sends renderTile through the post-process pass. It also
     * decides whether releaseResources tears that pass down.
     */
    private boolean mUseMultiPass = true;

    // Post processing
    private PostProcessPass postProcessPass = new PostProcessPass();

    // Parameters that get tweaked
    public float[] touchPosition = { 0.0f, 0.0f };

    // The panorama is rendered into this texture
    private RenderTexture mRenderTarget = new RenderTexture();

    /**
     * Draws a texture through a quad with no transform, either into the render target or into the
     * post-process auxiliary buffer.
     */
    private GLProgram mTileShader = new GLProgram();
    private int mTileSizeLocation;
    private float[] mTileSize = new float[2];

    /**
     * Both stay -1 until init queries them from the tile shader. createQuad copies them into each
     * mesh, so any quad built before init carries -1.
     */
    private int mPositionLocation = -1;
    private int mTexCoordLocation = -1;

    /**
     * Reads the render target as a texture and draws the projected planet into whichever
     * framebuffer is bound when renderFrame runs.
     */
    private GLProgram mPlanetShader = new GLProgram();

    /**
     * Locations of the planet shader's uniforms. A value of -1 means the linked program has no
     * such active uniform, and renderFrame skips those calls.
     */
    private int mPowerLocation;
    private int mRepeatLocation;
    private int mSizeLocation;
    private int mTranslateLocation;
    private int mOutputMatrixLocation;
    private int mInputMatrixLocation;

    /**
     * A single oversized triangle that covers the whole viewport; every planet fragment comes from
     * it.
     */
    private MeshBuffer mQuadMesh = new MeshBuffer();

    // Camera controls
    private float roll;
    /**
     * Degrees. onDrag clamps it to [0, 180], and renderFrame rotates by its negative about the x
     * axis.
     */
    private float pitch;
    /**
     * Degrees about the z axis. onDrag wraps it into [0, 360).
     */
    private float yaw;
    /**
     * Sent to the planet shader's "power" uniform and stored in the planet parameter string.
     */
    private float power;

    /**
     * Planet translation in clip-space units, clamped to [-2, 2] on each axis. It is added to the
     * screen position before the output matrix is applied, in both the shader and the CPU path.
     */
    private float[] mOffset = new float[2];
    /**
     * The render target size, sent as the "size" uniform.
     */
    private float[] mResolution = new float[2];
    /**
     * Column-major 2x2 matrix: entries 0 and 1 form the first column. It combines roll rotation,
     * zoom, aspect correction and an optional Y flip.
     */
    private float[] mOutputMatrix = new float[4];
    /**
     * Scratch 4x4 matrix built with Matrix.rotateM. Only its upper-left 3x3 part is copied into
     * mInputMatrix.
     */
    private float[] mRotationMatrix = new float[16];
    /**
     * Column-major 3x3 rotation that turns points on the projected sphere into panorama
     * directions.
     */
    private float[] mInputMatrix = new float[9];

    // Tiles
    public ArrayList<Texture> tileTextures = new ArrayList<Texture>();
    /**
     * Kept parallel to tileTextures in the same index order; releaseResources frees and clears
     * both lists.
     */
    public ArrayList<MeshBuffer> tileMeshes = new ArrayList<MeshBuffer>();

    /**
     * The corners (-1,-1), (3,-1) and (-1,3) form one triangle that contains the whole [-1,1]
     * square, so clipping leaves exactly the viewport covered with a single draw.
     */
    private float[] mQuadVertices = new float[] { -1, -1, 0, 3, -1, 0, -1, 3,
            0 };

    private short[] mQuadIndices = new short [] { 0, 1, 2 };

    private GLProgram mExtraShader = null;
    private MeshBuffer mExtraMesh = null;

    // Scratch pixels for the bilinear filtering on the CPU
    private byte[] mPixelA = new byte[3];
    /**
     * Scratch RGB triples reused for every output pixel so the CPU loop does not allocate. They
     * are shared by all calls on this instance.
     */
    private byte[] mPixelB = new byte[3];
    private byte[] mPixelC = new byte[3];
    private byte[] mPixelD = new byte[3];
    private byte[] mMixLeft = new byte[3];
    private byte[] mMixRight = new byte[3];

    /**
     * context must be assigned before init runs, because init casts it to OpenGLActivity.
     */
    public PlanetRenderer() {
        // Nothing to do
    }

    // This method is called by our OpenGL thread before we start rendering.
    // We use it to initialize various objects we'll need later.
    public void init() {
        // init throws ClassCastException if context is not an OpenGLActivity, and every GLES20
        // call below needs a current GL context on this thread.
        Log.d("MiniPlanet", "init()");
        activity = (OpenGLActivity) context;

        // Check how big textures we can use
        int[] pMaxTextureSizeBuffer = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, pMaxTextureSizeBuffer,
                0);
        mMaxTextureSize = pMaxTextureSizeBuffer[0];

        // Check how big textures we can render
        int[] pMaxRenderbufferSizeBuffer = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_RENDERBUFFER_SIZE,
                pMaxRenderbufferSizeBuffer, 0);
        // Capping at 2048 limits the render target to at most 2048x1024 texels, which is 8 MiB of
        // RGBA.
        mMaxRenderbufferSize = Math.min(pMaxRenderbufferSizeBuffer[0], 2048);

        // check availability of high precision in fragment shaders
        // We want to use them to have more precise textures
        int[] range = new int[2];
        int[] precision = new int[1];
        GLES20.glGetShaderPrecisionFormat(GLES20.GL_FRAGMENT_SHADER,
                GLES20.GL_HIGH_FLOAT, range, 0, precision, 0);
        // A precision of 0 bits means the fragment stage has no highp floats, so mediump is
        // queried and used instead.
        if (precision[0] == 0) {
            GLES20.glGetShaderPrecisionFormat(GLES20.GL_FRAGMENT_SHADER,
                    GLES20.GL_MEDIUM_FLOAT, range, 0, precision, 0);
            if (precision[0] <= 10) {
                lowPrecision = true;
            }
            mPrecision = "mediump";
        } else {
            mPrecision = "highp";
        }

        // Resets the camera before anything loads; loadPanorama may later override these values
        // from saved planet parameters.
        applyPreset();

        // Initialize the touch position
        touchPosition[0] = -1.0f;
        // (-1, -1) serves as the "no touch yet" marker; onDrag ignores moves until startDrag
        // records a real position.
        touchPosition[1] = -1.0f;

        // Init the tile shader
        mTileShader.compile("attribute vec3 inputPosition;\n" + "attribute vec2 inputTexCoord;\n" + "varying "
                + mVarying + " vec2 textureCoord;\n" + "void main(void)\n" + "{\n"
                + "gl_Position = vec4(inputPosition, 1.0);\n" + "textureCoord = inputTexCoord;\n" + "}\n",
                "precision " + mPrecision + " float;\n" + "uniform sampler2D textureSampler;\n" + "uniform vec2 size;\n"
                        + "varying " + mVarying + " vec2 textureCoord;\n" + "void main(void)\n" + "{\n"
                        + "gl_FragColor = texture2D(textureSampler, textureCoord);\n"
                        + "gl_FragColor = texture2D(textureSampler, textureCoord, 0.0);\n" + "}\n");
        // The program must be in use for glUniform1i to apply. The sampler is set to texture unit
        // 0 once, and it keeps that value for the life of the program.
        mTileShader.use();
        mPositionLocation = mTileShader.getAttribLocation("inputPosition");
        mTexCoordLocation = mTileShader.getAttribLocation("inputTexCoord");
        mTileSizeLocation = mTileShader.getUniformLocation("size");
        GLES20.glUniform1i(mTileShader.getUniformLocation("textureSampler"), 0);
        // Unbinding leaves no program current, so later code must call use() before setting
        // uniforms or drawing.
        GLES20.glUseProgram(0);

        // Set up the render target
        mRenderTarget.minFilter = GLES20.GL_LINEAR;
        mRenderTarget.magFilter = GLES20.GL_LINEAR;
        // REPEAT lets longitude wrap across the left/right seam. The vertical axis mirrors
        // instead, because the top and bottom rows are the poles.
        mRenderTarget.wrapS = GLES20.GL_REPEAT;
        mRenderTarget.wrapT = GLES20.GL_MIRRORED_REPEAT;
        mRenderTarget.width = mMaxRenderbufferSize;
        // Half the width gives the 2:1 shape of an equirectangular map covering 360 by 180
        // degrees. Example: a limit of 2048 gives 2048x1024.
        mRenderTarget.height = mMaxRenderbufferSize / 2;
        mRenderTarget.create();

        // Set up the quad mesh
        mQuadMesh.vertexCount = mQuadVertices.length / POSITION_SIZE;
        mQuadMesh.positionSize = POSITION_SIZE;
        mQuadMesh.vertices = mQuadVertices;
        mQuadMesh.indexCount = mQuadIndices.length;
        mQuadMesh.indices = mQuadIndices;

        // Init the planet shader
        mPlanetShader
                .compile(
                        "uniform mat2 outputMatrix;\n" + "uniform vec2 translate;\n\n" + "attribute vec3 inputPosition;\n\n" + "varying "
                                + mVarying + " vec2 pos;\n\n" + "void main()\n"
                                + "{\n"
                                + "gl_Position = vec4(inputPosition, 1.0);\n"
                                + "pos = outputMatrix * (inputPosition.xy + translate);\n"
                                + "}\n",
                        "\n"
                                + "precision "
                                + mPrecision
                                + " float;\n\n"
                                + "uniform sampler2D textureSampler;\n"
                                + "uniform mat3 inputMatrix;\n"
                                + "uniform bool repeat;\n"
                                + "uniform vec2 size;\n"
                                + "uniform float power;\n\n"
                                + "varying "
                                + mVarying
                                + " vec2 pos;\n\n"
                                + "#define pi 3.141592653589793238462643383279\n\n\n"
                                + "void main()\n"
                                + "{\n"
                                + "// (-1,-1) < pos < (1,1)  is now the rotated screen coords\n\n"
                                + "float x = pos.x * pi;\n"
                                + "float y = pos.y * pi;\n\n"
                                + "// Project from the screen to sphere\n"
                                + "float squares = x * x + y * y;\n"
                                + "vec3 sphere = vec3(2.0 * x, -2.0 * y, squares - 1.0) / (squares + 1.0);\n"
                                + "sphere = inputMatrix * sphere;\n\n"
                                + "// Convert from the sphere to initial map\n"
                                + "float rayon = length(sphere);\n"
                                + "float longitudeLambda = pi/2.0 + atan(sphere.y, sphere.x);\n"
                                + "float latitudePhi = asin(sphere.z / rayon);\n\n"
                                + "vec2 texCoord;\n"
                                + "texCoord.x = mod((longitudeLambda / pi + 1.0) * 0.5, 1.0);\n"
                                + "texCoord.y = latitudePhi / pi + 0.5;\n"
                                + "float mipmapBias = 0.0;\n" + "gl_FragColor = texture2D(textureSampler, texCoord, mipmapBias);\n" + "}\n");
        // The vertex stage computes outputMatrix * (position + translate). The fragment stage
        // scales that by pi, lifts it onto the unit sphere with an inverse stereographic
        // projection, rotates it by inputMatrix, then reads longitude as s and latitude as t.
        // Example: pos (0,0) gives sphere (0,0,-1), so with no rotation the latitude is -pi/2 and
        // t is 0, the bottom row.
        mPlanetShader.use();
        // The full-screen triangle keeps this location so that draw() can feed positions to the
        // planet shader.
        mQuadMesh.positionLocation = mPlanetShader.getAttribLocation("inputPosition");
        GLES20.glUniform1i(mPlanetShader.getUniformLocation("textureSampler"), 0);
        mPowerLocation = mPlanetShader.getUniformLocation("power");
        mRepeatLocation = mPlanetShader.getUniformLocation("repeat");
        mSizeLocation = mPlanetShader.getUniformLocation("size");
        mTranslateLocation = mPlanetShader.getUniformLocation("translate");
        mOutputMatrixLocation = mPlanetShader.getUniformLocation("outputMatrix");
        mInputMatrixLocation = mPlanetShader.getUniformLocation("inputMatrix");
        GLES20.glUseProgram(0);

        // Allocate buffers in graphics memory
        this.mQuadMesh.uploadBuffers();

        initialized = true;
    }

    /**
     * Draws the planet into the currently bound framebuffer at width x height. invertedY negates
     * the output's Y row, which renderToBitmap uses because glReadPixels returns the bottom row
     * first while Bitmap row 0 is the top.
     */
    private void renderFrame(int width, int height, boolean invertedY) {
        GLES20.glViewport(0, 0, width, height);

        // Scales the vertical axis so the planet stays round when the output is not square.
        // Example: 1000x500 gives 0.5, so screen y in [-1,1] covers [-0.5,0.5], the same distance
        // per pixel as along x.
        float aspectRatio = (float) height / (float) width;
        // Set up the uniforms
        mResolution[0] = mRenderTarget.width;
        mResolution[1] = mRenderTarget.height;

        float flipY = invertedY ? -1.0f : 1.0f;

        // Convert from the pano to output texture
        float cosRoll = (float) Math.cos(roll / 180.0 * Math.PI);
        float sinRoll = (float) Math.sin(roll / 180.0 * Math.PI);
        // Column-major: entries 0 and 2 produce x, entries 1 and 3 produce y. Example: roll 90,
        // zoom 1, aspect 1, no flip gives [0, -1, 1, 0], so x' = py and y' = -px.
        mOutputMatrix[0] = zoom * cosRoll;
        mOutputMatrix[1] = -zoom * sinRoll * aspectRatio * flipY;
        mOutputMatrix[2] = zoom * sinRoll;
        mOutputMatrix[3] = zoom * cosRoll * aspectRatio * flipY;

        // Convert from the sphere to panorama
        Matrix.setIdentityM(mRotationMatrix, 0);
        // rotateM multiplies on the right, so the result is Rz(yaw) * Rx(-pitch): a sphere point
        // is tilted about x first, then turned about z.
        Matrix.rotateM(mRotationMatrix, 0, yaw, 0.0f, 0.0f, 1.0f);
        Matrix.rotateM(mRotationMatrix, 0, -pitch, 1.0f, 0.0f, 0.0f);
        // Column-major 4x4 indices 0-2, 4-6 and 8-10 are the first three entries of the first
        // three columns, so this keeps the rotation part.
        mInputMatrix[0] = mRotationMatrix[0]; mInputMatrix[1] = mRotationMatrix[1]; mInputMatrix[2] = mRotationMatrix[2];
        mInputMatrix[3] = mRotationMatrix[4]; mInputMatrix[4] = mRotationMatrix[5]; mInputMatrix[5] = mRotationMatrix[6];
        mInputMatrix[6] = mRotationMatrix[8]; mInputMatrix[7] = mRotationMatrix[9]; mInputMatrix[8] = mRotationMatrix[10];

        // Render the scene
        mPlanetShader.use();
        // power, repeat and size are declared in the fragment shader but not read in its body, so
        // the compiler may drop them and leave their location at -1.
        if (mPowerLocation != -1)
            GLES20.glUniform1f(mPowerLocation, power);
        if (mRepeatLocation != -1)
            GLES20.glUniform1i(mRepeatLocation, 0);
        if (mSizeLocation != -1)
            GLES20.glUniform2f(mSizeLocation, mResolution[0], mResolution[1]);
        if (mTranslateLocation != -1)
            GLES20.glUniform2f(mTranslateLocation, mOffset[0], mOffset[1]);
        GLES20.glUniformMatrix2fv(mOutputMatrixLocation, 1, false, mOutputMatrix, 0);
        GLES20.glUniformMatrix3fv(mInputMatrixLocation, 1, false, mInputMatrix, 0);
        // Binds the render target's texture for the shader's sampler, which init set to unit 0.
        mRenderTarget.bindTexture();
        mQuadMesh.draw();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Only the sign of value matters; each call moves zoom by 0.125 and then clamps it to [0.1,
     * 10]. Example: zoom 0.15 and value > 0 gives 0.025, which clamps to 0.1. A value of 0 only
     * re-applies the clamp.
     */
    public void adjustZoom(float value) {
        if (value > 0) {
            zoom -= 0.125f;
        } else if (value < 0) {
            zoom += 0.125f;
        }

        if (zoom > 10) {
            zoom = 10;
        }

        if (zoom < 0.1) {
            zoom = 0.1f;
        }
    }

    /**
     * Records the anchor point for the next drag and clears ignoreDrag so onDrag acts again.
     */
    public void startDrag(float x, float y) {
        touchPosition[0] = x;
        touchPosition[1] = y;
        ignoreDrag = false;
    }

    /**
     * Does nothing while ignoreDrag is set, while no anchor has been recorded, or when the point
     * has not moved. One finger rotates the view and two fingers translate it. Either way, the
     * anchor then moves to the new point so the next call applies only the new movement.
     */
    public void onDrag(float x, float y, boolean twoFingers) {
        if (!ignoreDrag
                && !(touchPosition[0] == -1.0f && touchPosition[1] == -1.0f)
                && !(touchPosition[0] == x && touchPosition[1] == y)) {
            if (twoFingers) {
                // Translate the planet
                float translationX = (-(x - touchPosition[0]) / viewWidth) * 2.0f;
                float translationY = ((y - touchPosition[1]) / viewHeight) * 2.0f;

                mOffset[0] += translationX;
                mOffset[1] += translationY;

                // Clamping at ±2 keeps the planet centre within one viewport width or height of
                // the screen centre.
                if (mOffset[0] < -2) {
                    mOffset[0] = -2.0f;
                } else if (mOffset[0] > 2) {
                    mOffset[0] = 2.0f;
                }
                if (mOffset[1] < -2) {
                    mOffset[1] = -2.0f;
                } else if (mOffset[1] > 2) {
                    mOffset[1] = 2.0f;
                }
            } else {
                // What's the drag in degrees?
                float angleYaw = (-(x - touchPosition[0]) / viewWidth) * 360.0f;
                float anglePitch = ((y - touchPosition[1]) / viewHeight) * 360.0f;

                // Apply the updated panorama rotation
                yaw += angleYaw;
                pitch += anglePitch;

                // Java's % keeps the sign of the dividend, so 360 is added first. Example: yaw 10
                // minus 36 gives -26, then 334. Results down to -360 still land in [0, 360).
                yaw = (yaw + 360.0f) % 360.0f;
                if (pitch < 0)
                    pitch = 0.0f;
                if (pitch > 180)
                    pitch = 180.0f;
            }

            // Calculate where the drag is now
            touchPosition[0] = x;
            touchPosition[1] = y;
        }
    }

    /**
     * Copies the content at uri into a file in the app cache directory, replacing any earlier file
     * of that name. It returns that file, or null if opening or copying throws.
     */
    private File cacheUri(String destFileName, Uri uri) {
        // Get a working file
        File directory;
        // External cache when external storage is mounted, internal cache otherwise.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            directory = new File(context.getExternalCacheDir(), "");
        } else {
            directory = context.getCacheDir();
        }
        if (!directory.exists()) {
            directory.mkdirs();
        }
        File file = new File(directory, destFileName);

        // Copy the image into the cache directory
        try {
            InputStream inputStream = null;
            // URIs with this content prefix are opened through the ContentResolver; any other URI
            // goes through java.net.URL, and any failure there ends in the catch below.
            if (!uri.toString().startsWith("content://com.google.android.gallery3d")) {
                URL url = new URL(uri.toString());
                inputStream = url.openStream();
            } else {
                inputStream = context.getContentResolver().openInputStream(uri);
            }
            OutputStream outputStream = new FileOutputStream(file);
            try {
                copyStream(inputStream, outputStream);
            } finally {
                inputStream.close();
                outputStream.close();
            }
        } catch (Exception e) {
            Log.d("MiniPlanet", "Exception: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
        return file;
    }

    /**
     * Queues one textured quad per tile for one zoom level, laid out as a grid from the top-left
     * of clip space. It appends each texture and mesh to the tile lists and starts an
     * ImageLoadTask for it.
     */
    private void requestTiles(MapParams params, int zoom) {
        // Calculate how many zoom levels are supported
        float zoomLevels = 0;
        float tempSize = Math.max(
                (float) params.width / params.tileWidth,
                (float) params.height / params.tileHeight);
        // Counts the halvings until the larger tile count fits in one tile. Example: width 13312
        // with 512-pixel tiles gives 26 tiles, then 13, 6.5, 3.25, 1.625 and 0.8125, so zoomLevels
        // is 5.
        do {
            zoomLevels++;
            tempSize /= 2.0f;
        } while (Math.ceil(tempSize) > 1);

        // Calculate zoom level from params
        if (zoom > zoomLevels) {
            zoom = (int) zoomLevels;
        }
        // Each level below the maximum halves the image size. Example: 5 levels and zoom 0 gives
        // shift 5, so width 13312 becomes 416; zoom 3 gives shift 2 and 3328.
        int shift = (int) zoomLevels - zoom;
        int scaledWidth = params.width >> shift;
        int scaledHeight = params.height >> shift;

        // Partial tiles count as whole ones. Example: 3328 / 512 = 6.5 gives 7 columns, and a
        // height of 1664 gives 3.25, so 4 rows.
        float numTilesX = (float) Math.ceil((float) scaledWidth / params.tileWidth);
        float numTilesY = (float) Math.ceil((float) scaledHeight / params.tileHeight);
        // Scale is measured in 512-pixel units whatever params.tileWidth is. tileSideX is the
        // clip-space width one full tile covers. Example: 416 / 512 = 0.8125, so tileSideX is about
        // 2.46.
        float textureScaleX = scaledWidth / 512.0f;
        float textureScaleY = scaledHeight / 512.0f;

        // Counts the tiles of this call in the order they are queued; it selects the host digit in
        // the tile URL.
        int i = 0;
        float tileSideX = 2.0f / textureScaleX;
        float tileSideY = 2.0f / textureScaleY;
        int x = 0;
        float remainingX = 2.0f;
        // ex is the left clip-space edge of the current column, and remainingX is the width left
        // before the right edge at +1.
        float ex = -1.0f;
        while (x < numTilesX) {
            // Each column restarts at the top edge (+1), with the full height and the full
            // vertical scale remaining.
            float ey = 1.0f;
            int y = 0;
            float remainingY = 2.0f;
            float remainingScaleY = textureScaleY;
            while (y < numTilesY) {
                // Create the texture
                Texture texture = new Texture();
                // The URL carries the panorama id, zoom level and tile column and row; the host
                // digit cycles through 0 to 3 as i advances.
                String url = "http://cbk"
                        + (i % 4)
                        + ".googleapis.com/cbk?output=tile&panoid="
                        + params.panoId
                        + "&zoom="
                        + zoom
                        + "&x="
                        + x
                        + "&y="
                        + y
                        + "&cb_client=maps_sv&fover=2&onerr=3";
                texture.allocate(url);

                // Create the mesh
                float u = Math.min(1, textureScaleX);
                float v = Math.min(1, remainingScaleY);
                // remainingX and remainingY are the clip space left before the right and
                // bottom edges, so the last tile is trimmed. u and v are the filled fraction of
                // that tile's texture. Example: 6.5 tiles across makes the seventh tile 0.5 wide
                // in u.
                MeshBuffer mesh = createQuad(ex, ex + Math.min(remainingX, tileSideX), ey, ey - Math.min(remainingY,
                        tileSideY), u, v);

                // Add to the lists of textures and meshes
                tileTextures.add(texture);
                // Each texture and its mesh go in at the same index, so the lists stay paired.
                tileMeshes.add(mesh);

                // Load the texture
                new ImageLoadTask(this, texture, mesh).execute();

                y++;
                // remainingScaleY drops by one tile per row, so the last row's v is the fraction
                // left over. Example: a scale of 3.25 gives 1, 1, 1 and then 0.25 for the fourth
                // row, about 0.154 clip units tall.
                remainingY -= tileSideY;
                remainingScaleY -= 1.0f;
                ey -= tileSideY;
                i++;
            }
            x++;
            remainingX -= tileSideX;
            // textureScaleX shrinks with each column, so only the last column gets a fractional u.
            textureScaleX -= 1.0f;
            ex += tileSideX;
        }
    }

    public void loadPanorama(MapParams params) {
        // The render target is cleared first, so nothing from an earlier panorama stays under the
        // new image or tiles.
        mRenderTarget.bindFramebuffer();
        {
            GLES20.glViewport(0, 0, mRenderTarget.width, mRenderTarget.height);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Redraws the planet from the now-empty target while the new source loads.
        updateViewport();

        // Load the panorama image
        try {
            // if we're loading a local file, we can work with it directly
            if (params.imagePath != null) {
                // usingImage makes renderTile take the multipass edge-mirror path for this image.
                usingImage = true;

                // Copy the file to the working file if needed
                File file = new File(params.imagePath);
                // A path that is not an existing file is treated as a URI and copied into the
                // cache under a fixed name, replacing the previous copy.
                if (!file.exists()) {
                    file = cacheUri("picasaImage.jpg", Uri.parse(params.imagePath));
                }

                if (file != null && file.exists()) {
                    // Figure out how much we need to shrink the file to fit into the maximum texture size
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A bounds-only decode reads the width and height without allocating pixels;
                    // the flag is reset before the real decode.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    options.inJustDecodeBounds = false;
                    int bitmapOriginalWidth = options.outWidth;
                    int bitmapOriginalHeight = options.outHeight;
                    // When both sides fit within the limit, inSampleSize stays at its default and
                    // the image decodes at full size.
                    if (bitmapOriginalWidth > mMaxTextureSize || bitmapOriginalHeight > mMaxTextureSize) {
                        // Shrinks by the ceiling ratio of the longer side, raised to a power of two
                        // as the decoder rounds down to one. Example: 8000x4000 with a limit of 4096
                        // gives ceil(1.95) = 2, and 12288x6144 gives 4.
                        options.inSampleSize = Integer.highestOneBit((int) Math.ceil((float) (bitmapOriginalWidth > bitmapOriginalHeight
                                ? bitmapOriginalWidth : bitmapOriginalHeight)
                                / mMaxTextureSize) * 2 - 1);
                    }

                    // Flip vertical because Bitmaps have top-left coordinate origins instead of bottom-left
                    android.graphics.Matrix matrix = new android.graphics.Matrix();
                    // A scale of -1 on Y mirrors the bitmap vertically.
                    matrix.postScale(1.0f, -1.0f);

                    // Load the texture in Android's ARGB_8888 Bitmap format
                    options.inScaled = false;
                    // With inScaled false, set just above, the decoder does not apply density
                    // scaling, so the size depends only on inSampleSize.
                    Bitmap tempBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    Bitmap bitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(),
                            matrix, true);
                    tempBitmap.recycle();

                    if (bitmap != null) {
                        // Create the texture
                        Texture texture = new Texture();
                        texture.allocate("");
                        texture.upload(bitmap);

                        // Create the mesh
                        MeshBuffer mesh = createQuad(-1.0f, 1.0f, 1.0f, -1.0f, 1.0f, 1.0f);

                        // Render the image
                        renderTile(texture, mesh);
                        // The quad spans the whole clip square with u = v = 1, so the image fills
                        // the render target. The texture and mesh are freed right after, because
                        // the pixels now live in the render target.
                        texture.delete();
                        mesh.releaseBuffers();
                        GLES20.glFlush();
                        // The flush pushes the queued draw commands to the GPU before the planet
                        // is redrawn from the filled target.
                        updateViewport();

                        // Hide the progress bar
                        activity.runOnUiThread(new HideProgressRunnable(this));
                    }
                } else {
                    // The file wasn't found
                    activity.runOnUiThread(new FinishActivityRunnable(activity));
                }
            } else {
                usingImage = false;

                // Unpack the parameters
                MapParams textureParams = new MapParams();
                // requestTiles reads only width, height, tileWidth, tileHeight and panoId from
                // these params.
                textureParams.width = params.width;
                textureParams.height = params.height;
                textureParams.tileWidth = params.tileWidth;
                textureParams.tileHeight = params.tileHeight;
                textureParams.panoId = params.panoId;
                textureParams.detail = params.detail;

                // Initialize the planet parameters
                if (params.planetParameters != null) {
                    String planetParameters = params.planetParameters;
                    try {
                        String[] pieces = planetParameters.split(" ");
                        // Five fields come in the order getPlanetParameters writes them: yaw,
                        // pitch, roll, zoom, power.
                        if (pieces.length == 5) {
                            yaw = Float.parseFloat(pieces[0]);
                            pitch = Float.parseFloat(pieces[1]);
                            roll = Float.parseFloat(pieces[2]);
                            zoom = Float.parseFloat(pieces[3]);
                            power = Float.parseFloat(pieces[4]);
                        } else if (pieces.length == 7) {
                            yaw = Float.parseFloat(pieces[0]);
                            pitch = Float.parseFloat(pieces[1]) / 2.0f - 45.0f;
                            zoom = Float.parseFloat(pieces[4]) / 15.0f;
                            power = Float.parseFloat(pieces[5]);
                            roll = Float.parseFloat(pieces[6]);
                        }
                    } catch (NumberFormatException e) {
                        // The fields are assigned in order, so those parsed before a bad number
                        // keep their new values and the rest keep their old ones.
                        e.printStackTrace();
                    }
                }

                // request all tiles
                requestTiles(textureParams, 0);
                // Level 0 covers the whole panorama with the fewest tiles; the second call queues
                // the requested level, and both sets go into the same lists.
                requestTiles(textureParams, params.zoomLevel);
            }
        } catch (Exception e) {
            Log.d("MiniPlanet", "Exception: " + e.getMessage());
            e.printStackTrace();
            // Any exception during loading ends here, and the error is shown on the UI thread.
            activity.runOnUiThread(new ShowLoadErrorRunnable(this));
        }
    }

    /**
     * Draws one texture through its quad into the render target. With multipass on and a single
     * image loaded, the texture is first drawn into an auxiliary buffer, and the filters then
     * carry it into the render target.
     */
    public void renderTile(Texture texture, MeshBuffer mesh) {
        // Figure out how many passes to use
        if (mUseMultiPass && usingImage) {
            // Initialize the post-processing pass if necessary
            if (!this.postProcessPass.enabled) {
                // Loading the filter compiles GL programs, so the GL context must be current; the
                // pass is built here on first use.
                EdgeMirrorShaderProgram edgeMirrorFilter = new EdgeMirrorShaderProgram();
                edgeMirrorFilter.load();
                this.postProcessPass.filters.add(edgeMirrorFilter);
                this.postProcessPass.width = mRenderTarget.width;
                this.postProcessPass.height = mRenderTarget.height;
                // Sets the render target as the pass output, so the last filter writes straight
                // into it.
                this.postProcessPass.output = mRenderTarget;

                PostProcessPass pass = this.postProcessPass;
                pass.auxTexture = new RenderTexture();
                pass.auxTexture.width = pass.width;
                pass.auxTexture.height = pass.height;
                pass.auxTexture.create();

                // A second buffer is needed to ping-pong between the filters
                if (pass.filters.size() != 1 || pass.output == null) {
                    pass.pingPongTexture = new RenderTexture();
                    pass.pingPongTexture.width = pass.width;
                    pass.pingPongTexture.height = pass.height;
                    pass.pingPongTexture.create();
                }
                pass.resolution[0] = pass.width;
                pass.resolution[1] = pass.height;
                // One texel expressed in texture coordinates. Example: a width of 2048 gives
                // 1/2048.
                pass.pixelSize[0] = 1.0f / pass.width;
                pass.pixelSize[1] = 1.0f / pass.height;

                pass.quadMesh = new MeshBuffer();
                pass.quadMesh.vertexCount = pass.quadVertices.length / POSITION_SIZE;
                pass.quadMesh.positionSize = POSITION_SIZE;
                pass.quadMesh.vertices = pass.quadVertices;
                pass.quadMesh.indexCount = pass.quadIndices.length;
                pass.quadMesh.indices = pass.quadIndices;
                pass.quadMesh.uploadBuffers();
                // Marks the pass as built, so later calls skip this setup until releaseResources
                // clears the flag.
                pass.enabled = true;
            }

            // Render into the auxiliary buffer
            this.postProcessPass.auxTexture.bindFramebuffer();

            mTileShader.use();
            if (mTileSizeLocation != -1) {
                mTileSize[0] = texture.width;
                mTileSize[1] = texture.height;
                GLES20.glUniform2fv(mTileSizeLocation, 1, mTileSize, 0);
            }

            // The auxiliary buffer has the render target's size, so this viewport covers it
            // exactly.
            GLES20.glViewport(0, 0, mRenderTarget.width, mRenderTarget.height);
            texture.bind();
            mesh.draw();
            texture.unbind();
            GLES20.glUseProgram(0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

            // Run the filters
            PostProcessPass pass = this.postProcessPass;
            // All filters are copied into activeFilters again on every call.
            pass.activeFilters.clear();
            for (int i = 0; i < pass.filters.size(); i++) {
                ShaderProgram filter = pass.filters.get(i);
                pass.activeFilters.add(filter);
            }
            RenderTexture input = pass.auxTexture;
            RenderTexture output = pass.pingPongTexture;
            // Filters alternate between the two buffers. Example with two filters A and B: A reads
            // the auxiliary buffer and writes the ping-pong buffer, the buffers swap, and B reads
            // the ping-pong buffer and writes the output.
            for (int i = 0; i < pass.activeFilters.size(); i++) {
                ShaderProgram filter = pass.activeFilters.get(i);
                GLProgram shader = filter.program;
                boolean lastPass = i == pass.activeFilters.size() - 1;
                if (!lastPass) {
                    output.bindFramebuffer();
                } else if (pass.output != null) {
                    pass.output.bindFramebuffer();
                }
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                input.bindTexture();
                shader.use();
                GLES20.glUniform2fv(filter.bufferSizeLocation, 1, pass.resolution, 0);
                GLES20.glUniform2fv(filter.inverseBufferSizeLocation, 1, pass.pixelSize, 0);
                GLES20.glViewport(0, 0, input.width, input.height);
                // Each filter program has its own position attribute location, so the shared quad
                // mesh is updated before each draw.
                pass.quadMesh.positionLocation = filter.inputPositionLocation;
                pass.quadMesh.draw();
                GLES20.glUseProgram(0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                if (!lastPass) {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                    // Swap the buffers for the next pass
                    RenderTexture swap = input;
                    input = output;
                    output = swap;
                } else if (pass.output != null) {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                }
            }
        } else {
            mTileShader.use();
            if (mTileSizeLocation != -1) {
                mTileSize[0] = texture.width;
                mTileSize[1] = texture.height;
                GLES20.glUniform2fv(mTileSizeLocation, 1, mTileSize, 0);
            }

            // Render the tile into the render target
            mRenderTarget.bindFramebuffer();
            {
                GLES20.glViewport(0, 0, mRenderTarget.width, mRenderTarget.height);

                texture.bind();
                mesh.draw();
                texture.unbind();
            }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glUseProgram(0);
        }
    }

    /**
     * Frees every GL object this instance owns and empties the tile lists; the GL context must
     * still be current.
     */
    public void releaseResources() {
        mTileShader.release();
        mPlanetShader.release();
        mRenderTarget.destroy();
        mQuadMesh.releaseBuffers();

        for (Texture texture : tileTextures) {
            texture.delete();
        }
        tileTextures.clear();
        for (MeshBuffer mesh : tileMeshes) {
            mesh.releaseBuffers();
        }
        tileMeshes.clear();

        if (mUseMultiPass) {
            PostProcessPass pass = this.postProcessPass;
            for (int i = 0; i < pass.filters.size(); i++) {
                pass.filters.get(i).release();
            }
            pass.filters.clear();
            pass.activeFilters.clear();
            if (pass.quadMesh != null) {
                pass.quadMesh.releaseBuffers();
                pass.quadMesh = null;
            }
            if (pass.auxTexture != null) {
                pass.auxTexture.destroy();
                pass.auxTexture = null;
            }
            if (pass.pingPongTexture != null) {
                pass.pingPongTexture.destroy();
                pass.pingPongTexture = null;
            }
            // Clearing enabled makes the next multipass renderTile rebuild the pass from scratch.
            pass.enabled = false;
        }
    }

    /**
     * Draws to the currently bound framebuffer only once both view dimensions are known.
     */
    public void updateViewport() {
        if (viewWidth != 0 && viewHeight != 0) {
            renderFrame(viewWidth, viewHeight, false);
        }
    }

    /**
     * Both branches reset yaw, roll, zoom, power and offset to the same values; they differ only
     * in pitch, 0 versus -90.
     */
    public void applyPreset() {
        switch (Preset.PresetMiniPlanet) {
        default:
            // Camera controls
            this.yaw = 0.0f;
            this.pitch = 0.0f;
            this.roll = 0.0f;

            // Zoom controls
            this.zoom = 1.0f;

            // Planet
            this.power = 1.0f;

            // Offset
            this.mOffset[0] = 0.0f;
            this.mOffset[1] = 0.0f;
            break;
        case PresetHole:
            // Camera controls
            this.yaw = 0.0f;
            this.pitch = -90.0f;
            this.roll = 0.0f;

            // Zoom controls
            this.zoom = 1.0f;

            // Planet
            this.power = 1.0f;

            // Offset
            this.mOffset[0] = 0.0f;
            this.mOffset[1] = 0.0f;
            break;
        }
    }

    /**
     * Writes the five-field, space-separated form that loadPanorama parses. Example: the defaults
     * give "0.0 0.0 0.0 1.0 1.0".
     */
    public String getPlanetParameters() {
        return yaw + " " + pitch + " " + roll + " " + zoom + " " + power;
    }

    /**
     * Copies 1024-byte chunks until read returns -1; the caller owns both streams and closes them.
     */
    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        final int bufferSize = 1024;
        byte[] bytes = new byte[bufferSize];
        for (;;) {
            int count = is.read(bytes, 0, bufferSize);
            if (count == -1)
                break;
            os.write(bytes, 0, count);
        }
    }

    // Builds a textured quad mesh
    private MeshBuffer createQuad(float x1, float x2, float y1, float y2, float u, float v) {
        MeshBuffer quadMesh;

        quadMesh = new MeshBuffer();
        quadMesh.vertexCount = 4;
        quadMesh.positionSize = POSITION_SIZE;
        quadMesh.vertices = new float[quadMesh.vertexCount * POSITION_SIZE];
        quadMesh.colorSize = TEXTURE_COORD_SIZE;
        quadMesh.colors = new float[quadMesh.vertexCount * TEXTURE_COORD_SIZE];
        quadMesh.indexCount = 6;
        quadMesh.indices = new short[quadMesh.indexCount];
        quadMesh.positionLocation = mPositionLocation;
        quadMesh.colorLocation = mTexCoordLocation;

        // Set up the quad vertices
        quadMesh.vertices[0] = x1;
        quadMesh.vertices[1] = y2;
        quadMesh.vertices[2] = 0.0f;
        quadMesh.vertices[3] = x2;
        quadMesh.vertices[4] = y2;
        quadMesh.vertices[5] = 0.0f;
        quadMesh.vertices[6] = x2;
        quadMesh.vertices[7] = y1;
        quadMesh.vertices[8] = 0.0f;
        quadMesh.vertices[9] = x1;
        quadMesh.vertices[10] = y1;
        quadMesh.vertices[11] = 0.0f;

        // When u is positive, s runs from 0 to u; otherwise it runs from 1 to 1 + u.
        if (u > 0) {
            // Set up the texture coordinates
            quadMesh.colors[0] = 0.0f;
            quadMesh.colors[1] = 1.0f - v;
            quadMesh.colors[2] = u;
            quadMesh.colors[3] = 1.0f - v;
            quadMesh.colors[4] = u;
            quadMesh.colors[5] = 1.0f;
            quadMesh.colors[6] = 0.0f;
            quadMesh.colors[7] = 1.0f;
        } else {
            // Set up the texture coordinates
            quadMesh.colors[0] = 1.0f;
            quadMesh.colors[1] = 1.0f - v;
            quadMesh.colors[2] = u + 1.0f;
            quadMesh.colors[3] = 1.0f - v;
            quadMesh.colors[4] = u + 1.0f;
            quadMesh.colors[5] = 1.0f;
            quadMesh.colors[6] = 1.0f;
            quadMesh.colors[7] = 1.0f;
        }

        // Set up the triangle indices
        quadMesh.indices[0] = 0;
        quadMesh.indices[1] = 1;
        quadMesh.indices[2] = 2;
        quadMesh.indices[3] = 0;
        quadMesh.indices[4] = 2;
        quadMesh.indices[5] = 3;

        // Allocate space in OpenGL for the buffers and upload them
        quadMesh.uploadBuffers();

        return quadMesh;
    }

    /**
     * Blends each channel linearly, masking with 0xff so bytes are read as 0-255. Example: 200 and
     * 100 at amount 0.25 give 150 + 25 = 175; the cast truncates, and the stored byte reads back
     * as 175 when masked.
     */
    private static void mixPixel(byte[] p1, byte[] p2, float amount, byte[] out) {
        out[0] = (byte) ((p1[0] & 0xff) * (1.0f - amount) + (p2[0] & 0xff) * amount);
        out[1] = (byte) ((p1[1] & 0xff) * (1.0f - amount) + (p2[1] & 0xff) * amount);
        out[2] = (byte) ((p1[2] & 0xff) * (1.0f - amount) + (p2[2] & 0xff) * amount);
    }

    /**
     * Renders the planet at outputWidth x outputHeight either on the GPU, into a temporary
     * framebuffer, or on the CPU, by reading the render target back and projecting pixel by pixel.
     * It returns null on OutOfMemoryError or on any exception.
     */
    public Bitmap renderToBitmap(int outputWidth, int outputHeight, boolean renderOnCpu, ProgressDialog dlg) {
        Bitmap output = null;
        try {
            if (renderOnCpu) {
                // get the texture on the CPU
                mRenderTarget.bindFramebuffer();
                // Four bytes per texel, hence the shift by 2. Example: 2048x1024 gives 8 MiB.
                ByteBuffer texturePixels = ByteBuffer.allocateDirect(mRenderTarget.width * mRenderTarget.height << 2)
                        .order(ByteOrder.nativeOrder());
                // glReadPixels writes the bottom row first, so buffer row r holds texture row t =
                // r / height, the same orientation the shader samples.
                GLES20.glReadPixels(0, 0, mRenderTarget.width, mRenderTarget.height, GLES20.GL_RGBA,
                        GLES20.GL_UNSIGNED_BYTE, texturePixels);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                texturePixels.rewind();

                ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(outputWidth * outputHeight << 2)
                        .order(ByteOrder.nativeOrder());

                float aspectRatio = (float) outputHeight / outputWidth;
                mResolution[0] = mRenderTarget.width;
                mResolution[1] = mRenderTarget.height;

                // Convert from the pano to output texture, with the Y axis inverted
                float cosRoll = (float) Math.cos(roll / 180.0 * Math.PI);
                float sinRoll = (float) Math.sin(roll / 180.0 * Math.PI);
                mOutputMatrix[0] = zoom * cosRoll;
                // This equals renderFrame's output matrix with invertedY set. aspectRatio
                // is height / width, and both second-row terms carry the flipY = -1 sign, so the
                // CPU and GPU paths give the same picture.
                mOutputMatrix[1] = -(zoom * -sinRoll * aspectRatio);
                mOutputMatrix[2] = sinRoll * zoom;
                mOutputMatrix[3] = -(aspectRatio * (cosRoll * zoom));

                // Convert from the sphere to panorama
                Matrix.setIdentityM(mRotationMatrix, 0);
                // Uses the same rotation as renderFrame, so both paths look in the same direction.
                Matrix.rotateM(mRotationMatrix, 0, yaw, 0.0f, 0.0f, 1.0f);
                Matrix.rotateM(mRotationMatrix, 0, -pitch, 1.0f, 0.0f, 0.0f);
                mInputMatrix[0] = mRotationMatrix[0]; mInputMatrix[1] = mRotationMatrix[1]; mInputMatrix[2] = mRotationMatrix[2];
                mInputMatrix[3] = mRotationMatrix[4]; mInputMatrix[4] = mRotationMatrix[5]; mInputMatrix[5] = mRotationMatrix[6];
                mInputMatrix[6] = mRotationMatrix[8]; mInputMatrix[7] = mRotationMatrix[9]; mInputMatrix[8] = mRotationMatrix[10];

                long startTime = System.nanoTime();

                // Render the scene, pixel by pixel
                byte[] out = new byte[3];
                // u starts at -1 and moves one pixel width per column. Example: a width of 4 gives
                // u = -1, -0.5, 0 and 0.5.
                float stepX = 2.0f / outputWidth;
                float stepY = 2.0f / outputHeight;
                int y = 0;
                float v = -1.0f;
                while (y < outputHeight) {
                    int x = 0;
                    float u = -1.0f;
                    while (x < outputWidth) {
                        // The offset is added before the matrix, just as the vertex shader adds
                        // translate before outputMatrix.
                        float posX = mOffset[0] + u;
                        float posY = mOffset[1] + v;
                        // Column-major multiply, as mat2 does in GLSL: entries 0 and 2 give x,
                        // entries 1 and 3 give y.
                        float t_x = (mOutputMatrix[0] * posX + mOutputMatrix[2] * posY) * PI;
                        float t_y = (posX * mOutputMatrix[1] + posY * mOutputMatrix[3]) * PI;

                        // Project from the screen to sphere
                        float squares = t_x * t_x + t_y * t_y;
                        // Inverse stereographic projection onto the unit sphere, computed with one
                        // division shared by all three components.
                        float inverseSquares = 1.0f / (1.0f + squares);
                        float x1 = t_x * 2.0f * inverseSquares;
                        float y1 = t_y * -2.0f * inverseSquares;
                        float z1 = (squares - 1.0f) * inverseSquares;
                        // Multiplies by the column-major rotation, matching inputMatrix * sphere
                        // in the shader.
                        float s_x = mInputMatrix[0] * x1 + mInputMatrix[3] * y1 + mInputMatrix[6] * z1;
                        float s_y = mInputMatrix[1] * x1 + mInputMatrix[4] * y1 + mInputMatrix[7] * z1;
                        float s_z = y1 * mInputMatrix[5] + x1 * mInputMatrix[2] + z1 * mInputMatrix[8];

                        // Convert from the sphere to initial map
                        float rayon = (float) Math.sqrt(s_x * s_x + s_y * s_y + s_z * s_z);
                        float longitudeLambda = PI / 2.0f + (float) Math.atan2(s_y, s_x);
                        // Latitude becomes a fraction of the height, and % 1.0 keeps it below 1 so
                        // the row index stays inside the buffer.
                        float latitudePhi = ((float) Math.asin(s_z / rayon) * INVERSE_PI + 0.5f) % 1.0f;
                        // Longitude plus pi/2 lies in (-pi/2, 3pi/2], so after the offset the
                        // fraction is positive and % 1.0 maps it into [0, 1). Example: atan2 = 0
                        // gives 1.5 * 0.5 = 0.75 of the width, and atan2 = pi gives 0.25.
                        float texX = mRenderTarget.width * ((INVERSE_PI * longitudeLambda + 1.0f) * 0.5f % 1.0f);
                        float texY = mRenderTarget.height * latitudePhi;

                        // Bilinear filtering, wrapping around the edges
                        int left = (int) texX;
                        int top = (int) texY;
                        float fracX = texX - (float) Math.floor(texX);
                        float fracY = texY - (float) Math.floor(texY);
                        int right = left + 1;
                        int bottom = top + 1;
                        // The neighbour beyond the last column or row wraps to index 0.
                        if (right == mRenderTarget.width) {
                            right = 0;
                        }
                        if (bottom == mRenderTarget.height) {
                            bottom = 0;
                        }
                        // Byte offset = (row * width + column) * 4. Example: width 2048, row 3 and
                        // column 10 give (6144 + 10) * 4 = 24616.
                        int indexA = (mRenderTarget.width * top + left) << 2;
                        mPixelA[0] = texturePixels.get(indexA);
                        mPixelA[1] = texturePixels.get(indexA + 1);
                        mPixelA[2] = texturePixels.get(indexA + 2);
                        int indexB = (left + mRenderTarget.width * bottom) << 2;
                        mPixelB[0] = texturePixels.get(indexB);
                        mPixelB[1] = texturePixels.get(indexB + 1);
                        mPixelB[2] = texturePixels.get(indexB + 2);
                        int indexC = (mRenderTarget.width * top + right) << 2;
                        mPixelC[0] = texturePixels.get(indexC);
                        mPixelC[1] = texturePixels.get(indexC + 1);
                        mPixelC[2] = texturePixels.get(indexC + 2);
                        int indexD = (bottom * mRenderTarget.width + right) << 2;
                        mPixelD[0] = texturePixels.get(indexD);
                        mPixelD[1] = texturePixels.get(indexD + 1);
                        mPixelD[2] = texturePixels.get(indexD + 2);
                        // A and B are the two rows at column left, and C and D the same rows at
                        // column right; blending by fracY and then fracX gives the bilinear
                        // result.
                        mixPixel(mPixelA, mPixelB, fracY, mMixLeft);
                        mixPixel(mPixelC, mPixelD, fracY, mMixRight);
                        mixPixel(mMixLeft, mMixRight, fracX, out);
                        // Writes R, G and B, then 0 as the fourth byte, in the RGBA byte order
                        // that copyPixelsFromBuffer reads for ARGB_8888.
                        pixelBuffer.put(out[0]);
                        pixelBuffer.put(out[1]);
                        pixelBuffer.put(out[2]);
                        pixelBuffer.put((byte) 0);
                        x++;
                        u += stepX;
                    }
                    // Posts one progress update per row. Example: row 512 of 1024 reports 50.
                    if (dlg != null) {
                        int progress = y * 100 / outputHeight;
                        activity.runOnUiThread(new SetProgressRunnable(dlg, progress));
                    }
                    y++;
                    v += stepY;
                }
                // Nanoseconds are cut to whole milliseconds before being turned into seconds.
                Log.i("MiniPlanet", "Generate the planet in " + (System.nanoTime() - startTime) / 1000000L / 1000.0f
                        + " seconds");

                // Create the output image
                pixelBuffer.rewind();
                // The rewind just above is needed because put advanced the buffer to its end, and
                // copyPixelsFromBuffer reads from the current position.
                output = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
                output.copyPixelsFromBuffer(pixelBuffer);
            } else {
                // Initialize the intermediate FrameBufferObject
                RenderTexture mOutputTexture = new RenderTexture();
                mOutputTexture.width = outputWidth;
                mOutputTexture.height = outputHeight;
                // The temporary framebuffer matches the requested size, so the output is not
                // limited by the view size.
                mOutputTexture.create();

                mOutputTexture.bindFramebuffer();
                try {
                    // The flip is needed because glReadPixels returns the bottom row first while
                    // Bitmap row 0 is the top.
                    renderFrame(outputWidth, outputHeight, true);
                    // Save the output image
                    GLES20.glFinish();

                    // glFinish just above waits for the draw to complete before the pixels are
                    // read back.
                    ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(outputWidth * outputHeight << 2).order(
                            ByteOrder.nativeOrder());
                    GLES20.glReadPixels(0, 0, outputWidth, outputHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

                    // Create the output image
                    pixelBuffer.rewind();
                    output = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
                    output.copyPixelsFromBuffer(pixelBuffer);
                } finally {
                    // Runs even on failure, so the default framebuffer is bound again and the
                    // temporary one is destroyed.
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

                    // Delete the temporary buffers
                    mOutputTexture.destroy();
                }
            }
            return output;
        } catch (OutOfMemoryError er) {
            Log.e("MiniPlanet", "Exception: " + er.toString());
            er.printStackTrace();
            return null;
        } catch (Exception e) {
            Log.e("MiniPlanet", "Exception: " + e.toString());
            e.printStackTrace();
            return null;
        }
    }
}
