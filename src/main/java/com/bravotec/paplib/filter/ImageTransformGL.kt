/*
 * Base class for filters that draw an image with a GLSL fragment shader. It also holds the shader
 * snippets those shaders can include and the 3x3 matrix helpers that build their coordinate
 * transforms. Before rendering, preEval estimates the output bitmap size and cost from the source
 * type and the width, height and aspect_ratio pre-arguments, working through getAspectRatio and
 * the getOutputDimensions overloads. A MultiPassHandler from getPassHandler chooses the program
 * source and counts passes through passReady and endPass. The companion's init block registers
 * every named include with GLUtilities when the class is first initialised, so shader sources can
 * refer to these includes after that.
 */
package com.bravotec.paplib.filter

import android.graphics.RectF
import android.renderscript.Matrix3f
import android.renderscript.Matrix4f
import com.bravotec.paplib.engine.Task
import com.bravotec.paplib.filter.type.Bitmap
import com.bravotec.util.Bitmaps
import com.bravotec.util.Dimensions
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import com.bravotec.util.MathUtils
import java.io.IOException
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Subclasses supply completeProgram and getProgramUid and normally override getProgramFileName.
 * Every other hook has a pass-through or single-pass default.
 */
abstract class ImageTransformGL : ImageTransform() {

    internal open var LOG = false


    /**
     * Loads the shader text of the raw resource named fileName, looked up in the app's own
     * package. Resources.getIdentifier yields 0 for an unknown name, and openRawResource then
     * throws Resources.NotFoundException, so an empty or wrong name fails here. An IOException
     * while reading is rethrown as a RuntimeException that carries this filter's name.
     */
    fun getProgramStringFromFile(evalContext: EvalContext, fileName: String) : String {
        val res = evalContext.context.resources
        val stream = res.openRawResource(res.getIdentifier(fileName, "raw", evalContext.context.packageName))
        try {
            return GLUtilities.getCodeFromInputStream(stream, evalContext)
        } catch (e: IOException) {
            throw RuntimeException("Could not load shader program for " + name)
        }

    }

    /**
     * The default only asks the pass handler, so an override here takes over the choice of source
     * for every pass.
     */
    open fun getProgramString(args: HashMap<String, Value>, evalContext: EvalContext, passHandler: MultiPassHandler) : String {
        return passHandler.getProgramString(args, evalContext)
    }

    open fun getPassHandler() : MultiPassHandler {
        return MultiPassHandler()
    }

    /**
     * Holds the state of one render's passes. pass starts at 0 and changes only in endPass, so
     * with these defaults passReady is true exactly once and the filter renders a single pass.
     * Multi-pass subclasses override passReady and getProgramString to branch on pass.
     */
    open inner class MultiPassHandler {
        var pass = 0
        @Throws(EvalException::class)
        open fun passReady(args: HashMap<String, Value>) : Boolean {
            return pass==0
        }
        /**
         * With the default handler, every pass reads its source from getProgramFileName, which
         * must name an existing raw resource.
         */
        open fun getProgramString(args: HashMap<String, Value>, evalContext: EvalContext) : String {
            return getProgramStringFromFile(evalContext, getProgramFileName())
        }
        /**
         * pass changes only here, so passReady's answer depends on how many times this has been
         * called.
         */
        open fun endPass(args: HashMap<String, Value>) {
            pass++
        }
        @Throws(EvalException::class)
        open fun getProgramUid(args: HashMap<String, Value>) : Long {
            return this@ImageTransformGL.getProgramUid(args)
        }
    }

    /**
     * Computes the output type and a cost estimate without touching pixels. A missing source
     * argument is treated as a plain Bitmap type with no known size.
     */
    override fun preEval(args: HashMap<String, PreValue>, evalContext: EvalContext): PreValue {
        val srcArg = args["source"]
        val srcType = if (srcArg!=null) getResultType(srcArg.type) else Bitmap.INSTANCE

        val executionTimeModel = computationTimeModel

        // The -1 defaults mark a dimension as not requested. getOutputDimensions takes its
        // fixed-size path only when both are positive.
        val desiredOutWidth = Filter.getFloatPreValue("width", args, -1f).toInt()
        val desiredOutHeight = Filter.getFloatPreValue("height", args, -1f).toInt()
        var srcWidth = -1
        var srcHeight = -1
        // The source size is used only when the result type is a Bitmap and both its width and
        // height are known. Otherwise both stay -1, and getOutputDimensions skips its input-size
        // path.
        if (srcType is Bitmap && srcType.width!=null && srcType.height!=null) {
            srcWidth = srcType.width!!
            srcHeight = srcType.height!!
        }

        // A non-positive aspect_ratio means no ratio is forced. getAspectRatio then derives one
        // from the source size, widened by any borders from getExternalBordersPre.
        val aspectRatio = Filter.getFloatPreValue("aspect_ratio", args, -1f)
        val outputDims = getOutputDimensions(desiredOutWidth, desiredOutHeight,
                srcWidth, srcHeight, evalContext.maxBitmapSize, getAspectRatio(aspectRatio, srcWidth.toFloat(), srcHeight.toFloat(), getExternalBordersPre(args)))

        // The output type always carries concrete dimensions, even when the source size was
        // unknown.
        val outputType = Bitmap(outputDims.width, outputDims.height)

        // Cost is estimated for the pixel count capped at maxBitmapSize. For example, a 4000x3000
        // output with a cap of 4,000,000 is costed as 4,000,000 pixels, not 12,000,000.
        val estimatedTime = executionTimeModel.getComputationTimeEstimate(Math.min(outputDims.width*outputDims.height, evalContext.maxBitmapSize))

        // Only the output type and the time estimate are set at this stage; the first two PreValue
        // fields stay null.
        return PreValue(null, null, outputType, estimatedTime)
    }

    override fun getOutputSize(inputWidth: Int, inputHeight: Int, maxPixelCount: Int, args: HashMap<String, PreValue>): Dimensions {
        // With no aspect_ratio pre-argument, the input's own width/height ratio is the default, so
        // the output keeps the input's shape.
        return getOutputDimensions(inputWidth, inputHeight, maxPixelCount, Filter.getFloatPreValue("aspect_ratio", args, inputWidth/inputHeight.toFloat()))
    }
    /**
     * A maxPixelCount of 0 means keep the input's pixel count. Bitmaps.getDimensionsWithMaxLength
     * shapes the size, with GLFrameBufferWorker.maxTextureSize passed as the length limit.
     */
    open fun getOutputDimensions(inputWidth: Int, inputHeight: Int, maxPixelCount: Int, aspectRatio: Float) : Dimensions {
        val inputSize = inputWidth * inputHeight
        val desiredSize = if (maxPixelCount == 0) inputSize else maxPixelCount
        return Bitmaps.getDimensionsWithMaxLength(aspectRatio, desiredSize, GLFrameBufferWorker.maxTextureSize)
    }
    /**
     * Picks the size in three steps. First, two positive hard dimensions win. Otherwise a known
     * input size is kept or rescaled. Failing both, a default pixel count is shaped by the ratio.
     * In every step, a negative aspectRatio means no ratio is forced.
     */
    open fun getOutputDimensions(hardWidth:Int, hardHeight:Int, inputWidth: Int, inputHeight: Int,
                                 maxPixelCount: Int, aspectRatio: Float) : Dimensions {

        // In this case the input size and aspectRatio are ignored.
        if (hardWidth>0 && hardHeight>0) {
            // get the maximum rect size with that desired aspect ratio fitting in maxPixelCount
            return Bitmaps.getDimensions(hardWidth, hardHeight, -1, -1, maxPixelCount)
        }

        if (inputWidth>0 && inputHeight>0) {

            val inputSize = inputWidth * inputHeight
            val inputAspectRatio = inputWidth / inputHeight.toFloat()

            // The input size is returned unchanged when two tests pass. The ratio must be
            // unforced, or match the input's ratio within 2/sqrt(maxPixelCount). The budget must
            // be 0, or match the input's pixel count with tolerance argument 0.01. For a budget of
            // 1,000,000 the ratio tolerance argument is 2/1000 = 0.002, and it grows as the budget
            // shrinks.
            if ((aspectRatio<0 || MathUtils.approxEqual(aspectRatio.toDouble(), inputAspectRatio.toDouble(), 2.0/sqrt(maxPixelCount.toDouble()))) &&
                (maxPixelCount==0 || MathUtils.approxEqual(inputSize.toDouble(), maxPixelCount.toDouble(), 0.01))) {
                return Dimensions(inputWidth, inputHeight)
            }
            // Otherwise the size is rescaled to the budget, or to the input's own pixel count when
            // the budget is 0. It keeps the forced ratio or, if none is forced, the input's ratio.
            val desiredSize = if (maxPixelCount == 0) inputSize else maxPixelCount
            return Bitmaps.getDimensionsWithMaxLength(if (aspectRatio<0) inputAspectRatio else aspectRatio, desiredSize, GLFrameBufferWorker.maxTextureSize)
        }
        // With no known input size, 1048576 pixels is the fallback budget, and a square ratio is
        // used when none is forced.
        val desiredSize = if (maxPixelCount>0) maxPixelCount else 1048576
        return Bitmaps.getDimensions(if (aspectRatio<0) 1f else aspectRatio, desiredSize)
    }

    /**
     * Returns true for every GL transform unless a subclass overrides it.
     */
    override fun isBlendable(): Boolean {
        return true
    }

    /**
     * True only for the three scale/position pairs of the same transform. For example,
     * ("model_scale", "model_y") is linked, while ("view_scale", "model_x") is not.
     */
    override fun isGeometricallyLinked(argScale: String, argPosition: String): Boolean {
        return (argScale == "view_scale" && (argPosition == "view_x" || argPosition == "view_y")) ||
                (argScale == "model_scale" && (argPosition == "model_x" || argPosition == "model_y")) ||
                (argScale == "tex_scale" && (argPosition == "tex_x" || argPosition == "tex_y"))
    }

