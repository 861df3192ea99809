/*
 * Spiral1GL passes the raw numbers 21 and 10, which are the codes that uniform1f and uniform1i
 * name here.
 */
package com.bravotec.paplib.filter.perspective

/**
 * Names for the uniform type codes that GLFrameBufferWorker.DefaultProgram.add() takes.
 */
object UniformType {
    const val uniform1i = 10
    const val uniform1f = 21
    const val uniform4fv = 24
    const val uniformmat4 = 34
}
