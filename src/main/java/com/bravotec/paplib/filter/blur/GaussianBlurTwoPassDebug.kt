/*
 * Wraps the shader file blur_quasi_gaussian_vdebug as a filter whose rendering is left to the
 * ImageGeomTransformGL base. It supplies the program file, the name, a program uid and the
 * intensity uniform. completeProgram adds u_Intensity from the intensity argument, and
 * getProgramUid returns the companion's uid.
 */
package com.bravotec.paplib.filter.blur

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker.DefaultProgram
import com.bravotec.util.GLUtilities

import java.util.HashMap

import kotlin.jvm.JvmStatic

class GaussianBlurTwoPassDebug : ImageGeomTransformGL() {

    override fun completeProgram(program: DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // A missing intensity argument gives 0.
        val intensity = Filter.getFloat("intensity", args, 0.0f)
        program.add("u_Intensity", 21, intensity)
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }


    override fun getName(): String {
            return "blur_quasi_gaussian_2pass"
        }
    override fun getProgramFileName(): String {
            return "blur_quasi_gaussian_vdebug"
        }

    override fun copy(): Filter {
        val ret = GaussianBlurTwoPassDebug()
        copyChildren(ret)
        return ret
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    companion object {
        internal var uid: Long

        /**
         * Only source and intensity are set; completeProgram reads intensity.
         */
        @JvmStatic fun create(source: Filter, intensity:Float): Filter {
            val pass = GaussianBlurTwoPassDebug()
            pass.setArg("source", source)
            pass.setArg("intensity", intensity)
            return pass

        }
        init {
            // Generated once per class load, so all instances share one program identity.
            uid = GLUtilities.generateUid()
        }

        val TAG = GaussianBlurTwoPassDebug::class.java.toString()
    }


}
