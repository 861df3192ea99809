/*
 * Supplies a whole shader program instead of header and inside snippets. The program is read from
 * the app's raw resource fractal_sierpinski and turned into code by
 * GLUtilities.getCodeFromInputStream with the same evalContext.
 */
package com.bravotec.paplib.filter.shapes.modes

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.shapes.Mode
import com.bravotec.paplib.filter.shapes.Shapes
import com.bravotec.util.GLUtilities

import java.io.IOException
import java.util.HashMap

class Sierpinski : Mode() {
    override fun getName() = Shapes.SIERPINSKI.toString()

    override fun getProgramString(args: HashMap<String, Value>, evalContext: EvalContext): String {
        val context = evalContext.context
        // The resource id is looked up by name at run time against the app's package, so renaming
        // the raw file breaks this call.
        val inputStream = context.resources.openRawResource(context.resources.getIdentifier("fractal_sierpinski", "raw", context.packageName))
        try {
            return GLUtilities.getCodeFromInputStream(inputStream, evalContext)
        } catch (e: IOException) {
            throw RuntimeException("Could not load shader program for fractal_sierpinksi")
        }
    }
}
