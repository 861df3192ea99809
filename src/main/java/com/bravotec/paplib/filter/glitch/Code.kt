/*
 * Draws one of eleven stored program listings as text over a copy of an input bitmap, and reports
 * itself under the filter name glitch_code. eval reads its settings from the argument map and
 * copies the source into a mutable ARGB_8888 bitmap. It then builds a matrix from the model
 * position, scale and angle, and draws the chosen listing line by line through that matrix. The
 * companion object holds state shared by every instance: a typeface loaded on first use and then
 * cached, the listing strings, and the codes array that the mode argument indexes. create is a
 * builder that fills in the same argument keys eval reads, so the key names in the two places must
 * stay in step.
 */
package com.bravotec.paplib.filter.glitch

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import com.bravotec.paplib.engine.Task
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageTransform
import com.bravotec.paplib.filter.Value
import kotlin.math.PI

/**
 * Declares no instance fields of its own. Each setting arrives through the argument map given to
 * eval, and the only shared state lives in the companion object, so two instances given the same
 * arguments and source draw the same picture.
 */
class Code : ImageTransform() {

    /**
     * Builds the result in a fresh bitmap the size of source and returns it; source is only read.
     * The steps run in a fixed order: read arguments, copy the bitmap, build the matrix, install
     * it on a canvas, configure the paint, draw. The matrix must be set on the canvas before any
     * drawText call, or the earlier lines would be drawn untransformed.
     */
    @Throws(EvalException::class)
    override fun eval(task: Task, source: Bitmap, sx: Float, sy: Float, args: HashMap<String, Value>, sha1sig: String, evalContext: EvalContext): Bitmap {

        // The third argument of each getter is the value used when the key is absent. With an
        // empty map the filter draws listing 0 in white at the top-left corner, unscaled and
        // unrotated, with text 7% of the source height.
        val blur = getFloat("blur", args, 0f)
        // color1 is a packed ARGB int. It goes straight into the paint, so its alpha byte carries
        // through and a translucent colour gives translucent text.
        val color1 = getInt("color1", args, Color.WHITE)
        // model_x and model_y are measured in units of half the bitmap height and are turned into
        // pixels when the matrix is built. 0 leaves the text origin at the bitmap's top-left
        // corner.
        val modelX = getFloat("model_x", args, 0f)
        val modelY = getFloat("model_y", args, 0f)
        // model_scale multiplies the whole text geometry, glyph size and line spacing alike. 1
        // keeps the 7%-of-height size, create passes 0.2, and a negative value mirrors the text
        // through its origin.
        val modelS = getFloat("model_scale", args, 1f)
        // model_angle is in radians and is converted to degrees before it reaches the matrix.
        val modelA = getFloat("model_angle", args, 0f)

        // copy with isMutable true returns a separate bitmap that a Canvas can draw into. Forcing
        // ARGB_8888 keeps a full alpha channel whatever the source's config, so all drawing lands
        // in this copy and the caller's source bitmap keeps its pixels.
        val target = source.copy(Bitmap.Config.ARGB_8888, true)

        // The font size is 7% of the source height before model scaling. A 1000-pixel-tall image
        // gets 70-pixel text, and the same figure later spaces the lines apart.
        val codeSize = source.height * 0.07f
        val codeWidth = target.width
        // The height as a Float, so the model offsets below are computed in floating point rather
        // than integer pixels.
        val codeHeight = target.height.toFloat()

        // Each pre* call multiplies onto the right of the existing matrix, so the result is
        // translate · scale · rotate. A text point is rotated first, then scaled, then moved.
        // Example with height 1000, model_x 0.5, model_y -0.2, scale 0.2 and angle 0: the point
        // (100, 70) becomes (20, 14) after scaling, then (270, -86) after translating by (250,
        // -100).
        val m = Matrix()
        // Both offsets are scaled by half the height, not the width. model_x 1 therefore moves the
        // text height/2 pixels to the right, and on a wide image reaching the right edge takes a
        // model_x above 2.
        m.preTranslate(modelX * codeHeight / 2.0f, modelY * codeHeight / 2.0f)
        // Scaling is uniform and about the text origin, so the origin stays where the translation
        // puts it while the text grows or shrinks away from it.
        m.preScale(modelS, modelS)
        // Matrix.preRotate expects degrees: modelA · 180 / π turns 0.5236 rad into about 30°. PI
        // is a Double, so the product is a Double and needs toFloat. The turn is about the text
        // origin, and with the y axis pointing down a positive angle turns the text clockwise on
        // screen.
        m.preRotate((modelA * 180.0f / PI).toFloat())

        // The canvas wraps target directly, so every draw call below writes into target's pixels
        // and no further copy is needed before returning it.
        val c = Canvas(target)
        // A fresh Paint with default settings. Only colour, size and typeface are changed from
        // those defaults below.
        val p = Paint()
        // setMatrix replaces the canvas's initial identity matrix. From here on every drawText
        // coordinate is in text space, and the model transform applies to all lines alike.
        c.setMatrix(m)

        // A local reference to the companion array, so the modulo below and the indexing after it
        // both use the same array.
        val codes = codes
        // The modulo wraps mode into the array's range: with eleven listings, mode 13 selects
        // listing 2. mode must not be negative, because Kotlin's % keeps the sign of the left
        // operand: -1 % 11 is -1, and indexing with it throws ArrayIndexOutOfBoundsException.
        val modecode = getInt("mode", args, 0) % codes.size
        val code = codes[modecode]
        // Colour, size and typeface are set before any line is drawn, so every row of the listing
        // shares the same look.
        p.color = color1
        // Set in unscaled text-space pixels; the canvas matrix then scales the glyphs along with
        // everything else.
        p.textSize = codeSize
        // getFont loads the typeface on the first call and returns the cached one after that.
        // evalContext supplies the Context it needs for the asset lookup.
        p.typeface = getFont(evalContext.context)
        // Reads back the size the Paint actually holds and uses it as the line pitch, so rows sit
        // exactly one font size apart with no extra leading.
        val textSize = p.textSize
        // Splits only on \n and draws each line at x = 0 with its baseline at textSize · i. With
        // 70-pixel text, row 0's baseline lies on the origin so its glyphs rise above it, and row
        // 3's baseline sits at 210. An empty string from a blank line or a leading newline still
        // takes a row. No width check is made, so a line longer than the bitmap is simply cut off
        // at the edge by the canvas.
        code.split("\n".toRegex()).toTypedArray().forEachIndexed { i, line ->
            c.drawText(line, 0f, (textSize * i), p)
        }

        // Returns the drawn-on copy. Whoever receives it holds the only reference created here.
        return target
    }

    /**
     * Produces a new, independent Code for a filter graph that needs its own instance.
     */
    public override fun copy(): Filter {
        val i = Code()
        // copyChildren from the base class carries the instance's filter state into i. Code itself
        // adds no instance fields, so nothing else needs copying.
        copyChildren(i)
        return i
    }

    /**
     * Returns the shared typeface, loading it from the app's assets on the first call.
     */
    fun getFont(ctx: Context): Typeface? {
        // Loads only while the shared cache is null. Once it is set, every later call from any
        // instance returns that same object, and the ctx passed in is not used. Going through
        // applicationContext means the lookup uses the application's asset manager rather than
        // that of whatever context was handed in.
        if (font == null) font = Typeface.createFromAsset(ctx.applicationContext.assets, "fonts/VCR_OSD_MONO.ttf")
        return font
    }

    /**
     * The fixed identifier for this filter. Code that looks filters up by name depends on this
     * exact string.
     */
    override fun getName(): String {
        return "glitch_code"
    }