    /**
     * The default names no resource. The default MultiPassHandler loads this name, so a subclass
     * relying on that handler must return a real raw resource name.
     */
    open fun getProgramFileName(): String {
        return ""
    }

    /**
     * The default returns the source bitmap unchanged, null included.
     */
    open fun preProcess(task: Task?, source: android.graphics.Bitmap?, args: HashMap<String, Value>, evalContext: EvalContext) : android.graphics.Bitmap? {
        return source
    }
    /**
     * Same pass-through default for the result bitmap; overrides may throw EvalException.
     */
    @Throws(EvalException::class)
    open fun postProcess(task: Task?, source: android.graphics.Bitmap?, args: HashMap<String, Value>, evalContext: EvalContext) : android.graphics.Bitmap? {
        return source
    }

    /**
     * A positive forced ratio is returned as is. Otherwise the result is the ratio of the image
     * after external borders are added. Top and bottom are fractions of the final height, so
     * height grows by 1/(1-top-bottom), and left and right are multiples of that final height
     * added to the width. Example: 100x80 with top and bottom 0.1 each and sides 0.05 each gives
     * height 80/0.8 = 100, width 100 + 0.1*100 = 110, ratio 1.1.
     */
    fun getAspectRatio(forcedAspectRatio:Float, outImageWidth: Float, outImageHeight: Float, externalBorders: RectF?) : Float {
        if (forcedAspectRatio>0) {
            return forcedAspectRatio
        }
        var width = outImageWidth
        var height = outImageHeight

        if (externalBorders!=null) {
            val hFactor = 1f - (externalBorders.top+externalBorders.bottom)
            height = outImageHeight / hFactor
            width += (externalBorders.left + externalBorders.right) * height
        }

        // A zero height gives -1, the same marker that means no ratio elsewhere in this class.
        if (height==0f) {
            return -1f
        }

        return width / height
    }

    /**
     * The inverse of getAspectRatio: it strips the borders off a bordered size and returns the
     * inner image's ratio. With the same borders as above, 110x100 gives (110 - 0.1*100)/(100*0.8)
     * = 100/80 = 1.25, which is the original 100x80 ratio.
     */
    fun getInternalAspectRatio(imageWidth: Float, imageHeight: Float, externalBorders:RectF?) : Float {
        if (externalBorders == null) {
            return imageWidth / imageHeight
        }
        val hFactor = 1f - (externalBorders.top+externalBorders.bottom)
        return (imageWidth - (externalBorders.left+externalBorders.right) * imageHeight) / (imageHeight * hFactor)

    }

    /**
     * Subclass step that completes the given program for the evaluated arguments and the output
     * size, which arrives as floats.
     */
    @Throws(EvalException::class)
    abstract fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext)
    /**
     * The default pass handler returns this value unchanged as the id of its program.
     */
    @Throws(EvalException::class)
    abstract fun getProgramUid(args: HashMap<String, Value>): Long

    /**
     * Borders as known before evaluation. null means none, and getAspectRatio then uses the source
     * size unchanged.
     */
    open fun getExternalBordersPre(args: HashMap<String, PreValue>) : RectF? {
        return null
    }
    /**
     * Borders from the evaluated arguments. null means none, which getFitAndBorderTransform treats
     * as no extra scale or shift.
     */
    @Throws(EvalException::class)
    open fun getExternalBorders(args: HashMap<String, Value>) : RectF? {
        return null
    }

    companion object {

        /**
         * Each include is registered under a name that shader sources can refer to. Plain strings
         * are fixed text, while lambdas build their text from stringSubstitutions, reading its
         * strings by index. GLSL requires a function to be declared before it is called, so an
         * include that uses another, such as "hsl" using fmod from "math", has to come after it in
         * a program.
         */
        init {
            // Shared constants and angle helpers. fmod is a floored modulo whose result takes the
            // sign of y, so fmod(-1.0, 3.0) is 2.0. getVecAngle returns an angle between -π and π.
            // It uses acos when |x| < |y| and asin otherwise, which keeps the inverse function's
            // argument within about 0.71 in magnitude. For example, (0,-1) gives -π/2, (-1,0)
            // gives -π, and a zero length gives 0.
            GLUtilities.addInclude("math",
                """
#define M_PI 3.1415926535897932384626433832795
#define M_2PI 6.283185307179586
#define M_4PI 12.566370614359172
#define M_E 2.718281828459045
#define SQRT3 1.7320508075688772
#define SQRT3_2 0.8660254037844386

float fmod(float x, float y) {
    return x - y * floor(x/y);
}


float getVecAngle(vec2 u, float len) {
    if (len == 0.0) return 0.0;
    if (abs(u.x)<abs(u.y)) {
        float angle = acos(u.x/len);
        if (u.y < 0.0) angle = - angle;
        return angle;
    }
    float angle = asin(u.y/len);
    if (u.x < 0.0) angle = - angle + (u.y>0.0?M_PI:-M_PI);
    return angle;
}

float getVecAngle(vec2 u) {
    return getVecAngle(u, length(u));
}
""")

            // Declarations shared by most shaders: the output size, and textures 0 and 8, each
            // with a 3x3 transform and a proj function that maps a coordinate into that texture.
            // blend reads texture 0 as the image it mixes back in and texture 8 as the mask. Also
            // declared are the blend, antialias, perspective, model, view and aspect uniforms and
            // the v_OutCoordinate varying.
            GLUtilities.addInclude("commonvar",
                """
uniform vec2 u_outDim;

uniform sampler2D u_Tex0;
uniform mat3 u_Tex0Transform;
uniform vec2 u_Tex0Dim;
vec2 proj0(vec2 coord) {
    return vec2(u_Tex0Transform * vec3(coord, 1.0));
}

uniform sampler2D u_Tex8;
uniform mat3 u_Tex8Transform;
uniform vec2 u_Tex8Dim;
vec2 proj8(vec2 coord) {
    return vec2(u_Tex8Transform * vec3(coord, 1.0));
}

uniform int u_BlendType;
uniform int u_InvertArea;
uniform int u_Antialias;
uniform float u_Perspective;

uniform mat3 u_ModelTransform;
uniform mat3 u_ViewTransform;
uniform float u_AspectRatio;

varying vec2 v_OutCoordinate;
""")

            // perspective treats a u_Perspective of 10000 or more as off and returns u unchanged.
            // Otherwise it remaps y through a projection with a fixed depth Z of 4 and scales x by
            // the resulting depth. perspectiveFit applies the same mapping, then rescales y so
            // that u.y = -1 and 1 land back on -1 and 1, and divides x by its scale at u.y = -1.
            GLUtilities.addInclude("perspective",
                """
vec2 perspective(vec2 u) {
    if (u_Perspective < 10000.0) {
        float Z = 4.0;
        //float Zp = Z * -u_Perspective;
        float z = Z*u.y / (-Z*u_Perspective - u.y);

        return vec2(u.x * (z + Z) / Z, z * -u_Perspective);
    }

    return u;
}
vec2 perspectiveFit(vec2 u) {
    if (u_Perspective < 10000.0) {
        float Z = 4.0;
        //float Zp = Z * -u_Perspective;
        float z = Z*u.y / (-Z*u_Perspective - u.y);

        float maxZ = -Z / (Z*-u_Perspective + 1.0);
        float minZ = Z / (Z*-u_Perspective - 1.0);
        float maxX = (maxZ + Z) / Z;
        float minY = maxZ * -u_Perspective;
        float maxY = minZ * -u_Perspective;

        float dy = z * -u_Perspective;
        dy = (dy-minY)/(maxY-minY)*2.0-1.0;

        float dx = u.x * (z + Z) / Z;
        dx = dx/maxX;

        return vec2(dx, dy);
    }

    return u;
}""")
            // inEqTriangle is true inside an equilateral triangle of side 1 centred on the origin.
            // Its base of width 1 lies on u.y = SQRT3_2/3 and its apex at u.y = -2*SQRT3_2/3. The
            // strict > test leaves points on the slanted edges outside. It needs the "math"
            // constants.
            GLUtilities.addInclude("shape_eq_triangle",
                """
bool inEqTriangle(vec2 u) {
    float y = SQRT3_2/3.0 - u.y;

    float h = SQRT3_2;
    float ax = abs(u.x);
    if (ax<=0.5 && y>=0.0 && y<=h) {
        return ((0.5-ax)*SQRT3 > y);
    }
    return false;
}""")
            // Returns (a, d): d is the distance from the origin, and a runs from 0 to 2 once per
            // 1/u_Count of a full turn, so each polygon side gets one cycle. Adding 100.0, an even
            // number, leaves fmod(..., 2.0) unchanged. When u_Variability is non-zero, the angle
            // is shifted by u_Variability*0.02 times a smooth noise value in 0..1. u_Variability
            // and u_Count must be declared by the program, and "math" and "random" must come
            // first.
            GLUtilities.addInclude("polygon",
                """
vec2 getPolygonAngleDistance(vec2 u) {
    float d = length(u);
    float angle = -M_PI/2.0 + getVecAngle(u, d);

    if (u_Variability != 0.0) {
        float k = angle/M_PI * 20.0;
        angle += u_Variability * 0.02 * interpolatedRand2(vec2(k, 0.0)).x;
    }

    float a = fmod(angle/M_PI * u_Count + 100.0, 2.0);
    return vec2(a, d);
}""")
            // Two rectangular lattices of period (1, √3), offset by half a period, together hold
            // the centres of a hexagonal tiling. Each function picks the closer of the two nearest
            // centres, so hv is the offset from that centre and id = v - hv is the centre itself.
            // hexDist is the hexagonal norm, which is 0.5 on a cell edge. hexPolarCoords returns
            // atan(hv.x, hv.y) and 0.5 - hexDist, which is 0.5 at a centre and 0 on an edge.
            GLUtilities.addInclude("hexagon",
                """
float hexDist(vec2 p) {
    p = abs(p);
    return max(p.x, dot(p, normalize(vec2(1.0, SQRT3))));
}

vec4 hexPolarCoords(vec2 v) {
    vec2 r = vec2(1.0, SQRT3);
    vec2 h = r/2.0;
    vec2 a = vec2(fmod(v.x, r.x), fmod(v.y, r.y))-h;
    vec2 b = vec2(fmod(v.x-h.x, r.x), fmod(v.y-h.y, r.y))-h;
    vec2 hv = length(a)<length(b) ? a : b;
    float x = atan(hv.x, hv.y);
    float y = 0.5-hexDist(hv);
    vec2 id = v-hv;
    return vec4(x, y, id);
}

vec4 hexCoords(vec2 v) {
    vec2 r = vec2(1.0, SQRT3);
    vec2 h = r/2.0;
    vec2 a = vec2(fmod(v.x, r.x), fmod(v.y, r.y))-h;
    vec2 b = vec2(fmod(v.x-h.x, r.x), fmod(v.y-h.y, r.y))-h;
    vec2 hv = length(a)<length(b) ? a : b;
    vec2 id = v-hv;
    return vec4(hv, id);
}""")

            // blend uses the mask only when u_BlendType is 1. The mask's mean RGB k, inverted when
            // u_InvertArea is 1, mixes from the input texel (k=0) to the computed colour (k=1).
            // For example, a mask of (0.2, 0.4, 0.6) gives k = 0.4, or 0.6 inverted. Any other
            // type returns outc unchanged. getMaskedParameter scales a value by the same k, but
            // only for blend type 101.
            GLUtilities.addInclude("commonfun",
                """
vec4 blend(vec4 outc, vec2 pos) {
    if (u_BlendType == 1) {
        vec4 inc = texture2D(u_Tex0, proj0(pos));
        vec4 mask = texture2D(u_Tex8, proj8(pos));
        float k = (mask.r + mask.g + mask.b) / 3.0;
        if (u_InvertArea==1) k = 1.0-k;
        return mix(inc, outc, k);
    }
    else {
        return outc;
    }
}

float getMaskedParameter(float baseValue, vec2 outPos) {
    if (u_BlendType==101) {
        vec4 mask = texture2D(u_Tex8, proj8(outPos));
        float k = (mask.r + mask.g + mask.b) / 3.0;
        if (u_InvertArea==1) k = 1.0-k;
        return baseValue * k;
    }
    return baseValue;
}
""")

            // sineMix is a cosine crossfade whose weights (1+cos kπ)/2 and (1-cos kπ)/2 sum to 1,
            // giving val1 at k=0, val2 at k=1 and their mean at k=0.5. The surface functions
            // recentre four lattice hashes to -0.5..0.5 and crossfade them, first along y and then
            // along x. The seeded form first passes each corner through varyVecNoiseSmoothly. Both
            // call into "random", which must come first.
            GLUtilities.addInclude("smoothrandom",
                """
vec2 sineMix(vec2 val1, vec2 val2, float k) {
    return val1*(1.0+cos(k*M_PI))*0.5 + val2*(1.0+cos((1.0-k)*M_PI))*0.5;
}

vec2 sineSurfaceRand2(vec2 v) {
    vec2 u00 = floor(v);
    vec2 u01 = vec2(floor(v.x), ceil(v.y));
    vec2 u10 = vec2(ceil(v.x), floor(v.y));
    vec2 u11 = ceil(v);

    vec2 r00 = rand2(u00)-vec2(0.5, 0.5);
    vec2 r01 = rand2(u01)-vec2(0.5, 0.5);
    vec2 r10 = rand2(u10)-vec2(0.5, 0.5);
    vec2 r11 = rand2(u11)-vec2(0.5, 0.5);

    return sineMix(
            sineMix(r00, r01, fract(v.y)),
            sineMix(r10, r11, fract(v.y)),
            fract(v.x));
}

vec2 sineSurfaceRand2Seeded(vec2 v, float seed) {
    vec2 u00 = floor(v);
    vec2 u01 = vec2(floor(v.x), ceil(v.y));
    vec2 u10 = vec2(ceil(v.x), floor(v.y));
    vec2 u11 = ceil(v);

    vec2 r00 = varyVecNoiseSmoothly(rand2(u00), seed)-vec2(0.5, 0.5);
    vec2 r01 = varyVecNoiseSmoothly(rand2(u01), seed)-vec2(0.5, 0.5);
    vec2 r10 = varyVecNoiseSmoothly(rand2(u10), seed)-vec2(0.5, 0.5);
    vec2 r11 = varyVecNoiseSmoothly(rand2(u11), seed)-vec2(0.5, 0.5);

    return sineMix(
            sineMix(r00, r01, fract(v.y)),
            sineMix(r10, r11, fract(v.y)),
            fract(v.x));
}
""")

            // rand and rand2 are sine-based hashes with values in [0,1). varyNoiseSmoothly returns
            // the input noise at k=0, since (1 + cos(acos(2n-1)))/2 = n, and then oscillates
            // within 0..1 at a per-noise frequency in [0.5, 1.5). rand2relSeeded with seed 0
            // matches rand2rel up to rounding. perlinDisplace adds count noise octaves, each
            // rescaled to -1..1, halving the amplitude and multiplying the frequency by 2.2 each
            // time. The total offset therefore stays below twice intensity, and a count of 0
            // returns u.
            GLUtilities.addInclude("random",
                """
float rand(float x) {
    return fract(sin(x * 43758.5453));
}

vec2 rand2(vec2 v) {
    float x = fract(sin(dot(v.xy ,vec2(12.9898,78.233))) * 43758.5453);
    float y = fract(sin(dot(vec2(x, v.x) ,vec2(12.9898,78.233))) * 43758.5453);
    return vec2(x, y);
}

float varyNoiseSmoothly(float noise, float k) {
    float phase = acos(2.0*noise-1.0);
    float freq = fract(noise*16.0) + 0.5;
    return (1.0+cos(phase+freq*k))*0.5;
}

vec2 varyVecNoiseSmoothly(vec2 noise, float k) {
    return vec2(varyNoiseSmoothly(noise.x, k), varyNoiseSmoothly(noise.y, k));
}


vec2 interpolatedRand2(vec2 v) {
    float fractY = fract(v.y);
    return mix(
        mix(rand2(floor(v)), rand2(vec2(floor(v.x), ceil(v.y))), fractY),
        mix(rand2(vec2(ceil(v.x), floor(v.y))), rand2(ceil(v)), fractY),
        fract(v.x) );
}

vec2 rand2rel(vec2 co) {
    float x = fract(sin(dot(co.xy ,vec2(12.9898,78.233))) * 43758.5453);
    float y = fract(sin(dot(vec2(x, co.x) ,vec2(12.9898,78.233))) * 43758.5453);
    return vec2(x, y)-vec2(0.5, 0.5);
}

vec2 rand2relSeeded(vec2 co, float seed) {
    return varyVecNoiseSmoothly(rand2(co), seed)-0.5;
}

vec2 perlinDisplace(vec2 u, int count, float intensity) {
    float s = 1.0;
    float maxDisplacement = intensity; //pow(intensity*0.01, 2);

    vec2 totalDisp = vec2(0.0);

    for(int i = 0; i<count; ++i) {
        vec2 disp = interpolatedRand2(u*s);
        totalDisp += maxDisplacement * (disp - vec2(0.5, 0.5))*2.0;

        maxDisplacement *= 0.5;
        s *= 2.2;
    }

    return u + totalDisp;
}
""")

            // Three-channel seeded noise built on varyNoiseSmoothly from "random". rand3 chains a
            // third hash from y and v.y. interpolatedRand3Seeded blends the four lattice corners
            // with smoothstep weights, so the blend's slope is zero across each lattice line, and
            // the values stay within -0.5..0.5.
            GLUtilities.addInclude("rand3",
                """
    vec3 varyVecNoiseSmoothly3(vec3 noise, float k) {
        return vec3(varyNoiseSmoothly(noise.x, k), varyNoiseSmoothly(noise.y, k), varyNoiseSmoothly(noise.z, k));
    }

    vec3 rand3(vec2 v) {
        float x = fract(sin(dot(v.xy ,vec2(12.9898,78.233))) * 43758.5453);
        float y = fract(sin(dot(vec2(x, v.x) ,vec2(12.9898,78.233))) * 43758.5453);
        float z = fract(sin(dot(vec2(y, v.y) ,vec2(12.9898,78.233))) * 43758.5453);
        return vec3(x, y, z);
    }

    vec3 rand3relSeeded(vec2 co, float seed) {
        return varyVecNoiseSmoothly3(rand3(co), seed)-0.5;
    }

    vec3 interpolatedRand3Seeded(vec2 v, float seed) {
        float sfractY = smoothstep(0.0, 1.0, fract(v.y));
        return mix(
                mix(rand3relSeeded(floor(v), seed), rand3relSeeded(vec2(floor(v.x), ceil(v.y)), seed), sfractY),
                mix(rand3relSeeded(vec2(ceil(v.x), floor(v.y)), seed), rand3relSeeded(ceil(v), seed), sfractY),
                smoothstep(0.0, 1.0, fract(v.x)) );
    }""")

            // Declares a vec2 uniform array named by strings[0], with the length from strings[1]
            // capped at half of GLFrameBufferWorker.maxArraySize. For example, with a maxArraySize
            // of 128, a requested length of 100 declares 64 entries. A non-numeric length makes
            // Integer.parseInt throw NumberFormatException.
            GLUtilities.addInclude("capped_vec2array", { stringSubstitutions ->
                val size = Integer.parseInt(stringSubstitutions.strings[1].toString())
                val capped = min(GLFrameBufferWorker.maxArraySize/2, size)
                "uniform vec2 ${stringSubstitutions.strings[0]}[$capped];"
            })

            // Declares texture N, where N is strings[0], with the same sampler, transform, size
            // and projN helper that "commonvar" spells out for 0 and 8. "bkg3d2" needs it with N =
            // 2. Using it with 0 or 8 next to "commonvar" would declare those names twice, which
            // GLSL rejects.
            GLUtilities.addInclude("tex", { stringSubstitutions ->
                """uniform sampler2D u_Tex${stringSubstitutions.strings[0]};
uniform mat3 u_Tex${stringSubstitutions.strings[0]}Transform;
uniform vec2 u_Tex${stringSubstitutions.strings[0]}Dim;
vec2 proj${stringSubstitutions.strings[0]}(vec2 coord) {
    return vec2(u_Tex${stringSubstitutions.strings[0]}Transform * vec3(coord, 1.0));
}
"""
            })

            // RGB to HSL, with hue in degrees in [0,360), saturation and lightness in 0..1, and
            // alpha carried through. HSLtoRGB wraps the hue with fmod before dividing by 360, and
            // clamps each channel to 0..1. Round trip of pure red: the maximum is r, giving hue 0,
            // l = 0.5 and s = 1. Going back, q = 1 and p = 0, so red gets q while green and blue
            // get p, giving (1,0,0). It needs fmod from "math".
            GLUtilities.addInclude("hsl", { stringSubstitutions ->
                """
    vec4 RGBtoHSLfromFloats(float r, float g, float b, float a)
{
    //	Minimum and Maximum RGB values are used in the HSL calculations
    float mini = min(r, min(g, b));
    float maxi = max(r, max(g, b));

    //  Calculate the Hue
    float h = 0.0; // 98

    if (maxi == mini)
        h = 0.0;
    else if (maxi == r)
        h = fmod(((60.0 * (g - b) / (maxi - mini)) + 360.0), 360.0);
    else if (maxi == g)
        h = (60.0 * (b - r) / (maxi - mini)) + 120.0;
    else if (maxi == b)
        h = (60.0 * (r - g) / (maxi - mini)) + 240.0;

    //  Calculate the Luminiance
    float l = (maxi + mini) / 2.0;

    //  Calculate the Saturation
    float s = 0.0;

    if (maxi == mini)
        s = 0.0;
    else if (l <= 0.5)
        s = (maxi - mini) / (maxi + mini);
    else
        s = (maxi - mini) / (2.0 - maxi - mini);

    vec4 hsl;
    hsl.r = h;
    hsl.g = s;
    hsl.b = l;
    hsl.a = a;
    return hsl;
}

vec4 RGBtoHSL(vec4 inc)
{
    //  Get RGB values in the range 0 - 1
    float r = inc.r;
	float g = inc.g;
	float b = inc.b;

    //	Minimum and Maximum RGB values are used in the HSL calculations
    float mini = min(r, min(g, b));
    float maxi = max(r, max(g, b));

    //  Calculate the Hue
    float h = 0.0;

    if (maxi == mini)
        h = 0.0;
    else if (maxi == r)
        h = fmod(((60.0 * (g - b) / (maxi - mini)) + 360.0), 360.0);
    else if (maxi == g)
        h = (60.0 * (b - r) / (maxi - mini)) + 120.0;
    else if (maxi == b)
        h = (60.0 * (r - g) / (maxi - mini)) + 240.0;

    //  Calculate the Luminiance
    float l = (maxi + mini) / 2.0;

    //  Calculate the Saturation
    float s = 0.0;

    if (maxi == mini)
        s = 0.0;
    else if (l <= 0.5)
        s = (maxi - mini) / (maxi + mini);
    else
        s = (maxi - mini) / (2.0 - maxi - mini);

    vec4 hsl;
    hsl.r = h;
    hsl.g = s;
    hsl.b = l;
    hsl.a = inc.a;
    return hsl;
}

float hueToRGB(float p, float q, float h)
{
    if (h < 0.0) h += 1.0;

    if (h > 1.0 ) h -= 1.0;

    if (6.0 * h < 1.0)
    {
        return p + ((q - p) * 6.0 * h);
    }

    if (2.0 * h < 1.0 )
    {
        return  q;
    }

    if (3.0 * h < 2.0)
    {
        return p + ( (q - p) * 6.0 * ((2.0 / 3.0) - h) );
    }

    return p;
}

vec4 HSLtoRGB(vec4 inc) {
    //  Formula needs all values between 0 - 1.
    float h = fmod(inc.r, 360.0);
    h /= 360.0;
    float s = inc.g;
    float l = inc.b;

    float q = 0.0;

    if (l < 0.5)
        q = l * (1.0 + s);
    else
        q = (l + s) - (s * l);

    float p = 2.0 * l - q;

    float r = max(0.0, hueToRGB(p, q, h + (1.0 / 3.0)));
    float g = max(0.0, hueToRGB(p, q, h));
    float b = max(0.0, hueToRGB(p, q, h - (1.0 / 3.0)));

    vec4 outc;
    outc.r = min(r, 1.0);
    outc.g = min(g, 1.0);
    outc.b = min(b, 1.0);
    outc.a = inc.a;

    return outc;
}"""
            })

            // alterHue shifts the hue by delta*180 degrees, so delta 1 is half a turn; HSLtoRGB
            // wraps hues past 360. "hsl" must come first.
            GLUtilities.addInclude("hsltools", { stringSubstitutions ->
                """
vec4 alterHue(vec4 c, float delta) {
    vec4 hsl = RGBtoHSL(c);
    hsl.x += delta*180.0;
    return HSLtoRGB(hsl);
}
"""
            })

            // The first colorize takes the target's hue and blends saturation toward the target's
            // by the saturation factor; a grey target forces saturation 0. It bends lightness by
            // gamma 2^((0.5 - target lightness)*2). Target lightness 0.5 leaves lightness as it
            // was, 0 gives l^4 (darker) and 1 gives l^0.25 (lighter). The second overload sets the
            // hue in degrees directly and lifts saturation: full at factor 1, the source's own at
            // factor 0.
            GLUtilities.addInclude("color", { stringSubstitutions ->
                """
    vec4 colorize(vec4 sourceColor, vec4 targetColor, float saturation) {
        vec4 hslTarget = RGBtoHSL(targetColor);
        vec4 hslSource = RGBtoHSL(sourceColor);

        hslSource.r = hslTarget.r; // hue
        hslSource.g = hslTarget.g==0.0 ? 0.0 : hslTarget.g*saturation + hslSource.g*(1.0-saturation);
        float gamma = pow(2.0, (0.5-hslTarget.b)*2.0);
        hslSource.b = pow(hslSource.b, gamma);

        return HSLtoRGB(hslSource);
    }

    vec4 colorize(vec4 sourceColor, float targetHue, float saturation) {
        vec4 hslSource = RGBtoHSL(sourceColor);

        hslSource.r = targetHue;
        hslSource.g = saturation + hslSource.g*(1.0-saturation);

        return HSLtoRGB(hslSource);
    }
"""
            })

            // Generates main() around the function named by strings[0], called as f(pos, outPos),
            // where pos is v_OutCoordinate mapped through u_ViewTransform. Its colour then goes
            // through blend. With antialiasing compiled in and u_Antialias equal to 4, four
            // samples offset by ±0.25/u_outDim.y are averaged; an output height of 1000 gives
            // offsets of ±0.00025. It needs "commonvar" and "commonfun".
            GLUtilities.addInclude("mainWithOutPos", { stringSubstitutions ->
            if (stringSubstitutions.useAntiAliasing) """
void main() {
    vec4 outc;

    if (u_Antialias==4) {
        float delta = 0.25 / u_outDim.y;
        vec2 outPos00 = v_OutCoordinate + vec2(-delta, -delta);
        vec2 outPos10 = v_OutCoordinate + vec2(delta, -delta);
        vec2 outPos01 = v_OutCoordinate + vec2(-delta, delta);
        vec2 outPos11 = v_OutCoordinate + vec2(delta, delta);

        vec2 pos00 = (u_ViewTransform * vec3(outPos00, 1.0)).xy;
        vec2 pos10 = (u_ViewTransform * vec3(outPos10, 1.0)).xy;
        vec2 pos01 = (u_ViewTransform * vec3(outPos01, 1.0)).xy;
        vec2 pos11 = (u_ViewTransform * vec3(outPos11, 1.0)).xy;
        outc = (${stringSubstitutions.strings[0]}(pos00, outPos00) +
            ${stringSubstitutions.strings[0]}(pos10, outPos10) +
            ${stringSubstitutions.strings[0]}(pos01, outPos01) +
            ${stringSubstitutions.strings[0]}(pos11, outPos11) ) * 0.25;
    }
    else {
        vec2 pos = (u_ViewTransform * vec3(v_OutCoordinate, 1.0)).xy;
        outc = ${stringSubstitutions.strings[0]}(pos, v_OutCoordinate);
    }

    gl_FragColor = blend(outc, v_OutCoordinate);
}"""
            else """
void main() {
    vec2 pos = (u_ViewTransform * vec3(v_OutCoordinate, 1.0)).xy;
    vec4 outc = ${stringSubstitutions.strings[0]}(pos, v_OutCoordinate);
    gl_FragColor = blend(outc, v_OutCoordinate);
}""".trimIndent() })

            // Same structure as "mainWithOutPos", but positions also pass through perspective, so
            // the "perspective" include must come first.
            GLUtilities.addInclude("mainWithOutPosAndPerspective", { stringSubstitutions ->
            if (stringSubstitutions.useAntiAliasing) """
void main() {
    vec4 outc;

    if (u_Antialias==4) {
        float delta = 0.25 / u_outDim.y;
        vec2 outPos00 = v_OutCoordinate + vec2(-delta, -delta);
        vec2 outPos10 = v_OutCoordinate + vec2(delta, -delta);
        vec2 outPos01 = v_OutCoordinate + vec2(-delta, delta);
        vec2 outPos11 = v_OutCoordinate + vec2(delta, delta);

        vec2 pos00 = perspective((u_ViewTransform * vec3(outPos00, 1.0)).xy);
        vec2 pos10 = perspective((u_ViewTransform * vec3(outPos10, 1.0)).xy);
        vec2 pos01 = perspective((u_ViewTransform * vec3(outPos01, 1.0)).xy);
        vec2 pos11 = perspective((u_ViewTransform * vec3(outPos11, 1.0)).xy);
        outc = (${stringSubstitutions.strings[0]}(pos00, outPos00) +
            ${stringSubstitutions.strings[0]}(pos10, outPos10) +
            ${stringSubstitutions.strings[0]}(pos01, outPos01) +
            ${stringSubstitutions.strings[0]}(pos11, outPos11) ) * 0.25;
    }
    else {
        vec2 pos = (u_ViewTransform * vec3(perspective(v_OutCoordinate), 1.0)).xy;
        outc = ${stringSubstitutions.strings[0]}(pos, v_OutCoordinate);
    }

    gl_FragColor = blend(outc, v_OutCoordinate);

}""" else """
void main() {
    vec2 pos = (u_ViewTransform * vec3(perspective(v_OutCoordinate), 1.0)).xy;
    vec4 outc = ${stringSubstitutions.strings[0]}(pos, v_OutCoordinate);
    gl_FragColor = blend(outc, v_OutCoordinate);
}""".trimIndent() })

            // The single-sample paths use perspectiveFit, while the four-sample branch calls
            // perspective, so both functions of the "perspective" include are needed.
            GLUtilities.addInclude("mainWithOutPosAndPerspectiveFit", { stringSubstitutions ->
            if (stringSubstitutions.useAntiAliasing) """
void main() {
    vec4 outc;

    if (u_Antialias==4) {
        float delta = 0.25 / u_outDim.y;
        vec2 outPos00 = v_OutCoordinate + vec2(-delta, -delta);
        vec2 outPos10 = v_OutCoordinate + vec2(delta, -delta);
        vec2 outPos01 = v_OutCoordinate + vec2(-delta, delta);
        vec2 outPos11 = v_OutCoordinate + vec2(delta, delta);

        vec2 pos00 = perspective((u_ViewTransform * vec3(outPos00, 1.0)).xy);
        vec2 pos10 = perspective((u_ViewTransform * vec3(outPos10, 1.0)).xy);
        vec2 pos01 = perspective((u_ViewTransform * vec3(outPos01, 1.0)).xy);
        vec2 pos11 = perspective((u_ViewTransform * vec3(outPos11, 1.0)).xy);
        outc = (${stringSubstitutions.strings[0]}(pos00, outPos00) +
            ${stringSubstitutions.strings[0]}(pos10, outPos10) +
            ${stringSubstitutions.strings[0]}(pos01, outPos01) +
            ${stringSubstitutions.strings[0]}(pos11, outPos11) ) * 0.25;
    }
    else {
        vec2 pos = (u_ViewTransform * vec3(perspectiveFit(v_OutCoordinate), 1.0)).xy;
        outc = ${stringSubstitutions.strings[0]}(pos, v_OutCoordinate);
    }

    gl_FragColor = blend(outc, v_OutCoordinate);

}""" else """
void main() {
    vec2 pos = (u_ViewTransform * vec3(perspectiveFit(v_OutCoordinate), 1.0)).xy;
    vec4 outc = ${stringSubstitutions.strings[0]}(pos, v_OutCoordinate);
    gl_FragColor = blend(outc, v_OutCoordinate);
}""".trimIndent() })

            // Builds shape() and main() around the function named by strings[0]. That function
            // receives the position after u_ModelTransform and returns a vec4 whose w weights the
            // effect. The texel is read at a mix, by w times dampening, of the position and its
            // u_ViewTransform image. The two shortcut branches equal that mix at weights 0 and 1.
            // A negative u_Dampening weakens the effect away from the centre: -50 at distance 0.5
            // gives 0.75. A positive one weakens it near the centre: 50 gives 0.5 at the origin
            // and 1 from distance 1 outward. The program must declare u_Dampening.
            GLUtilities.addInclude("shapeMain", { stringSubstitutions ->
            if (stringSubstitutions.useAntiAliasing) """
vec4 shape(vec2 pos, vec2 outPos) {
    float dampening = 1.0;
    if (u_Dampening<0.0) dampening = 1.0 + u_Dampening*0.01 * min(1.0, length(pos));
    else if (u_Dampening>0.0) dampening = 1.0 - u_Dampening*0.01 * (1.0-min(1.0, length(pos)));

    vec2 shapePos = (u_ModelTransform * vec3(pos, 1.0)).xy;
    vec4 inside = ${stringSubstitutions.strings[0]}(shapePos);

    vec2 u;
    if (inside.w==0.0 && dampening==1.0) {
        u = pos;
    }
    else if (inside.w==1.0 && dampening==1.0) {
        u = (u_ViewTransform * vec3(pos, 1.0)).xy;
    }
    else {
        u = mix(pos, (u_ViewTransform * vec3(pos, 1.0)).xy, inside.w * dampening);
    }

    return texture2D(u_Tex0, proj0(u));
}

void main() {
    vec4 outc;

    if (u_Antialias==4) {
        float delta = 0.25 / u_outDim.y;
        vec2 outPos00 = v_OutCoordinate + vec2(-delta, -delta);
        vec2 outPos10 = v_OutCoordinate + vec2(delta, -delta);
        vec2 outPos01 = v_OutCoordinate + vec2(-delta, delta);
        vec2 outPos11 = v_OutCoordinate + vec2(delta, delta);

        outc = (shape(outPos00, outPos00) +
            shape(outPos10, outPos10) +
            shape(outPos01, outPos01) +
            shape(outPos11, outPos11) ) * 0.25;
    }
    else {
        outc = shape(v_OutCoordinate, v_OutCoordinate);
    }

    gl_FragColor = blend(outc, v_OutCoordinate);
}""" else """
vec4 shape(vec2 pos, vec2 outPos) {
    float dampening = 1.0;
    if (u_Dampening<0.0) dampening = 1.0 + u_Dampening*0.01 * min(1.0, length(pos));
    else if (u_Dampening>0.0) dampening = 1.0 - u_Dampening*0.01 * (1.0-min(1.0, length(pos)));

    vec2 shapePos = (u_ModelTransform * vec3(pos, 1.0)).xy;
    vec4 inside = ${stringSubstitutions.strings[0]}(shapePos);

    vec2 u;
    if (inside.w==0.0 && dampening==1.0) {
        u = pos;
    }
    else if (inside.w==1.0 && dampening==1.0) {
        u = (u_ViewTransform * vec3(pos, 1.0)).xy;
    }
    else {
        u = mix(pos, (u_ViewTransform * vec3(pos, 1.0)).xy, inside.w * dampening);
    }

    return texture2D(u_Tex0, proj0(u));
}

void main() {
    vec4 outc = shape(v_OutCoordinate, v_OutCoordinate);
    gl_FragColor = blend(outc, v_OutCoordinate);
}""" })

            // background(dir) maps a 3D direction onto texture 0: mode 1 is planeMap, mode 2 is
            // boxMap, and any other mode is sphereMap. sphereMap turns the azimuth on xz and the
            // elevation asin(n.y) into coordinates, with elevation spread over 0..1 vertically.
            // planeMap projects dir onto the z plane and dims texels whose larger coordinate m
            // exceeds 4 by 4/m, so m = 8 halves the RGB. boxMap picks the dominant axis, comparing
            // y against x and z after scaling them by the texture's height/width ratio.
            GLUtilities.addInclude("bkg3d", { stringSubstitutions ->
            """uniform int u_BackgroundMode;
    vec4 sphereMap(vec3 dir) {
    vec3 n = normalize(dir);
    float alpha = getVecAngle(n.xz);
    float beta = asin(n.y);
    float ratio = (u_Tex0Dim.x/u_Tex0Dim.y);
    float nX = 2.0;
    float nY = 1.0;
    return texture2D(u_Tex0, vec2(-alpha/M_PI*0.5*nX, 0.5+nY*beta/M_PI));
}

vec4 planeMap(vec3 dir) {
    vec2 pos = vec2(-dir.x/dir.z * u_Tex0Dim.y/u_Tex0Dim.x, -dir.y/dir.z)*0.5 + vec2(0.5, 0.5);
    float m = max(abs(pos.x), abs(pos.y));
    float darken = 4.0/max(4.0, m);
    return texture2D(u_Tex0, pos)*vec4(darken, darken, darken, 1.0);
}

vec4 boxMap(vec3 dir) {
    float ratio = (u_Tex0Dim.y/u_Tex0Dim.x);
    float X = 0.5;
    float Y = 0.5;
    if (abs(dir.y)>abs(dir.z)*ratio && abs(dir.y)>abs(dir.x)*ratio) {
        X += -dir.x/dir.y*0.5;
        Y += -dir.z/dir.y*0.5;
    }
    else if (abs(dir.x)<abs(dir.z)) {
        X += dir.x/abs(dir.z)*ratio*0.5 * -sign(dir.z);
        Y += dir.y/abs(dir.z)*0.5;
    }
    else {
        X += dir.z/abs(dir.x)*ratio*0.5 * -sign(dir.x);
        Y += dir.y/abs(dir.x)*0.5;
    }
    return texture2D(u_Tex0, vec2(X, Y));
}

vec4 background(vec3 dir) {
    if (u_BackgroundMode==1) return planeMap(dir);
    else if (u_BackgroundMode==2) return boxMap(dir);
    else return sphereMap(dir);
}"""})

            // Same mappings plus mode 3, fixedBkg. Texture 2 is used, with its size, whenever the
            // bottom-right entry of u_Tex2Transform is non-zero; otherwise texture 0 is used.
            // fixedBkg rotates dir by u_Model3DTransform and projects it through
            // u_InverseViewTransform. It then chooses a face as boxMap does, without the 0.5
            // scaling, shifts by the view translation and samples through proj2 or proj0. It needs
            // "tex" with 2, and the program must declare u_Model3DTransform and
            // u_InverseViewTransform.
            GLUtilities.addInclude("bkg3d2", { stringSubstitutions ->
                """uniform int u_BackgroundMode;
    vec4 sphereMap(vec3 dir) {
    vec3 n = normalize(dir);
    float alpha = getVecAngle(n.xz);
    float beta = asin(n.y);
    float nX = 2.0;
    float nY = 1.0;
    vec2 v = vec2(-alpha/M_PI*0.5*nX, 0.5+nY*beta/M_PI);
    return u_Tex2Transform[2][2]!=0.0 ? texture2D(u_Tex2, v) : texture2D(u_Tex0, v);
}

vec4 planeMap(vec3 dir) {
    vec2 pos = vec2(-dir.x/dir.z * u_Tex0Dim.y/u_Tex0Dim.x, -dir.y/dir.z)*0.5 + vec2(0.5, 0.5);
    float m = max(abs(pos.x), abs(pos.y));
    float darken = 4.0/max(4.0, m);
    return (u_Tex2Transform[2][2]!=0.0 ? texture2D(u_Tex2, pos) : texture2D(u_Tex0, pos)) * vec4(darken, darken, darken, 1.0);
}

vec4 boxMap(vec3 dir) {
    float ratio = u_Tex2Transform[2][2]!=0.0 ? (u_Tex2Dim.y/u_Tex2Dim.x) : (u_Tex0Dim.y/u_Tex0Dim.x);
    float X = 0.5;
    float Y = 0.5;
    if (abs(dir.y)>abs(dir.z)*ratio && abs(dir.y)>abs(dir.x)*ratio) {
        X += -dir.x/dir.y*0.5;
        Y += -dir.z/dir.y*0.5;
    }
    else if (abs(dir.x)<abs(dir.z)) {
        X += dir.x/abs(dir.z)*ratio*0.5 * -sign(dir.z);
        Y += dir.y/abs(dir.z)*0.5;
    }
    else {
        X += dir.z/abs(dir.x)*ratio*0.5 * -sign(dir.x);
        Y += dir.y/abs(dir.x)*0.5;
    }
    return u_Tex2Transform[2][2]!=0.0 ? texture2D(u_Tex2, vec2(X, Y)) : texture2D(u_Tex0, vec2(X, Y));
}

vec4 fixedBkg(vec3 dir) {
       dir = mat3(u_Model3DTransform) * dir;
       dir.xy = (u_InverseViewTransform * vec3(-dir.xy/dir.z, 1.0)).xy;
       dir.z = sign(dir.z);

       float ratio = u_Tex2Transform[2][2]!=0.0 ? (u_Tex2Dim.y/u_Tex2Dim.x) : (u_Tex0Dim.y/u_Tex0Dim.x);
       float X = 0.0;
       float Y = 0.0;
       if (abs(dir.y)>abs(dir.z)*ratio && abs(dir.y)>abs(dir.x)*ratio) {
           X += -dir.x/dir.y;
           Y += -dir.z/(dir.y);
       }
       else if (abs(dir.x)<abs(dir.z)) {
           X += dir.x/abs(dir.z)*ratio * -sign(dir.z);
           Y += dir.y/abs(dir.z);
       }
       else {
           X += dir.z/abs(dir.x)*ratio * -sign(dir.x);
           Y += dir.y/abs(dir.x);
       }
       dir = vec3(X, Y, 1.0)+ vec3(u_ViewTransform[2].xy, 0.0);

       return u_Tex2Transform[2][2]!=0.0 ? texture2D(u_Tex2, proj2(dir.xy)) : texture2D(u_Tex0, proj0(dir.xy)) ;
}

vec4 background(vec3 dir) {
    if (u_BackgroundMode==1) return planeMap(dir);
    else if (u_BackgroundMode==2) return boxMap(dir);
    else if (u_BackgroundMode==3) return fixedBkg(dir);
    else return sphereMap(dir);
}"""})

            // getLocus(pos) returns a weight chosen by u_LocusMode, where u is pos mapped through
            // u_LocusTransform. Mode 1 gives 1 inside the square where |u.x| and |u.y| are at most
            // 1. Mode 2 is 0 within radius 0.5 and rises to 1 at radius 1; mode 3 is the reverse.
            // Mode 4 measures how close the texel's hue is to u_LocusTransform[2][0]*180 degrees,
            // with tolerance 360/scale: scale 4 gives 90°, full weight within 67.5° and none
            // beyond 90°. Mode 5 calls getBlock on u snapped to a 1/40 grid. Other modes give 1.
            // It needs "hsl" and "commonvar".
            GLUtilities.addInclude("locus",
                """
uniform mat3 u_LocusTransform;
uniform int u_LocusMode;

float xor(float a, float b) {
	return abs(a-b);
}

float getBlock(vec2 pos) {
    float inside = 0.0;
    float i2 = floor(pos.x/10.0) + floor(pos.y/10.0);
    float divisor = floor(fmod((pos.x-2.0*pos.y)/200.0, 24.0))/2.0;
    float threshold = fmod((pos.x+2.0*pos.y)/200.0, 24.0)/6.0;
    float total = 0.0;
    vec4 rdmz = vec4(fmod(i2*8877.0, 65536.0), fmod(55.0+i2*777.0, 65536.0),
                       fmod(i2*413.0, 65536.0), fmod(4445.0+i2*78.0, 65536.0));
    for(int i=0; i<5; ++i) {
    	vec2 v = vec2(fmod(pos.x, 8.0), fmod(pos.y, 8.0));
        float index = v.x + v.y*8.0;
        float idx = fmod(pos.y, 300.0)>150.0 ? 3.0 : clamp(0.0, 3.0, floor(index/16.0));
        float ins = fmod(floor(rdmz[int(idx)]/pow(2.0, index-idx*16.0)), 2.0);
        total += ins;
        pos = floor(pos/divisor);
    }
    inside = total>=threshold ? 1.0 : 0.0;
    return inside;
}
float getLocus(vec2 pos) {
    vec2 u = (u_LocusTransform * vec3(pos, 1.0)).xy;
    if (u_LocusMode==1) {
        return max(abs(u.x), abs(u.y))>1.0 ? 0.0 : 1.0;
    }
    else if (u_LocusMode==2) {
        return smoothstep(0.5, 1.0, length(u));
    }
    else if (u_LocusMode==3) {
        return smoothstep(1.0, 0.5, length(u));
    }
    else if (u_LocusMode==4) {
        float hue = RGBtoHSL(texture2D(u_Tex0, proj0(pos))).x;
        float targetHue = fmod(u_LocusTransform[2][0] * 180.0, 360.0);
        float d = hue-targetHue;
        if (d < 0.0) d = -d;
        if (d > 180.0) d = 360.0-d;
        float maxD = 360.0/length(vec2(u_LocusTransform[0][0], u_LocusTransform[0][1]));
        d /= maxD;
        return smoothstep(1.0, 0.75, d);
    }
    else if (u_LocusMode==5) {
        vec2 v = floor(u*40.0);
        return getBlock(v);
    }
""" +
(if (LOCUS8MODES) """else if (u_LocusMode==7) { // blend
    return clamp(-u_LocusTransform[2][0] + u_LocusTransform[2][1], 0.0, 1.0);
}
else if (u_LocusMode==8) { // scanlines
    float scale = length(vec2(u_LocusTransform[0][0], u_LocusTransform[0][1]));
    float angle = floor(u_LocusTransform[2][0]*3.0+0.5)/12.0 * M_PI;
    float intensity = clamp(u_LocusTransform[2][1], 0.0, 1.0);
    float ca = cos(angle), sa = sin(angle);
    float y = -sa*pos.x + ca*pos.y;
    float h = cos(y*scale*M_PI*100.0);
    return intensity<0.5 ? intensity*(h+1.0) : 1.0+(1.0-intensity)*(h-1.0);
}""" else "") + """
    return 1.0;
}""")

            // The same modes as "locus" plus mode 6, which compares colours. getLocus(pos, outCol)
            // samples the input texel itself, while the three-argument form takes it as inCol. In
            // mode 6, when scale is below 1, the RGB distance is first flipped to 1.732 - distance
            // and divided by 1.732*scale; otherwise it is divided by 1.732/scale. The weight is
            // full up to 0.75 of that and zero past 1. Both overloads share one xor and getBlock,
            // so this include and "locus" cannot appear in the same program.
            GLUtilities.addInclude("locuswithcolor",
                """
uniform mat3 u_LocusTransform;
uniform int u_LocusMode;

float xor(float a, float b) {
	return abs(a-b);
}

float getBlock(vec2 pos) {
    float inside = 0.0;
    float i2 = floor(pos.x/10.0) + floor(pos.y/10.0);
    float divisor = floor(fmod((pos.x-2.0*pos.y)/200.0, 24.0))/2.0;
    float threshold = fmod((pos.x+2.0*pos.y)/200.0, 24.0)/6.0;
    float total = 0.0;
    vec4 rdmz = vec4(fmod(i2*8877.0, 65536.0), fmod(55.0+i2*777.0, 65536.0),
                       fmod(i2*413.0, 65536.0), fmod(4445.0+i2*78.0, 65536.0));
    for(int i=0; i<5; ++i) {
    	vec2 v = vec2(fmod(pos.x, 8.0), fmod(pos.y, 8.0));
        float index = v.x + v.y*8.0;
        float idx = fmod(pos.y, 300.0)>150.0 ? 3.0 : clamp(0.0, 3.0, floor(index/16.0));
        float ins = fmod(floor(rdmz[int(idx)]/pow(2.0, index-idx*16.0)), 2.0);
        total += ins;
        pos = floor(pos/divisor);
    }
    inside = total>=threshold ? 1.0 : 0.0;
    return inside;
}


float getLocus(vec2 pos, vec4 outCol) {
    vec2 u = (u_LocusTransform * vec3(pos, 1.0)).xy;
    if (u_LocusMode==1) {
        return max(abs(u.x), abs(u.y))>1.0 ? 0.0 : 1.0;
    }
    else if (u_LocusMode==2) {
        return smoothstep(0.5, 1.0, length(u));
    }
    else if (u_LocusMode==3) {
        return smoothstep(1.0, 0.5, length(u));
    }
    else if (u_LocusMode==4) {
        float hue = RGBtoHSL(texture2D(u_Tex0, proj0(pos))).x;
        float targetHue = fmod(u_LocusTransform[2][0] * 180.0, 360.0);
        float d = hue-targetHue;
        if (d < 0.0) d = -d;
        if (d > 180.0) d = 360.0-d;
        float maxD = 360.0/length(vec2(u_LocusTransform[0][0], u_LocusTransform[0][1]));
        d /= maxD;
        return smoothstep(1.0, 0.75, d);
    }
    else if (u_LocusMode==5) {
        vec2 v = floor(u*40.0);
        return getBlock(v);
    }
    else if (u_LocusMode==6) {
        vec4 inCol = texture2D(u_Tex0, proj0(pos));
        float colDist = length(inCol.rgb-outCol.rgb);
        float scale = length(vec2(u_LocusTransform[0][0], u_LocusTransform[0][1]));
        float maxDist = scale<1.0 ? 1.732*scale :  1.732 / scale;
        if (scale<1.0) colDist = 1.732-colDist;
        colDist /= maxDist;
        return smoothstep(1.0, 0.75, colDist);
    }
""" +
(if (LOCUS8MODES) """else if (u_LocusMode==7) { // blend
    return clamp(-u_LocusTransform[2][0] + u_LocusTransform[2][1], 0.0, 1.0);
}
else if (u_LocusMode==8) { // scanlines
    float scale = length(vec2(u_LocusTransform[0][0], u_LocusTransform[0][1]));
    float angle = floor(u_LocusTransform[2][0]*3.0+0.5)/12.0 * M_PI;
    float intensity = clamp(u_LocusTransform[2][1], 0.0, 1.0);
    float ca = cos(angle), sa = sin(angle);
    float y = -sa*pos.x + ca*pos.y;
    float h = cos(y*scale*M_PI*100.0);
    return intensity<0.5 ? intensity*(h+1.0) : 1.0+(1.0-intensity)*(h-1.0);
}""" else "") + """    return 1.0;
}

float getLocus(vec2 pos, vec4 inCol, vec4 outCol) {
    vec2 u = (u_LocusTransform * vec3(pos, 1.0)).xy;
    if (u_LocusMode==1) {
        return max(abs(u.x), abs(u.y))>1.0 ? 0.0 : 1.0;
    }
    else if (u_LocusMode==2) {
        return smoothstep(0.5, 1.0, length(u));
    }
    else if (u_LocusMode==3) {
        return smoothstep(1.0, 0.5, length(u));
    }
    else if (u_LocusMode==4) {
        float hue = RGBtoHSL(texture2D(u_Tex0, proj0(pos))).x;
        float targetHue = fmod(u_LocusTransform[2][0] * 180.0, 360.0);
        float d = hue-targetHue;
        if (d < 0.0) d = -d;
        if (d > 180.0) d = 360.0-d;
        float maxD = 360.0/length(vec2(u_LocusTransform[0][0], u_LocusTransform[0][1]));
        d /= maxD;
        return smoothstep(1.0, 0.75, d);
    }
    else if (u_LocusMode==5) {
        vec2 v = floor(u*40.0);
        return getBlock(v);
    }
    else if (u_LocusMode==6) {
        float colDist = length(inCol.rgb-outCol.rgb);
        float scale = length(vec2(u_LocusTransform[0][0], u_LocusTransform[0][1]));
        float maxDist = scale<1.0 ? 1.732*scale :  1.732/scale;
        if (scale<1.0) colDist = 1.732-colDist;
        colDist /= maxDist;
        return smoothstep(1.0, 0.75, colDist);
    }
""" +
(if (LOCUS8MODES) """else if (u_LocusMode==7) { // blend
    return clamp(-u_LocusTransform[2][0] + u_LocusTransform[2][1], 0.0, 1.0);
}
else if (u_LocusMode==8) { // scanlines
    float scale = length(vec2(u_LocusTransform[0][0], u_LocusTransform[0][1]));
    float angle = floor(u_LocusTransform[2][0]*3.0+0.5)/12.0 * M_PI;
    float intensity = clamp(u_LocusTransform[2][1], 0.0, 1.0);
    float ca = cos(angle), sa = sin(angle);
    float y = -sa*pos.x + ca*pos.y;
    float h = cos(y*scale*M_PI*100.0);
    return intensity<0.5 ? intensity*(h+1.0) : 1.0+(1.0-intensity)*(h-1.0);
}""" else "") + """
    return 1.0;
}
""")

            // Provides only the three-argument getLocus, and computes mode 4's hue with its own
            // getHue rather than RGBtoHSL, so it does not need "hsl". Mode 4 still samples u_Tex0
            // through proj0.
            GLUtilities.addInclude("locuswithcolor_nodep",
                """
uniform mat3 u_LocusTransform;
uniform int u_LocusMode;

float xor(float a, float b) {
	return abs(a-b);
}

float getBlock(vec2 pos) {
    float inside = 0.0;
    float i2 = floor(pos.x/10.0) + floor(pos.y/10.0);
    float divisor = floor(fmod((pos.x-2.0*pos.y)/200.0, 24.0))/2.0;
    float threshold = fmod((pos.x+2.0*pos.y)/200.0, 24.0)/6.0;
    float total = 0.0;
    vec4 rdmz = vec4(fmod(i2*8877.0, 65536.0), fmod(55.0+i2*777.0, 65536.0),
                       fmod(i2*413.0, 65536.0), fmod(4445.0+i2*78.0, 65536.0));
    for(int i=0; i<5; ++i) {
    	vec2 v = vec2(fmod(pos.x, 8.0), fmod(pos.y, 8.0));
        float index = v.x + v.y*8.0;
        float idx = fmod(pos.y, 300.0)>150.0 ? 3.0 : clamp(0.0, 3.0, floor(index/16.0));
        float ins = fmod(floor(rdmz[int(idx)]/pow(2.0, index-idx*16.0)), 2.0);
        total += ins;
        pos = floor(pos/divisor);
    }
    inside = total>=threshold ? 1.0 : 0.0;
    return inside;
}

float getHue(vec4 c) {
    float r = c.r;
	float g = c.g;
	float b = c.b;
    float mini = min(r, min(g, b));
    float maxi = max(r, max(g, b));
    if (maxi == mini)
        return 0.0;
    else if (maxi == r)
        return fmod(((60.0 * (g - b) / (maxi - mini)) + 360.0), 360.0);
    else if (maxi == g)
        return (60.0 * (b - r) / (maxi - mini)) + 120.0;
    else if (maxi == b)
        return (60.0 * (r - g) / (maxi - mini)) + 240.0;
}

float getLocus(vec2 pos, vec4 inCol, vec4 outCol) {
    vec2 u = (u_LocusTransform * vec3(pos, 1.0)).xy;
    if (u_LocusMode==1) {
        return max(abs(u.x), abs(u.y))>1.0 ? 0.0 : 1.0;
    }
    else if (u_LocusMode==2) {
        return smoothstep(0.5, 1.0, length(u));
    }
    else if (u_LocusMode==3) {
        return smoothstep(1.0, 0.5, length(u));
    }
    else if (u_LocusMode==4) {
        float hue = getHue(texture2D(u_Tex0, proj0(pos)));
        float targetHue = fmod(u_LocusTransform[2][0] * 180.0, 360.0);
        float d = hue-targetHue;
        if (d < 0.0) d = -d;
        if (d > 180.0) d = 360.0-d;
        float maxD = 360.0/length(vec2(u_LocusTransform[0][0], u_LocusTransform[0][1]));
        d /= maxD;
        return smoothstep(1.0, 0.75, d);
    }
    else if (u_LocusMode==5) {
        vec2 v = floor(u*40.0);
        return getBlock(v);
    }
    else if (u_LocusMode==6) {
        float colDist = length(inCol.rgb-outCol.rgb);
        float scale = length(vec2(u_LocusTransform[0][0], u_LocusTransform[0][1]));
        float maxDist = scale<1.0 ? 1.732*scale :  1.732/scale;
        if (scale<1.0) colDist = 1.732-colDist;
        colDist /= maxDist;
        return smoothstep(1.0, 0.75, colDist);
    }
""" +
(if (!LOCUS8MODES) "" else """else if (u_LocusMode==7) { // blend
    return clamp(-u_LocusTransform[2][0] + u_LocusTransform[2][1], 0.0, 1.0);
}
else if (u_LocusMode==8) { // scanlines
    float scale = length(vec2(u_LocusTransform[0][0], u_LocusTransform[0][1]));
    float angle = floor(u_LocusTransform[2][0]*3.0+0.5)/12.0 * M_PI;
    float intensity = clamp(u_LocusTransform[2][1], 0.0, 1.0);
    float ca = cos(angle), sa = sin(angle);
    float y = -sa*pos.x + ca*pos.y;
    float h = cos(y*scale*M_PI*100.0);
    return intensity<0.5 ? intensity*(h+1.0) : 1.0+(1.0-intensity)*(h-1.0);
}""") + """
    return 1.0;
}
""")

            // Always includes modes 7 and 8, whatever LOCUS8MODES is set to. Mode 7 returns
            // -[2][0] + [2][1] of u_LocusTransform, clamped to 0..1. Mode 8 draws cosine stripes
            // across pos: the angle is rounded to steps of π/12 from [2][0]*3, the stripe period
            // is 2/(100*scale), and the intensity is [2][1] clamped to 0..1. Below 0.5 the weight
            // swings within 0..2*intensity, so 0.25 gives 0..0.5. From 0.5 up it swings within
            // 2*intensity-1..1, so 0.75 gives 0.5..1.
            GLUtilities.addInclude("locus8",
                """
uniform mat3 u_LocusTransform;
uniform int u_LocusMode;

float xor(float a, float b) {
	return abs(a-b);
}

float getBlock(vec2 pos) {
    float inside = 0.0;
    float i2 = floor(pos.x/10.0) + floor(pos.y/10.0);
    float divisor = floor(fmod((pos.x-2.0*pos.y)/200.0, 24.0))/2.0;
    float threshold = fmod((pos.x+2.0*pos.y)/200.0, 24.0)/6.0;
    float total = 0.0;
    vec4 rdmz = vec4(fmod(i2*8877.0, 65536.0), fmod(55.0+i2*777.0, 65536.0),
                       fmod(i2*413.0, 65536.0), fmod(4445.0+i2*78.0, 65536.0));
    for(int i=0; i<5; ++i) {
    	vec2 v = vec2(fmod(pos.x, 8.0), fmod(pos.y, 8.0));
        float index = v.x + v.y*8.0;
        float idx = fmod(pos.y, 300.0)>150.0 ? 3.0 : clamp(0.0, 3.0, floor(index/16.0));
        float ins = fmod(floor(rdmz[int(idx)]/pow(2.0, index-idx*16.0)), 2.0);
        total += ins;
        pos = floor(pos/divisor);
    }
    inside = total>=threshold ? 1.0 : 0.0;
    return inside;
}

float getHue(vec4 c) {
    float r = c.r;
	float g = c.g;
	float b = c.b;
    float mini = min(r, min(g, b));
    float maxi = max(r, max(g, b));
    if (maxi == mini)
        return 0.0;
    else if (maxi == r)
        return fmod(((60.0 * (g - b) / (maxi - mini)) + 360.0), 360.0);
    else if (maxi == g)
        return (60.0 * (b - r) / (maxi - mini)) + 120.0;
    else if (maxi == b)
        return (60.0 * (r - g) / (maxi - mini)) + 240.0;
}

float getLocus(vec2 pos, vec4 inCol, vec4 outCol) {
    vec2 u = (u_LocusTransform * vec3(pos, 1.0)).xy;
    if (u_LocusMode==1) {
        return max(abs(u.x), abs(u.y))>1.0 ? 0.0 : 1.0;
    }
    else if (u_LocusMode==2) {
        return smoothstep(0.5, 1.0, length(u));
    }
    else if (u_LocusMode==3) {
        return smoothstep(1.0, 0.5, length(u));
    }
    else if (u_LocusMode==4) {
        float hue = getHue(texture2D(u_Tex0, proj0(pos)));
        float targetHue = fmod(u_LocusTransform[2][0] * 180.0, 360.0);
        float d = hue-targetHue;
        if (d < 0.0) d = -d;
        if (d > 180.0) d = 360.0-d;
        float maxD = 360.0/length(vec2(u_LocusTransform[0][0], u_LocusTransform[0][1]));
        d /= maxD;
        return smoothstep(1.0, 0.75, d);
    }
    else if (u_LocusMode==5) {
        vec2 v = floor(u*40.0);
        return getBlock(v);
    }
    else if (u_LocusMode==6) {
        float colDist = length(inCol.rgb-outCol.rgb);
        float scale = length(vec2(u_LocusTransform[0][0], u_LocusTransform[0][1]));
        float maxDist = scale<1.0 ? 1.732*scale :  1.732/scale;
        if (scale<1.0) colDist = 1.732-colDist;
        colDist /= maxDist;
        return smoothstep(1.0, 0.75, colDist);
    }
    else if (u_LocusMode==7) { // blend
        return clamp(-u_LocusTransform[2][0] + u_LocusTransform[2][1], 0.0, 1.0);
    }
    else if (u_LocusMode==8) { // scanlines
        float scale = length(vec2(u_LocusTransform[0][0], u_LocusTransform[0][1]));
        float angle = floor(u_LocusTransform[2][0]*3.0+0.5)/12.0 * M_PI;
        float intensity = clamp(u_LocusTransform[2][1], 0.0, 1.0);
        float ca = cos(angle), sa = sin(angle);
        float y = -sa*pos.x + ca*pos.y;
        float h = cos(y*scale*M_PI*100.0);
        return intensity<0.5 ? intensity*(h+1.0) : 1.0+(1.0-intensity)*(h-1.0);
    }
    return 1.0;
}
""")
        }

        /**
         * A new RenderScript Matrix4f starts as the identity. Copying the 3x3 values into its
         * upper-left block makes a block-diagonal matrix whose inverse has the 3x3 inverse in that
         * same block, and that block is copied back. The argument m is only read.
         */
        @JvmStatic
        fun inverse(m : Matrix3f) : Matrix3f {
            // inverted through a 4x4 matrix holding the 3x3 values
            val tmpm = Matrix4f()
            for (row in 0..2) {
                for (col in 0..2) {
                    tmpm.set(col, row, m.get(col, row))
                }
            }
            tmpm.inverse()
            val outMatrix = Matrix3f()
            for (row in 0..2) {
                for (col in 0..2) {
                    outMatrix.set(col, row, tmpm.get(col, row))
                }
            }
            return outMatrix
        }
        @JvmStatic
        fun getTransform(tx: Float, ty: Float, scale: Float, angle: Float): Matrix3f {
            return applyTransform(Matrix3f(), tx, ty, scale, angle)
        }
        @JvmStatic
        fun getTransformTranslateLast(tx: Float, ty: Float, scale: Float, angle: Float): Matrix3f {
            return applyTransformTranslateLast(Matrix3f(), tx, ty, scale, angle)
        }
        /**
         * The RenderScript Matrix3f calls multiply the new factor on the right, so the matrix
         * becomes T·S·R. A point is rotated first, then scaled uniformly, then translated by (tx,
         * ty). angle is in radians and is converted to the degrees rotate expects; an angle of
         * exactly 0 skips the rotation. The matrix is changed in place and returned. Example:
         * tx=1, scale=2, angle=π/2 maps (1,0) to (1,2).
         */
        @JvmStatic
        fun applyTransform(transform: Matrix3f, tx: Float, ty: Float, scale: Float, angle: Float): Matrix3f {
            transform.translate(tx, ty)
            transform.scale(scale, scale)
            if (angle != 0f) {
                transform.rotate(angle * 180 / PI.toFloat())
            }
            return transform
        }
        /**
         * Here the matrix is S·R·T, so the point is translated first and the offset is then
         * rotated and scaled with it. The same arguments as in applyTransform, tx=1, scale=2,
         * angle=π/2, map (1,0) to (0,4).
         */
        @JvmStatic
        fun applyTransformTranslateLast(transform: Matrix3f, tx: Float, ty: Float, scale: Float, angle: Float): Matrix3f {
            transform.scale(scale, scale)
            if (angle != 0f) {
                transform.rotate(angle * 180 / PI.toFloat())
            }
            transform.translate(tx, ty)
            return transform
        }
        /**
         * Builds S1·T·S2, which maps (x, y) to (0.5 + 0.5*s*x/inRatio, 0.5 + 0.5*s*y) with s =
         * min(1, inRatio/outRatio). With inRatio 2 and outRatio 1, s is 1 and (2, -1) maps to (1,
         * 0). With inRatio 1 and outRatio 2, s is 0.5, so x = 2 reaches 1 while y = ±1 only
         * reaches 0.25..0.75.
         */
        @JvmStatic
        fun applyFit(transform: Matrix3f, inRatio: Float, outRatio: Float) : Matrix3f {
            var scale = 0.5f / inRatio
            transform.scale(scale, 0.5f)
            transform.translate(inRatio, 1f)
            scale = min(1f, inRatio/outRatio)
            transform.scale(scale, scale)
            return transform
        }
        /**
         * The user transform is multiplied on the right of the fit, so tx, ty, scale and angle act
         * on the point before the fit mapping does.
         */
        @JvmStatic
        fun getFitTransform(inRatio: Float, outRatio: Float, tx: Float, ty: Float, scale: Float, angle: Float): Matrix3f {
            var mat = Matrix3f()
            mat = applyFit(mat, inRatio, outRatio)
            return applyTransform(mat, tx, ty, scale, angle)
        }
        /**
         * Like getFitTransform, but the fit uses the inner ratio, and borders add a scale and
         * shift between the fit and the user transform. factor is the height growth
         * 1/(1-top-bottom), and borderScale is the smaller of factor and the width growth
         * (left+right)*factor/ratio + 1. Example: top and bottom 0.1 each, sides 0.05 each and
         * inner ratio 1.25 give factor 1.25 and width growth 1.1, so borderScale is 1.1. The shift
         * is (right - left, top - bottom), zero for symmetric borders.
         */
        @JvmStatic
        fun getFitAndBorderTransform(inRatio: Float, outInternalRatio: Float, externalBorders: RectF?, tx: Float, ty: Float, scale: Float, angle: Float): Matrix3f {
            var mat = Matrix3f()
            mat = applyFit(mat, inRatio, outInternalRatio)
            if (externalBorders!=null) {
                val factor = 1 / (1f-(externalBorders.top+externalBorders.bottom))
                val borderScale = min(factor, ((externalBorders.left + externalBorders.right) * factor + outInternalRatio) / outInternalRatio)
                mat = applyTransform(mat, -externalBorders.left + externalBorders.right, -externalBorders.bottom + externalBorders.top,
                        borderScale, 0f)
            }
            return applyTransform(mat, tx, ty, scale, angle)
        }
    }
}