    /**
     * Members here are shared by all Code instances: the cached typeface, the listing strings and
     * the array that eval's mode argument indexes.
     */
    companion object {

        /**
         * Cache for getFont. It is null until the first eval, and this class only ever assigns it
         * when it is null, so after the first load it keeps the same typeface.
         */
        var font: Typeface? = null

        /**
         * Listing for mode 0. It is the only listing without a leading newline, so its first line
         * is drawn on row 0 with its baseline on the text origin, and that line's glyphs sit above
         * the origin. The trailing // text inside is part of the string and is drawn like any
         * other characters.
         */
        var code0 = "class Zbuffer {\n" +
                "   public :\n" +
                "      Zbuffer(int, int);\n" +
                "      Zbuffer(screen);\n" +
                "\n" +
                "      real getz(int, int);\n" +
                "      void setz(int, int, real);\n" +
                "      void setz(real);\n" +
                "      int putz(int, int, real);    // sets new value\n" +
                "      int plot(int, int, real);    // does not set new value\n" +
                "      int hline(int, int, int, real);\n" +
                "      int vline(int, int, int, real);\n" +
                "      int box(int, int, int, int, real);\n" +
                "\n" +
                "   protected :\n" +
                "      int sizex, sizey;\n" +
                "      real *Z;\n" +
                "}\n" +
                "\n" +
                "Zbuffer::Zbuffer(int X, int Y) : sizex(X), sizey(Y) {\n" +
                "   z = new(real)[(sizex)*(sizey)];\n" +
                "}\n" +
                "\n" +
                "Zbuffer::Zbuffer(screen S) : sizex(S.sizex()), sizey(S.sizey()) {\n" +
                "   z = new(real)[(sizex)*(sizey)];\n" +
                "}\n" +
                "\n" +
                "\n" +
                "real Zbuffer::getz(int x, int y) {\n" +
                "   return Z[x+y*sizex];\n" +
                "}\n" +
                "\n" +
                "void Zbuffer::setz(int x, int y, real z) {\n" +
                "   Z[x+y*sizex] = z;\n" +
                "}\n" +
                "\n" +
                "void Zbuffer::setz(real z) {\n" +
                "   for(int i=0; i<sizex*sizey; i++) Z[i] =z;\n" +
                "}\n" +
                "\n" +
                "int Zbuffer::putz(int x, int y, real z) {\n" +
                "   int i = x+y*sizex;\n" +
                "   if (Z[i]>z) { Z[i] = z; return 1; } else return 0;\n" +
                "}\n" +
                "\n" +
                "int Zbuffer::plot(int x, int y, real z) {\n" +
                "   return (Z[x+y*sizex]>z);\n" +
                "}\n" +
                "\n" +
                "int Zbuffer::hline(int x1, int x2, int y, real z) {\n" +
                "   int j = y*sizex;\n" +
                "   int i = x1 + j;\n" +
                "   int pos = (Z[i]>z);\n" +
                "   if (pos) for(i++; i<=x2+j; i++) ok = ok && (Z[i]>z);\n" +
                "   else for(i++; i<=x2+j; i++) ok = ok && (Z[i]<z);\n" +
                "   if (pos) return ok; else return -ok;\n" +
                "}\n" +
                "\n" +
                "int Zbuffer::vline(int x, int y1, int y2, real z){\n" +
                "   int j = x+y2*sizex;\n" +
                "   int ok = 1;\n" +
                "   for(int i = x+y1*sizex; i<=j; i+=sizex) ok = ok && (Z[i]>z);\n" +
                "   return ok;\n" +
                "}\n" +
                "\n" +
                "\n" +
                "int Zbuffer::box(int x1, int y1, int x2, int y2, real z) {\n" +
                "   int ok = 1;\n" +
                "   for (int y=y1; y<=y2; y++) ok = ok && hline(x1, x2, y, z);\n" +
                "}\n" +
                "\n" +
                "\n" +
                "void draw_hline(Zbuffer *ZB, real k, int x1, real z1, int x2, real z2, int y, long c) {\n" +
                "   ok = ZB.hline(x1, x2, y, Max(z1, z2));\n" +
                "   if (ok==1) {\n" +
                "      real A = z2*x1 - z1*x2;\n" +
                "      real B = x2-x1+k*x1;\n" +
                "      real z;\n" +
                "      for(int x=x1; x<X2; x++) {\n" +
                "         B+=k;\n" +
                "         z = A/B;\n" +
                "         ZB.setz(x,y,z)\n" +
                "      }\n" +
                "      GrHLine(x1, x2, y, c);\n" +
                "   }\n" +
                "   else if (ok==0) {\n" +
                "      real A = z2*x1 - z1*x2;\n" +
                "      real B = x2-x1+k*x1;\n" +
                "      real z;\n" +
                "      for(int x=x1; x<x2; x++) {\n" +
                "         B+=k;\n" +
                "         z = A/B;\n" +
                "         if (ZB.Putz(x,y,z)) GrPutpixel(x,y,c);\n" +
                "      }\n" +
                "   }\n" +
                "}\n"

        /**
         * Listing for mode 1. It ends without a trailing newline, so its last text line is also
         * the last row drawn.
         */
        var code1 = "IntF PROC FAR\n" +
                "  PUBLIC IntF\n" +
                "  pop edi\n" +
                "  pop eax\n" +
                "  shr eax,16\n" +
                "  push edi\n" +
                "  ret\n" +
                "IntF ENDP\n" +
                "\n" +
                "AddF PROC FAR\n" +
                "  PUBLIC AddF\n" +
                "  pop edi\n" +
                "  pop ecx\n" +
                "  pop eax\n" +
                "  add eax,ecx\n" +
                "  mov edx,eax\n" +
                "  shr edx,16\n" +
                "  push edi\n" +
                "  ret\n" +
                "AddF ENDP\n" +
                "\n" +
                "MulF PROC FAR\n" +
                "  PUBLIC MulF\n" +
                "  pop edi\n" +
                "  pop ecx\n" +
                "  pop eax\n" +
                "  imul ecx\n" +
                "  shr eax,16\n" +
                "  push edi\n" +
                "  ret\n" +
                "MulF ENDP\n" +
                "\n" +
                "DivF PROC FAR\n" +
                "  PUBLIC DivF\n" +
                "  pop edi\n" +
                "  pop ebx\n" +
                "  pop ax\n" +
                "  pop cx\n" +
                "  movsx edx,cx\n" +
                "  shl eax,16\n" +
                "  idiv ebx\n" +
                "  mov edx,eax\n" +
                "  shr edx,16\n" +
                "  push edi\n" +
                "  ret\n" +
                "DivF ENDP\n" +
                "\n" +
                "SqrF PROC FAR\n" +
                "  PUBLIC SqrF\n" +
                "  pop edi\n" +
                "  pop eax\n" +
                "  imul eax\n" +
                "  shr eax,16\n" +
                "  push edi\n" +
                "  ret\n" +
                "SqrF ENDP\n" +
                "\n" +
                "CosF PROC FAR\n" +
                "  PUBLIC CosF\n" +
                "  pop edi\n" +
                "  pop eax\n" +
                "  cmp eax,7FFFFFFFh\n" +
                "  jbe sign\n" +
                "    neg eax\n" +
                "  sign:\n" +
                "  xor edx,edx\n" +
                "  mov ecx,411775\n" +
                "  idiv ecx\n" +
                "  cmp edx,205887\n" +
                "  jbe UnderPi\n" +
                "    sub edx,411775\n" +
                "    neg edx\n" +
                "  UnderPi:\n" +
                "  cmp edx,102944\n" +
                "  mov si,-1\n" +
                "  jbe UnderHalfPi\n" +
                "    sub edx,205887\n" +
                "    mov si,1\n" +
                "  UnderHalfPi:\n" +
                "  mov eax,edx\n" +
                "  imul eax\n" +
                "  shrd eax,edx,16\n" +
                "  mov ebx,eax\n" +
                "  mov eax,2\n" +
                "  imul ebx\n" +
                "  shrd eax,edx,16\n" +
                "  sub eax,91\n" +
                "  neg eax\n" +
                "  imul ebx\n" +
                "  shrd eax,edx,16\n" +
                "  sub eax,2731\n" +
                "  neg eax\n" +
                "  imul ebx\n" +
                "  shrd eax,edx,16\n" +
                "  sub eax,32768\n" +
                "  neg eax\n" +
                "  imul ebx\n" +
                "  shrd eax,edx,16\n" +
                "  sub eax,65536\n" +
                "  cmp si,1\n" +
                "  je NonNeg\n" +
                "    neg eax\n" +
                "  NonNeg:\n" +
                "  shld edx,eax,16\n" +
                "\n" +
                "  push edi\n" +
                "  ret\n" +
                "CosF ENDP\n" +
                "\n" +
                "SinF PROC FAR\n" +
                "  PUBLIC SinF\n" +
                "  pop edi\n" +
                "  pop eax\n" +
                "  mov si,0\n" +
                "  cmp eax,7FFFFFFFh\n" +
                "  jbe sign2\n" +
                "    mov si,-1\n" +
                "    neg eax\n" +
                "  sign2:\n" +
                "  xor edx,edx\n" +
                "  mov ecx,411775\n" +
                "  idiv ecx\n" +
                "  cmp edx,205887\n" +
                "  jbe UnderPi2\n" +
                "    not si\n" +
                "    sub edx,411775\n" +
                "    neg edx\n" +
                "  UnderPi2:\n" +
                "  cmp edx,102944\n" +
                "  jbe UnderHalfPi2\n" +
                "    sub edx,205887\n" +
                "    neg edx\n" +
                "  UnderHalfPi2:\n" +
                "  mov eax,edx \n" +
                "  mov ecx,edx\n" +
                "  imul eax\n" +
                "  shrd eax,edx,16         \n" +
                "  mov ebx,eax\n" +
                "  mov eax,13\n" +
                "  imul ebx\n" +
                "  shrd eax,edx,16\n" +
                "  sub eax,546\n" +
                "  neg eax\n" +
                "  imul ebx\n" +
                "  shrd eax,edx,16\n" +
                "  sub eax,10923\n" +
                "  neg eax\n" +
                "  imul ebx\n" +
                "  shrd eax,edx,16\n" +
                "  sub eax,65536\n" +
                "  imul ecx\n" +
                "  shrd eax,edx,16\n" +
                "  cmp si,-1\n" +
                "  je NonNeg2\n" +
                "    neg eax\n" +
                "  NonNeg2:\n" +
                "  shld edx,eax,16   \n" +
                "\n" +
                "  push edi\n" +
                "  ret\n" +
                "SinF ENDP\n" +
                "\n" +
                "RootF PROC FAR\n" +
                "  PUBLIC RootF\n" +
                "  pop edi\n" +
                "  pop ebx\n" +
                "  push bp\n" +
                "  cmp ebx,0\n" +
                "  jne NotZero\n" +
                "    mov eax,0\n" +
                "    jmp EndConvergence\n" +
                "  NotZero:\n" +
                "  mov bp,0\n" +
                "  mov esi,ebx\n" +
                "  shr ebx,16\n" +
                "  shl esi,16\n" +
                "  mov eax,10000h\n" +
                "  BoucleDeConvergence:\n" +
                "    inc bp\n" +
                "    cmp bp,15\n" +
                "    je EndConvergence\n" +
                "    mov ecx,eax\n" +
                "    mov edx,ebx\n" +
                "    mov eax,esi\n" +
                "    div ecx\n" +
                "    add eax,ecx\n" +
                "    shr eax,1\n" +
                "    cmp eax,ecx\n" +
                "  jne BoucleDeConvergence\n" +
                "  EndConvergence:\n" +
                "  shld edx,eax,16\n" +
                "  pop bp\n" +
                "  push edi\n" +
                "  ret\n" +
                "RootF ENDP"

        /**
         * Listing for mode 2. It starts with a newline, so row 0 is blank and the text begins one
         * line-height down. It ends with a newline followed by spaces, which adds a final row of
         * blanks. Each \$ is escaped so Kotlin stores a literal dollar sign rather than starting a
         * string template, and each \" keeps a quote inside the text.
         */
        var code2 = "\n" +
                "10 CLS:KEY OFF:SCREEN 1\n" +
                "15 SC=0\n" +
                "20 LOCATE 7,16:PRINT \"AIRPLANE\"\n" +
                "30 I\$=INKEY\$\n" +
                "40 IF I\$=\" \" THEN 70 ELSE 30\n" +
                "70 HT=4\n" +
                "100 CLS\n" +
                "101 FOR N=1 TO 40\n" +
                "102 LOCATE 23,N:PRINT \"-\"\n" +
                "103 NEXT N\n" +
                "105 FOR N=1 TO 40\n" +
                "110 HTT=INT(RND*HT)+1\n" +
                "120 FOR M=21 TO 21-HTT STEP -1\n" +
                "130 LOCATE M,N:PRINT \"I\"\n" +
                "140 NEXT M\n" +
                "150 NEXT N\n" +
                "190 X=1:Y=3\n" +
                "200 '\n" +
                "210 LOCATE Y,X:PRINT \"_\"\n" +
                "215 IF SC>HS THEN HS=SC\n" +
                "220 LOCATE 1,1:PRINT \"SCORE:\";SC;\"HS:\";HS\n" +
                "250 IF Y=22 THEN 3000\n" +
                "255 FOR N=1 TO 20\n" +
                "260 I\$=INKEY\$\n" +
                "270 IF I\$=\" \" AND LAR=0 THEN 280\n" +
                "275 NEXT N\n" +
                "276 GOTO 300\n" +
                "280 LAR=1:Z=X:W=Y\n" +
                "290 GOTO 310\n" +
                "300 '\n" +
                "310 IF LAR=1 THEN 400 ELSE 500\n" +
                "400 '\n" +
                "405 W=W+1\n" +
                "421 IF W=21 THEN LAR=0\n" +
                "422 TE=SCREEN(W,Z)\n" +
                "423 IF TE=73 THEN 433\n" +
                "425 LOCATE W,Z:PRINT \".\"\n" +
                "426 FOR M=1 TO 50:NEXT M\n" +
                "427 GOTO 500\n" +
                "433 LOCATE W,Z:PRINT \" \"\n" +
                "435 SC=SC+1\n" +
                "440 PLAY \"<<<A\"\n" +
                "445 PLAY \">>>\"\n" +
                "450 LAR=0\n" +
                "500 LOCATE Y,X:PRINT \" \"\n" +
                "501 IF LAR=1 THEN 502 ELSE 505\n" +
                "502 LOCATE W,Z:PRINT \" \"\n" +
                "505 IF X=1 THEN GS=1\n" +
                "510 IF X=40 THEN GS=-1\n" +
                "515 X=X+GS\n" +
                "520 IF X=40 OR X=1 THEN Y=Y+1\n" +
                "525 TE=SCREEN(Y,X)\n" +
                "526 IF TE=73 THEN 2000\n" +
                "530 LOCATE Y,X:PRINT \" \"\n" +
                "600 GOTO 200\n" +
                "2000 LOCATE 7,17:PRINT \"PERDU\"\n" +
                "2010 I\$=INKEY\$\n" +
                "2020 IF I\$=\"A\" THEN RUN\"MENU\"\n" +
                "2030 IF I\$=\"C\" THEN 10\n" +
                "2040 GOTO 2010\n" +
                "3000 LOCATE 7,17:PRINT \"GAGNE\"\n" +
                "3010 HT=HT+1\n" +
                "3020 GOTO 100\n        "

        /**
         * Listing for mode 3. Like the other listings after mode 1, it begins with a newline,
         * giving a blank first row, and ends with a row of spaces.
         */
        var code3 = "\n" +
                "10 CLS:KEY OFF:SCREEN 1\n" +
                "105 INPUT\"LONGUEUR\";A:IF A=0 THEN RUN\"MENU\"\n" +
                "106 INPUT\"ANGLE\";B\n" +
                "107 INPUT\"ANGLE\";C\n" +
                "108 AA=B/C\n" +
                "109 IF B>C THEN BB=AA ELSE BB=1/AA\n" +
                "110 FOR N=1 TO 8 STEP .02\n" +
                "120 X=COS(N)*A\n" +
                "130 Y=SIN(N)*A*(1/AA)\n" +
                "135 IF N=1 THEN PSET (X+150,Y+100)\n" +
                "140 LINE-(X+150,Y+100)\n" +
                "145 PSET (X+150,Y+100)\n" +
                "150 NEXT N\n" +
                "160 FOR J=J TO 2000:NEXT J\n" +
                "170 GOTO 10\n        "

        /**
         * Listing for mode 4. The \$ escapes keep literal dollar signs out of Kotlin's template
         * handling, and the \" pairs are literal quotes in the drawn text.
         */
        var code4 = "\n" +
                "10 KEY OFF\n" +
                "15 PI=ATN(1)*4\n" +
                "20 NOPOINT=4\n" +
                "30 NOLINE=7\n" +
                "40 DIM XE(NOPOINT),YE(NOPOINT),ZE(NOPOINT)\n" +
                "50 DIM I1(NOLINE),I2(NOLINE)\n" +
                "60 DATA 10,10,0,-10,10,0,-10,-10,0,10,-10,0,0,0,9\n" +
                "70 FOR I=0 TO NOPOINT\n" +
                "80 READ XE(I),YE(I),ZE(I)\n" +
                "90 NEXT I\n" +
                "100 DATA 0,1,1,2,2,3,3,0,3,4,2,4,1,4,0,4\n" +
                "110 FOR I=0 TO NOLINE\n" +
                "120 READ I1(I),I2(I)\n" +
                "130 NEXT I\n" +
                "140 SCREEN 2\n" +
                "150 CENTREX=320\n" +
                "160 CENTREY=100\n" +
                "170 D=500:X=100:Y=10:Z=200:INCR=5\n" +
                "175 GOTO 280\n" +
                "180 T\$=INKEY\$\n" +
                "190 IF T\$=\"\" THEN 180\n" +
                "200 IF T\$=\"4\" THEN X=X+INCR\n" +
                "210 IF T\$=\"6\" THEN X=X-INCR\n" +
                "220 IF T\$=\"2\" THEN Y=Y+INCR\n" +
                "230 IF T\$=\"8\" THEN Y=Y-INCR\n" +
                "240 IF T\$=\"-\" THEN Z=Z-INCR\n" +
                "250 IF T\$=\"+\" THEN Z=Z+INCR\n" +
                "260 IF T\$=\"F\" OR T\$=\"f\" THEN INCR=INCR+1\n" +
                "270 IF T\$=\"S\" OR T\$=\"s\" THEN INCR=INCR-1\n" +
                "275 IF KEY\$=CHR\$(27) THEN END\n" +
                "276 IF INCR<1 THEN INCR=1\n" +
                "280 THETA=X\n" +
                "290 PHI=Y\n" +
                "300 RHO=Z\n" +
                "310 GOSUB 1000\n" +
                "320 CLS\n" +
                "330 GOSUB 2000\n" +
                "340 GOTO 180\n" +
                "1000 'ROTATION \n" +
                "1010 ST=SIN(THETA*PI/180)\n" +
                "1020 SP=SIN(PHI*PI/180)\n" +
                "1030 TC=COS(THETA*PI/180)\n" +
                "1040 CP=COS(PHI*PI/180)\n" +
                "1050 CS=TC*SP\n" +
                "1060 SS=ST*SP\n" +
                "1070 ZZ=TC*CP\n" +
                "1080 SC=ST*CP\n" +
                "1090 RETURN\n" +
                "2000 'DISPLAY OBJECT\n" +
                "2010 FOR J=0 TO NOLINE\n" +
                "2020 XC=XE(I1(J)):YC=YE(I1(J)):ZC=ZE(I1(J))\n" +
                "2030 GOSUB 3000:X1=XP:Y1=YP\n" +
                "2040 XC=XE(I2(J)):YC=YE(I2(J)):ZC=ZE(I2(J))\n" +
                "2050 GOSUB 3000:X2=XP:Y2=YP\n" +
                "2060 LINE(X1,Y1)-(X2,Y2),1\n" +
                "2070 NEXT J\n" +
                "2080 RETURN\n" +
                "3000 'CONVERSION 2D > 3D\n" +
                "3010 XO=-XC*ST+YC*TC\n" +
                "3020 YO=-XC*CS+YC*SS+ZC*CP\n" +
                "3030 ZO=-XC*ZZ-YC*SC-ZC*SP+RHO\n" +
                "3040 XP=CENTREX+(D*XO)/ZO\n" +
                "3050 YP=CENTREY-(D*YO)/ZO\n" +
                "3060 RETURN   \n        "

        /**
         * Listing for mode 5. It starts and ends with a newline, so both the first and the last
         * rows are blank.
         */
        var code5 = "\n" +
                "PROGRAM P4;\n" +
                "USES Vga4,crt;\n" +
                "\n" +
                "CONST XSize=7;YSize=6;\n" +
                "      PNum=20;\n" +
                "\n" +
                "TYPE Mind=array[1..XSize,1..XSize,1..YSize] of shortint;\n" +
                "\n" +
                "     Player=RECORD\n" +
                "              m:mind;\n" +
                "              age:word;\n" +
                "            END;\n" +
                "\n" +
                "     Field=RECORD\n" +
                "             i,j:byte;\n" +
                "             c:array[1..XSize,1..YSize] of shortint;\n" +
                "             height:array[1..XSize] of byte;\n" +
                "             room:array[1..XSize] of boolean;\n" +
                "           END;\n" +
                "\n" +
                "VAR OnScreen:boolean;\n" +
                "    Area:Field;\n" +
                "    key:char;\n" +
                "\n" +
                "PROCEDURE InitField(var f:field;i,j:byte);\n" +
                "var x,y:integer;\n" +
                "BEGIN\n" +
                "  for x:=1 to XSize do\n" +
                "  begin\n" +
                "    f.height[x]:=0;\n" +
                "    f.room[x]::=true;\n" +
                "    for y:=1 to YSize do f.c[x,y]:=0;\n" +
                "  end;\n" +
                "  f.i:=i;f.j:=j;\n" +
                "END;\n" +
                "\n" +
                "PROCEDURE Play(x:byte;p:shortint;var f:Field);\n" +
                "var y:byte;\n" +
                "BEGIN\n" +
                "  inc(f.height[x]);\n" +
                "  y:=f.height[x];\n" +
                "  if y=YSize then f.room[x]:=false;\n" +
                "  f.c[x,y]:=p;\n" +
                "  if OnScreen then TWriteText(f.i+x-1,f.j-y+1,chr(7),p+11,0);\n" +
                "END;\n" +
                "\n" +
                "PROCEDURE RunPlayer(var p:Player;n:shortint;var f:field);\n" +
                "var x,y,z:byte;\n" +
                "    t:array[1..XSize] of integer;\n" +
                "BEGIN\n" +
                "  for z:=1 to XSize do t[z]:=0;\n" +
                "  for x:=1 to XSize do\n" +
                "    for y:=1 to f.height[x] do\n" +
                "      if f.c[x,y]=1 then for z:=1 to XSize do t[z]:=t[z]+p.mind[z,x,y]\n" +
                "                    else for z:=1 to XSize do t[z]:=t[z]-p.mind[z,x,y];\n" +
                "  z:=1;\n" +
                "  for x:=1 to XSize do if (f.room[x]) and (t[z]<=t[x]) then z:=x;\n" +
                "  Play(z,n,f);\n" +
                "END;\n" +
                "\n" +
                "BEGIN\n" +
                "  InitVga4;\n" +
                "  OnScreen:=true;\n" +
                "  key:=readkey;\n" +
                "  InitField(area,1,8);\n" +
                "  repeat\n" +
                "    while (ord(key)<49) or (ord(key)>48+XSize) do key:=readkey;\n" +
                "    Play(ord(key)-48,1,area);\n" +
                "    key:=readkey;\n" +
                "  until ord(key)=13;\n" +
                "END.\n"

        /**
         * Listing for mode 6. \$13 is escaped so the text shows a dollar sign followed by 13
         * rather than Kotlin trying to read a template. Blank lines inside the string each still
         * take up a row when drawn.
         */
        var code6 = "\n" +
                "PROGRAM MANDELBROT_SET;\n" +
                "uses vga,crt,mouse;\n" +
                "\n" +
                "type complex=array[0..1] of real;\n" +
                "const Xres=320;\n" +
                "      Yres=200;\n" +
                "\n" +
                "var x,y,Vx,Vy,Cx,Cy,Dx,Dy,Pm,Qm,Pmin,Pmax,Qmin,Qmax:real;\n" +
                "    M,r,rm,p,q,a,b:real;\n" +
                "    k,kmax:word;\n" +
                "    c,z:complex;\n" +
                "    color:byte;\n" +
                "\n" +
                "\n" +
                "\n" +
                "FUNCTION TrueX(a:real):integer;\n" +
                "BEGIN\n" +
                "  TrueX:=trunc(Cx*(a-Pmin));\n" +
                "END;\n" +
                "\n" +
                "FUNCTION TrueY(a:real):integer;\n" +
                "BEGIN\n" +
                "  Truey:=trunc(Cy*(a-Qmin));\n" +
                "END;\n" +
                "\n" +
                "PROCEDURE Waitkey(key:char);\n" +
                "var c:char;\n" +
                "begin\n" +
                "  repeat\n" +
                "     c:=readkey;\n" +
                "  until (c=key) or (key=chr(0));\n" +
                "end;\n" +
                "\n" +
                "BEGIN\n" +
                "\n" +
                "\n" +
                "  Pmin:=-2.25;Qmin:=-1.5;\n" +
                "  Pmax:=0.75;Qmax:=1.5;\n" +
                "  m:=6;rm:=sqrt(m);\n" +
                "  kmax:=255;\n" +
                "\n" +
                " REPEAT\n" +
                "  Vx:=Pmax-Pmin;\n" +
                "  Vy:=Qmax-Qmin;\n" +
                "\n" +
                "  Dx:=Vx/(Xres-1);\n" +
                "  Dy:=Vy/(Yres-1);\n" +
                "\n" +
                "  Cx:=Xres/vx;\n" +
                "  Cy:=Yres/vy;\n" +
                "\n" +
                "  graphmode(\$13);\n" +
                "\n" +
                "  defpalettepart(1,63,20,20,30,30,30,63);\n" +
                "  defpalettepart(63,127,30,30,63,20,63,40);\n" +
                "  defpalettepart(127,191,20,63,40,10,63,63);\n" +
                "  defpalettepart(191,255,10,63,63,63,20,63);\n" +
                "  putrgb(0,0,0,0);\n" +
                "\n" +
                "  IF (0>=Qmax) or (0<=Qmin) THEN\n" +
                "  BEGIN\n" +
                "    p:=Pmin;\n" +
                "\n" +
                "    repeat\n" +
                "      q:=Qmin;\n" +
                "\n" +
                "      repeat\n" +
                "        k:=1;\n" +
                "        z[0]:=p;\n" +
                "        z[1]:=q;\n" +
                "        repeat\n" +
                "          inc(k);\n" +
                "          a:=2*z[0];\n" +
                "          z[0]:=sqr(z[0])-sqr(z[1])+p;\n" +
                "          z[1]:=a*z[1]+q;\n" +
                "          r:=sqr(z[0])+sqr(z[1]);\n" +
                "        until (r>m) or (k=Kmax);\n" +
                "        if k=Kmax then point(trueX(p),trueY(q),0)\n" +
                "               else point(trueX(p),trueY(q),k);\n" +
                "\n" +
                "        q:=q+dy;\n" +
                "      until q>=Qmax;\n" +
                "\n" +
                "      p:=p+dx;\n" +
                "    until p>=Pmax;\n" +
                "  END\n" +
                "\n" +
                "  ELSE\n" +
                "\n" +
                "  BEGIN\n" +
                "   if abs(qmin) >= abs(qmax) then\n" +
                "   BEGIN\n" +
                "    p:=Pmin;\n" +
                "\n" +
                "    repeat\n" +
                "      q:=Qmin;\n" +
                "\n" +
                "      repeat\n" +
                "        k:=1;\n" +
                "        z[0]:=p;\n" +
                "        z[1]:=q;\n" +
                "        repeat\n" +
                "          inc(k);\n" +
                "          a:=2*z[0];\n" +
                "          z[0]:=sqr(z[0])-sqr(z[1])+p;\n" +
                "          z[1]:=a*z[1]+q;\n" +
                "        until ((abs(z[0])>rm) or (abs(z[1])>rm)) or (k=Kmax);\n" +
                "        if k=Kmax then color:=0 else color:=k;\n" +
                "        point(trueX(p),trueY(q),color);\n" +
                "        if -q<=qmax then point(trueX(p),trueY(-q),color);\n" +
                "\n" +
                "        q:=q+dy;\n" +
                "      until q>=0;\n" +
                "\n" +
                "      p:=p+dx;\n" +
                "    until p>=Pmax;\n" +
                "   END\n" +
                "\n" +
                "   ELSE\n" +
                "\n" +
                "   BEGIN\n" +
                "    p:=Pmin;\n" +
                "\n" +
                "    repeat\n" +
                "      q:=0;\n" +
                "\n" +
                "      repeat\n" +
                "        k:=1;\n" +
                "        z[0]:=p;\n" +
                "        z[1]:=q;\n" +
                "        repeat\n" +
                "          inc(k);\n" +
                "          a:=2*z[0];\n" +
                "          z[0]:=sqr(z[0])-sqr(z[1])+p;\n" +
                "          z[1]:=a*z[1]+q;\n" +
                "        until ((abs(z[0])>rm) or (abs(z[1])>rm)) or (k=Kmax);\n" +
                "        if k=Kmax then color:=0 else color:=k;\n" +
                "        point(trueX(p),trueY(q),color);\n" +
                "        if -q>=qmin then point(trueX(p),trueY(-q),color);\n" +
                "\n" +
                "        q:=q+dy;\n" +
                "      until q>=Qmax;\n" +
                "\n" +
                "      p:=p+dx;\n" +
                "    until p>=Pmax;\n" +
                "   END;\n" +
                "  END;\n" +
                "\n" +
                "  initmouse;\n" +
                "  showmouse;\n" +
                "  repeat until mousebutton=1;\n" +
                "  Pm:=Pmin;\n" +
                "  Qm:=Qmin;\n" +
                "  Pmin:=(xmouse div 2)/xres*vx+Pm;\n" +
                "  Qmin:=ymouse*vy/yres+Qm;\n" +
                "  repeat until mousebutton=0;\n" +
                "  repeat until mousebutton=1;\n" +
                "  Pmax:=(xmouse div 2)/xres*vx+Pm;\n" +
                "  Qmax:=ymouse*vy/yres+Qm;\n" +
                "  hidemouse;\n" +
                " UNTIL keypressed;\n" +
                "END.\n"

        /**
         * Listing for mode 7. Its indentation uses tab characters, which eval passes to drawText
         * unchanged; no tab expansion is done anywhere in this class.
         */
        var code7 = "\n" +
                "cell* EvalAdress(char* expression) {\n" +
                "\tchar* e=Copy(expression,1,Length(expression));\n" +
                "\tdestroyCell(Eval(e));\n" +
                "\tfree(e);\n" +
                "\treturn createNumber(membox);\n" +
                "}\n" +
                "\n" +
                "cell* EvalDirect(char* expression) {\n" +
                "\tcell* c;\n" +
                "\tcell* cr=Eval(expression+1);\n" +
                "\tif (CellType(cr)=='s') c=Eval((char*)(cr->value));\n" +
                "\telse {exception=50;c=&Void;}\n" +
                "\tdestroyCell(cr);\n" +
                "\treturn c;\n" +
                "}\n" +
                "\n" +
                "cell* EvalRepeat(char* expression) {\n" +
                "\tcell* c=NULL;\n" +
                "\tcell* cr;\n" +
                "\tcr=Eval(expression+1);\n" +
                "\tdo {\n" +
                "\t\tif (c!=NULL) destroyCell(c);\n" +
                "\t\tif (CellType(cr)=='s') c=Eval((char*)(cr->value));\n" +
                "\t\telse {exception=50;c=&Void;}\n" +
                "\t} while ((CellType(c)=='n') && (*((long int*)c->value)==0));\n" +
                "\tdestroyCell(cr);\n" +
                "\treturn c;\n" +
                "}\n" +
                "\n" +
                "cell* EvalStatement(char* expression) {\n" +
                "\tchar* num;\n" +
                "\tcell* c;\n" +
                "\tcell* cr=Eval(expression+1);\n" +
                "\tif (CellType(cr)=='n') {\n" +
                "\t\tnum=Convert(*((long int*)(cr->value)));\n" +
                "\t\tc=createStatement(num);\n" +
                "\t}\n" +
                "\telse {exception=60;c=&Void;}\n" +
                "\tdestroyCell(cr);\n" +
                "\treturn c;\n" +
                "}\n" +
                "\n" +
                "cell* EvalNeg(char* expression) {\n" +
                "\tchar* e=Copy(expression,1,Length(expression));\n" +
                "\tcell* c=Eval(e);\n" +
                "\tlong int* vptr;\n" +
                "\tfree(e);\n" +
                "\tif (CellType(c)=='n') {\n" +
                "\t\tvptr=malloc(sizeof(long int));\n" +
                "\t\t*vptr=-*((long int*)(c->value));\n" +
                "\t\tc->value=vptr;\n" +
                "\t}\n" +
                "\telse {exception=60;c=&Void;}\n" +
                "\treturn c;\n" +
                "}\n" +
                "\n" +
                "cell* EvalNot(char* expression) {\n" +
                "\tcell* cr=Eval(expression+1);\n" +
                "\tcell* c;\n" +
                "\tif ((CellType(cr)=='n') && (*((long int*)(cr->value))==0)) c=createNumber(1);\n" +
                "\telse c=createNumber(0);\n" +
                "\tdestroyCell(cr);\n" +
                "\treturn c;\n" +
                "}\n"

        /**
         * Listing for mode 8. It mixes tab and space indentation, and both are drawn as they
         * stand. Lines starting with // are part of the text, not Kotlin comments.
         */
        var code8 = "\n" +
                "char mutate(char a, int d, int *e) {\n" +
                "\tint la = a;\n" +
                "\tla += random()%d - d/2;\n" +
                "\tif (la<-128) la = -128;\n" +
                "\tif (la>127) la = 127;\n" +
                "\tif (e) *e = abs(la-a);\n" +
                "\treturn (char)la;\n" +
                "}\n" +
                "\n" +
                "Mutating_Bed::Mutating_Bed(real A, real S) : amp(A), sca(S) {}\n" +
                "\n" +
                "real Mutating_Bed::amplitude() { return amp; }\n" +
                "\n" +
                "real Mutating_Bed::scattering() { return sca; }\n" +
                "\n" +
                "Gene *Mutating_Gene::sex(Genes l, Bed *b) {\n" +
                "\tif (!l.number()) {\n" +
                "\t\treturn mutation(b);\n" +
                "\t} else return 0;\n" +
                "}\n" +
                "\n" +
                "MFS_Entity::MFS_Entity(Entity *e, real g, int r)\n" +
                "\t: E(e), Grade(g), Rank(r) {}\n" +
                "\n" +
                "int MFS_Entity::operator>(MFS_Entity a) {\n" +
                "\treturn Grade > a.Grade;\n" +
                "}\n" +
                "\n" +
                "int MFS_Entity::operator<(MFS_Entity a) {\n" +
                "\treturn Grade  < a.Grade;\n" +
                "}\n" +
                "\n" +
                "real MFS_Environment::test(Entity *E) {\n" +
                "\treal sum = 0;\n" +
                "\tBubble *problem;\n" +
                "   Thought *guess;\n" +
                "\tfor(int i=0; i<numOfEvals; i++) {\n" +
                "\t\tproblem = random_problem();\n" +
                "\t\tguess = E->think(problem);\n" +
                "\t\tsum+=evaluate(problem, guess);\n" +
                "      delete(guess);\n" +
                "\t\tdelete(problem);\n" +
                "\t}\n" +
                "\treturn sum/numOfEvals;\n" +
                "}\n" +
                "\n" +
                "void MFS_Environment::select() {\n" +
                "\tlist<MFS_Entity *> l;\n" +
                "   l = bubble_sort(pop); //best at end of list\n" +
                "\tfor(int i=l.length(); l>0; i--, l++) {\n" +
                "\t\tl.head()->Rank = i;\n" +
                "//DEBUGA(\"top entity :\");\n" +
                "//DEBUGA(l.head()->Grade);\n" +
                "//DEBUGA(l.head()->Rank,1);\n" +
                "\t}\n" +
                "   while (pop.head()->Rank>numToKeep) {\n" +
                "   \tpop.head()->E->kill();\n" +
                "      delete(pop.head()->E);\n" +
                "      delete(pop.head());\n" +
                "   \tpop.del();\n" +
                "   }\n" +
                "}\n" +
                "\n" +
                "void MFS_Environment::runStep() {\n" +
                "//DEBUGA(\"New Generation\",1);\n" +
                "\tgeneration++;\n" +
                "\tlist<MFS_Entity *> l;\n" +
                "\tfor(l=pop; l>0; l++) {\n" +
                "\tl.head()->Grade = test(l.head()->E);\n" +
                "//DEBUGA(\"testing entity (old rank and new result)\");\n" +
                "//DEBUGA(l.head()->Rank);\n" +
                "//DEBUGA(l.head()->Grade,1);\n" +
                "\t}\n" +
                "\tselect();\t// pop now only contains the best entities, which are allowed to reproduce\n" +
                "   int i;\n" +
                "\tfor(l=pop, i=0; i<numToKeep; i++, l++) buildChildren(*l.head());\n" +
                "}\n"

        /**
         * Listing for mode 9. It is one of the longer strings, so at larger model scales its lower
         * rows fall below the bitmap and are cut off.
         */
        var code9 = "\n" +
                "RGBlo::RGBlo(unsigned char R, unsigned char G, unsigned char B)\n" +
                "\t: r(R), g(G), b(B) {}\n" +
                "\n" +
                "RGBlo RGBlo::operator+(RGBlo c) {\n" +
                "   return RGBlo(r+c.r, g+c.g, b+c.b);\n" +
                "}\n" +
                "\n" +
                "int RGBlo::operator==(RGBlo c) {\n" +
                "   return (r==c.r) && (g==c.g) && (b==c.b);\n" +
                "}\n" +
                "\n" +
                "int RGBlo::operator<<(RGBlo c) {\n" +
                "   return (r<c.r) && (g<c.g) && (b<c.b);\n" +
                "}\n" +
                "\n" +
                "int RGBlo::operator>>(RGBlo c) {\n" +
                "   return (r>c.r) && (g>c.g) && (b>c.b);\n" +
                "}\n" +
                "\n" +
                "int RGBlo::operator<(RGBlo c) {\n" +
                "   return (r<c.r) || (g<c.g) || (b<c.b);\n" +
                "}\n" +
                "\n" +
                "int RGBlo::operator>(RGBlo c) {\n" +
                "   return (r>c.r) || (g>c.g) || (b>c.b);\n" +
                "}\n" +
                "\n" +
                "int RGBlo::operator<=(RGBlo c) {\n" +
                "   return (r<=c.r) || (g<=c.g) || (b<=c.b);\n" +
                "}\n" +
                "\n" +
                "int RGBlo::operator>=(RGBlo c) {\n" +
                "   return (r>=c.r) || (g>=c.g) || (b>=c.b);\n" +
                "}\n" +
                "\n" +
                "RGBlo::operator RGBmed() {\n" +
                " \treturn RGBmed(r, g, b);\n" +
                "}\n" +
                "\n" +
                "RGBlo::operator RGB() {\n" +
                " \treturn RGB(((float)r)/255, ((float)g)/255, ((float)b)/255);\n" +
                "}\n" +
                "\n" +
                "\n" +
                "\n" +
                "RGBmed::RGBmed(short int R, short int G, short int B)\n" +
                "\t: r(R), g(G), b(B) {}\n" +
                "\n" +
                "RGBmed RGBmed::operator+(RGBmed c) {\n" +
                "   return RGBmed(r+c.r, g+c.g, b+c.b);\n" +
                "}\n" +
                "\n" +
                "int RGBmed::operator==(RGBmed c) {\n" +
                "   return (r==c.r) && (g==c.g) && (b==c.b);\n" +
                "}\n" +
                "\n" +
                "int RGBmed::operator<<(RGBmed c) {\n" +
                "   return (r<c.r) && (g<c.g) && (b<c.b);\n" +
                "}\n" +
                "\n" +
                "int RGBmed::operator>>(RGBmed c) {\n" +
                "   return (r>c.r) && (g>c.g) && (b>c.b);\n" +
                "}\n" +
                "\n" +
                "int RGBmed::operator<(RGBmed c) {\n" +
                "   return (r<c.r) || (g<c.g) || (b<c.b);\n" +
                "}\n" +
                "\n" +
                "int RGBmed::operator>(RGBmed c) {\n" +
                "   return (r>c.r) || (g>c.g) || (b>c.b);\n" +
                "}\n" +
                "\n" +
                "int RGBmed::operator<=(RGBmed c) {\n" +
                "   return (r<=c.r) || (g<=c.g) || (b<=c.b);\n" +
                "}\n" +
                "\n" +
                "int RGBmed::operator>=(RGBmed c) {\n" +
                "   return (r>=c.r) || (g>=c.g) || (b>=c.b);\n" +
                "}\n" +
                "\n" +
                "RGBmed::operator RGBlo() {\n" +
                "   unsigned char rr, gg, bb;\n" +
                "   if (r>255) rr = 255; else rr = r;\n" +
                "   if (g>255) gg = 255; else gg = g;\n" +
                "   if (b>255) bb = 255; else bb = b;\n" +
                "\treturn RGBlo(rr, gg, bb);\n" +
                "}\n" +
                "\n" +
                "RGBmed::operator RGB() {\n" +
                " \treturn RGB(((float)r)/255, ((float)g)/255, ((float)b)/255);\n" +
                "}\n" +
                "\n" +
                "\n" +
                "RGB::RGB(float R, float G, float B)\n" +
                "\t: r(R), g(G), b(B) {}\n" +
                "\n" +
                "RGB RGB::operator+(RGB c) {\n" +
                "   return RGB(r+c.r, g+c.g, b+c.b);\n" +
                "}\n" +
                "\n" +
                "RGB RGB::operator-(RGB c) {\n" +
                "   return RGB(r-c.r, g-c.g, b-c.b);\n" +
                "}\n" +
                "\n" +
                "RGB RGB::operator*(RGB c) {\n" +
                "   return RGB(r*c.r, g*c.g, b*c.b);\n" +
                "}\n" +
                "\n" +
                "RGB RGB::operator*(float k) {\n" +
                "   return RGB(r*k, g*k, b*k);\n" +
                "}\n" +
                "\n" +
                "RGB operator*(float k, RGB c) {\n" +
                " \treturn RGB(c.r*k, c.g*k, c.b*k);\n" +
                "}\n" +
                "\n" +
                "RGB operator*(RGB c, float k) {\n" +
                " \treturn RGB(c.r*k, c.g*k, c.b*k);\n" +
                "}\n" +
                "\n" +
                "int RGB::operator==(RGB c) {\n" +
                "   return (r==c.r) && (g==c.g) && (b==c.b);\n" +
                "}\n" +
                "\n" +
                "int RGB::operator<<(RGB c) {\n" +
                "   return (r<c.r) && (g<c.g) && (b<c.b);\n" +
                "}\n" +
                "\n" +
                "int RGB::operator>>(RGB c) {\n" +
                "   return (r>c.r) && (g>c.g) && (b>c.b);\n" +
                "}\n" +
                "\n" +
                "int RGB::operator<(RGB c) {\n" +
                "   return (r<c.r) || (g<c.g) || (b<c.b);\n" +
                "}\n" +
                "\n" +
                "int RGB::operator>(RGB c) {\n" +
                "   return (r>c.r) || (g>c.g) || (b>c.b);\n" +
                "}\n" +
                "\n" +
                "int RGB::operator<=(RGB c) {\n" +
                "   return (r<=c.r) || (g<=c.g) || (b<=c.b);\n" +
                "}\n" +
                "\n" +
                "int RGB::operator>=(RGB c) {\n" +
                "   return (r>=c.r) || (g>=c.g) || (b>=c.b);\n" +
                "}\n" +
                "\n" +
                "RGB::operator RGBmed() {\n" +
                " \treturn RGBmed((short int)(255*r), (short int)(255*g), (short int)(255*b));\n" +
                "}\n" +
                "\n" +
                "RGB::operator RGBlo() {\n" +
                "\tunsigned char rr, gg, bb;\n" +
                "   rr = (unsigned char)(MID(0,255*r,255));\n" +
                "   gg = (unsigned char)(MID(0,255*g,255));\n" +
                "   bb = (unsigned char)(MID(0,255*b,255));\n" +
                " \treturn RGBlo(rr, gg, bb);\n" +
                "}\n" +
                "\n" +
                "\n" +
                "RGBfilter::RGBfilter(RGB r, RGB g, RGB b, RGB t)\n" +
                "\t: R(r), G(g), B(b), T(t) {}\n" +
                "\n" +
                "RGB RGBfilter::operator*(RGB c) {\n" +
                " \treturn RGB(\n" +
                " \t\tR.r*c.r + R.g*c.g + R.b*c.b + T.r,\n" +
                "      G.r*c.r + G.g*c.g + G.b*c.b + T.g,\n" +
                "      B.r*c.r + B.g*c.g + B.b*c.b + T.b);\n" +
                "}\n"

        /**
         * Listing for mode 10. The \\r\\n pairs are literal backslash, r, backslash, n characters
         * in the stored text, drawn as visible characters; only the real \n characters split rows
         * in eval.
         */
        var code10 = "\n" +
                "#include <stdio.h>\n" +
                "#include <math.h>\n" +
                "\n" +
                "#define blank 0\n" +
                "#define black 1\n" +
                "#define white -black\n" +
                "#define out 10\n" +
                "\n" +
                "class pos {\n" +
                "   public:\n" +
                "      int x,y;\n" +
                "\n" +
                "      pos(int nx,int ny) {x=nx;y=ny;}\n" +
                "      pos(double nx,double ny) {x=(int)nx;y=(int)ny;}\n" +
                "      void set(int nx,int ny) {x=nx;y=ny;}\n" +
                "      void add(pos p) {x+=p.x;y+=p.y;}\n" +
                "      int inside() {return (((x>=0) && (x<=7)) && ((y>=0) && (y<=7)));}\n" +
                "};\n" +
                "\n" +
                "pos* d[8];\n" +
                "\n" +
                "pos operator +(pos a,pos b) {\n" +
                "    return pos(a.x+b.x,a.y+b.y);\n" +
                "}\n" +
                "\n" +
                "class board {\n" +
                "   public:\n" +
                "     int data[8][8];\n" +
                "     int number,number_black,number_white;\n" +
                "\n" +
                "     board();\n" +
                "     void draw();\n" +
                "     int what(pos p);\n" +
                "     int swap(pos p);\n" +
                "     int valid(pos p,int color);\n" +
                "     int play(pos p,int color);\n" +
                "     int done (int color);\n" +
                "     ~board() {}\n" +
                "};\n" +
                "\n" +
                "board::board () {\n" +
                "     for (int i=0;i<8;i++) for (int j=0;j<8;data[i][j]=blank,j++);\n" +
                "     data[3][3]=data[4][4]=black;\n" +
                "     data[3][4]=data[4][3]=white;\n" +
                "     number=4;number_black=2;number_white=2;\n" +
                "}\n" +
                "\n" +
                "void board::draw () {\n" +
                "     printf(\"*--------*\\r\\n\");\n" +
                "     for (int j=0;j<8;j++) {\n" +
                "         printf(\"|\");\n" +
                "         for (int i=0;i<8;i++) {\n" +
                "             if (data[i][j]==blank) printf(\" \");\n" +
                "             else if (data[i][j]==black) printf(\"#\");\n" +
                "             else if (data[i][j]==white) printf(\"O\");\n" +
                "             else printf(\"@\");\n" +
                "         }\n" +
                "         printf(\"|\\r\\n\");\n" +
                "     }\n" +
                "     printf(\"*--------*\\r\\n\");\n" +
                "}\n" +
                "\n" +
                "board::what (pos p) {\n" +
                "     if (p.inside()) return data[p.x][p.y];\n" +
                "     else return out;\n" +
                "}\n" +
                "\n" +
                "board::swap (pos p) {\n" +
                "     if (p.inside()) { data[p.x][p.y]=-data[p.x][p.y];return 1; }\n" +
                "     else return 0;\n" +
                "}\n" +
                "\n" +
                "\n" +
                "board::valid (pos p,int color) {\n" +
                "     pos q=p;\n" +
                "     pos dir(0,0);\n" +
                "     int v=0;  // booleen de validite\n" +
                "     for (int i=0;i<8;i++) {\n" +
                "         dir=*d[i];\n" +
                "         q=p+dir;\n" +
                "         if ((what(q)==-color) && (what(p)==blank)) {\n" +
                "            q=q+dir;\n" +
                "            while (what(q)==-color) q=q+dir;\n" +
                "            v=(v || (what(q)==color));\n" +
                "         }\n" +
                "     }\n" +
                "     return v;\n" +
                "}\n" +
                "\n" +
                "board::play (pos p,int color) {\n" +
                "     pos q=p;\n" +
                "     pos dir(0,0);\n" +
                "     int w=0,v;  // booleens de validite\n" +
                "     for (int i=0;i<8;i++) {\n" +
                "         v=0; // position a priori invalide\n" +
                "         dir=*d[i];\n" +
                "         q=p+dir;\n" +
                "         if ((what(p)==blank) && (what(q)==-color)) {\n" +
                "            q=q+dir;\n" +
                "            while (what(q)==-color) q=q+dir;\n" +
                "            v=(what(q)==color);\n" +
                "         }\n" +
                "         w=(w || v);\n" +
                "         if (v) {\n" +
                "            q=p+dir;\n" +
                "            while (what(q)==-color) {swap(q);q=q+dir;}\n" +
                "         }\n" +
                "       }\n" +
                "     if (w) {data[p.x][p.y]=color;number++;}\n" +
                "     number_black=number_white=0;\n" +
                "     for (i=0;i<8;i++) for (int j=0;j<8;j++) {\n" +
                "         if (data[i][j]==black) number_black++;\n" +
                "         if (data[i][j]==white) number_white++;\n" +
                "     }\n" +
                "     return w;\n" +
                "}\n" +
                "\n" +
                "board::done (int color) {\n" +
                "     int v=1;\n" +
                "     for (int i=0;i<8;i++) for (int j=0;j<8;j++) v=(v && !valid(pos(i,j),color));\n" +
                "     return v;\n" +
                "}\n" +
                "\n" +
                "//***************************************************************************\n" +
                "typedef int evalf[8][8];\n" +
                "evalf e;\n" +
                "\n" +
                "void def_e () {\n" +
                "     int i,j;\n" +
                "\n" +
                "     e[0][0]=100;\n" +
                "     e[0][1]=5;\n" +
                "     e[1][1]=2;\n" +
                "     e[0][2]=50;\n" +
                "     e[0][3]=7;\n" +
                "     e[1][2]=10;\n" +
                "     e[1][3]=30;\n" +
                "     e[2][2]=40;\n" +
                "     e[2][3]=35;\n" +
                "\n" +
                "     for (i=1;i<=3;i++) for (j=0;j<=3;j++) if (i>j) e[i][j]=e[j][i];\n" +
                "     for (i=4;i<=7;i++) for (j=0;j<=3;j++) e[i][j]=e[7-i][j];\n" +
                "     for (i=0;i<=7;i++) for (j=4;j<=7;j++) e[i][j]=e[i][7-j];\n" +
                "}\n" +
                "\n" +
                "pos eval_pos(board b,int color) {\n" +
                "     int ev,max=0;\n" +
                "     pos p(0,0),best(-1,-1);\n" +
                "     for (int i=0;i<8;i++) for (int j=0;j<8;j++) {\n" +
                "         p=pos(i,j);\n" +
                "         if ((b.valid(p,color)) && ((ev=e[i][j])>max)) {\n" +
                "            best=p;\n" +
                "            max=ev;\n" +
                "         }\n" +
                "     }\n" +
                "     return best;\n" +
                "}\n" +
                "\n" +
                "int eval_board(board b,int color) {\n" +
                "     int tot=0;\n" +
                "     for (int i=0;i<8;i++) for (int j=0;j<8;j++)\n" +
                "         if (b.what(pos(i,j))==color) tot+=e[i][j];\n" +
                "     return tot;\n" +
                "}\n" +
                "\n" +
                "//***************************************************************************\n" +
                "void main () {\n" +
                "     d[0]=new pos(1,0);\n" +
                "     d[1]=new pos(1,1);\n" +
                "     d[2]=new pos(0,1);\n" +
                "     d[3]=new pos(-1,1);\n" +
                "     d[4]=new pos(-1,0);\n" +
                "     d[5]=new pos(-1,-1);\n" +
                "     d[6]=new pos(0,-1);\n" +
                "     d[7]=new pos(1,-1);\n" +
                "     board b;\n" +
                "     int col=white,x,y;\n" +
                "     char num[100];\n" +
                "     pos best(-1,-1);\n" +
                "     def_e();\n" +
                "\n" +
                "     while ((!b.done(black)) || (!b.done(white))) {\n" +
                "        b.draw();\n" +
                "        best=eval_pos(b,col);\n" +
                "        printf(\"black : %i --- white : %i\\r\\n\",b.number_black,b.number_white);\n" +
                "        printf(\"Best pos is x=%i y=%i\\r\\n\",best.x,best.y);\n" +
                "        if (col==black) {\n" +
                "           printf(\"black plays ...\\r\\n\");\n" +
                "           printf(\"Position evaled to %i\\r\\n\",eval_board(b,black));\n" +
                "        }\n" +
                "        else {\n" +
                "           printf(\"white plays ...\\r\\n\");\n" +
                "           printf(\"Position evaled to %i\\r\\n\",eval_board(b,white));\n" +
                "        }\n" +
                "//        printf(\"x : \");gets(num);sscanf(num,\"%d\",&x);\n" +
                "//        printf(\"y : \");gets(num);sscanf(num,\"%d\",&y);\n" +
                "        b.play(best,col);gets(num);\n" +
                "        col=-col;\n" +
                "     }\n" +
                "     printf(\"black : %i --- white : %i\\r\\n\",b.number_black,b.number_white);\n" +
                "     b.draw();\n" +
                "     gets(num);\n" +
                "}\n"

        /**
         * The order of this array defines the mode numbers, 0 to 10. It is built once, from the
         * strings' values when the companion object is initialised, so assigning a new value to
         * one of the codeN vars later does not change what eval draws.
         */
        var codes = arrayOf(code0, code1, code2, code3, code4, code5, code6, code7, code8, code9, code10)

        /**
         * Builds a ready-to-use Code filter, setting the same keys eval reads. index is passed
         * through unchanged as mode, so eval wraps any non-negative value modulo 11. The model
         * values are fixed: text at 0.2 scale, unrotated, anchored at the top-left corner.
         */
        fun create(source: Filter, index: Int, color: Int): Filter {
            val glitch = Code()
            // Stored under "source" alongside the drawing settings.
            glitch.setArg("source", source)
            // Wrapped later by eval's modulo, so 11 gives the same listing as 0, and a negative
            // index makes that modulo negative and the lookup throw.
            glitch.setArg("mode", index)
            // Stored under the same "blur" key that eval reads with getFloat.
            glitch.setArg("blur", 15f)
            // Used unchanged as the paint colour, alpha included.
            glitch.setArg("color1", color)
            val mx = 0f
            val my = 0f
            // At 0.2 the text is 0.2 × 7% = 1.4% of the source height, so a 1000-pixel-tall image
            // gets 14-pixel rows.
            val ms = 0.2f // model scale
            val ma = 0f // model angle
            // With both offsets 0, the matrix applies no translation and the text origin stays at
            // the bitmap's top-left corner.
            glitch.setArg("model_x", mx)
            glitch.setArg("model_y", my)
            glitch.setArg("model_scale", ms)
            // 0 radians, so the rotate step is the identity and the listing's lines stay
            // horizontal.
            glitch.setArg("model_angle", ma)
            // The caller gets a new instance each time; nothing is cached here apart from the
            // shared companion state.
            return glitch
        }
    }
}
