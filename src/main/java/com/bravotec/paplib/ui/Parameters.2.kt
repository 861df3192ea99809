package com.bravotec.paplib.ui

// Private string keys for UI parameter names, and a nested Utils class that exposes
// each key through a read-only property.
class Parameters {
    /**
     * These keys are lateinit, so each must be assigned before its first read. Reading one that is
     * still unset throws UninitializedPropertyAccessException rather than returning null or an
     * empty string.
     */
    companion object {
        /**
         * Being private to the companion, these fields can be assigned only from code inside
         * Parameters. The getters in Utils give callers read access but no way to write.
         */
        private lateinit var BACKGROUND_MODE_EXT: String
        private lateinit var JULIANESS: String
        private lateinit var POWER: String
        private lateinit var POWER_RELATIVE: String
        private lateinit var OFFSET1D: String
        private lateinit var POSTERIZE: String
        private lateinit var COLOR1A: String
        private lateinit var COLOR2A: String
        private lateinit var COLOR3A: String
        private lateinit var COLOR4A: String
        private lateinit var COLOR1A_PRO: String
        private lateinit var COLOR2A_PRO: String
        private lateinit var COLOR3A_PRO: String
        private lateinit var COLOR4A_PRO: String
        private lateinit var AMBIENT_COLOR: String
        private lateinit var SOURCE_COLOR: String
        private lateinit var OBJECT_COLOR: String
        private lateinit var GLOW_COLOR: String
        private lateinit var BACKGROUND_COLOR: String
        private lateinit var GAMMA: String
        private lateinit var SPECULAR: String
        private lateinit var MODE: String
        private lateinit var DITHERING: String
        private lateinit var PALETTES: String
        private lateinit var PALETTES_EMPHASIZE: String
        private lateinit var PALETTES_EMPHASIZE_GLITCH: String
        private lateinit var PALETTES_8BIT: String
        private lateinit var GRADIENT_ITEM: String
        private lateinit var LEFT: String
        private lateinit var RIGHT: String
        private lateinit var TOP: String
        private lateinit var BOTTOM: String
        private lateinit var LEVELS: String
        private lateinit var TILE_MODE: String
        private lateinit var REFLECTIVITY: String
        private lateinit var LOCUS_MODE: String
        private lateinit var LOCUS_MODE_WITH_CD: String
        private lateinit var LOCUS_MODE8: String
        private lateinit var TEXTURE_SCALE: String
        private lateinit var TEXTURE_SCALE_AS_SCALE: String
        private lateinit var SCALE_X: String
        private lateinit var SCALE_Y: String
        private lateinit var SCANLINES: String
        private lateinit var COVERAGE: String
        private lateinit var INTENSITY_RELATIVE_D: String
        private lateinit var BALANCE_D: String
    }

    /**
     * Utils is a nested class, not an inner one, so it holds no reference to a Parameters
     * instance. It can still reach the companion's private fields because it is declared inside
     * Parameters. Separate Utils instances read the same shared companion values.
     */
    class Utils {
        /**
         * Each getter reads the companion field on every access and keeps no copy. A caller
         * therefore sees whatever value is current, and gets the uninitialized exception if that
         * key has not been set yet.
         */
        val BACKGROUND_MODE_EXT: String
            get() = Parameters.BACKGROUND_MODE_EXT
        val JULIANESS: String
            get() = Parameters.JULIANESS
        val POWER: String
            get() = Parameters.POWER
        val POWER_RELATIVE: String
            get() = Parameters.POWER_RELATIVE
        val OFFSET1D: String
            get() = Parameters.OFFSET1D
        val POSTERIZE: String
            get() = Parameters.POSTERIZE
        val COLOR1A: String
            get() = Parameters.COLOR1A
        val COLOR2A: String
            get() = Parameters.COLOR2A
        val COLOR3A: String
            get() = Parameters.COLOR3A
        val COLOR4A: String
            get() = Parameters.COLOR4A
        /**
         * The *_PRO keys are distinct fields from COLOR1A through COLOR4A. Reading one set never
         * falls back to the other, so both must be assigned independently.
         */
        val COLOR1A_PRO: String
            get() = Parameters.COLOR1A_PRO
        val COLOR2A_PRO: String
            get() = Parameters.COLOR2A_PRO
        val COLOR3A_PRO: String
            get() = Parameters.COLOR3A_PRO
        val COLOR4A_PRO: String
            get() = Parameters.COLOR4A_PRO
        val AMBIENT_COLOR: String
            get() = Parameters.AMBIENT_COLOR
        val SOURCE_COLOR: String
            get() = Parameters.SOURCE_COLOR
        val OBJECT_COLOR: String
            get() = Parameters.OBJECT_COLOR
        val GLOW_COLOR: String
            get() = Parameters.GLOW_COLOR
        val BACKGROUND_COLOR: String
            get() = Parameters.BACKGROUND_COLOR
        val GAMMA: String
            get() = Parameters.GAMMA
        val SPECULAR: String
            get() = Parameters.SPECULAR
        val MODE: String
            get() = Parameters.MODE
        val DITHERING: String
            get() = Parameters.DITHERING
        val PALETTES: String
            get() = Parameters.PALETTES
        /**
         * PALETTES, PALETTES_EMPHASIZE, PALETTES_EMPHASIZE_GLITCH and PALETTES_8BIT are separate
         * keys with no shared value. Each needs its own assignment before use.
         */
        val PALETTES_EMPHASIZE: String
            get() = Parameters.PALETTES_EMPHASIZE
        val PALETTES_EMPHASIZE_GLITCH: String
            get() = Parameters.PALETTES_EMPHASIZE_GLITCH
        val PALETTES_8BIT: String
            get() = Parameters.PALETTES_8BIT
        val GRADIENT_ITEM: String
            get() = Parameters.GRADIENT_ITEM
        val LEFT: String
            get() = Parameters.LEFT
        val RIGHT: String
            get() = Parameters.RIGHT
        val TOP: String
            get() = Parameters.TOP
        val BOTTOM: String
            get() = Parameters.BOTTOM
        val LEVELS: String
            get() = Parameters.LEVELS
        val TILE_MODE: String
            get() = Parameters.TILE_MODE
        val REFLECTIVITY: String
            get() = Parameters.REFLECTIVITY
        /**
         * LOCUS_MODE, LOCUS_MODE_WITH_CD and LOCUS_MODE8 are independent fields. Setting one
         * leaves the others unset.
         */
        val LOCUS_MODE: String
            get() = Parameters.LOCUS_MODE
        val LOCUS_MODE_WITH_CD: String
            get() = Parameters.LOCUS_MODE_WITH_CD
        val LOCUS_MODE8: String
            get() = Parameters.LOCUS_MODE8
        val TEXTURE_SCALE: String
            get() = Parameters.TEXTURE_SCALE
        val TEXTURE_SCALE_AS_SCALE: String
            get() = Parameters.TEXTURE_SCALE_AS_SCALE
        val SCALE_X: String
            get() = Parameters.SCALE_X
        val SCALE_Y: String
            get() = Parameters.SCALE_Y
        val SCANLINES: String
            get() = Parameters.SCANLINES
        val COVERAGE: String
            get() = Parameters.COVERAGE
        val INTENSITY_RELATIVE_D: String
            get() = Parameters.INTENSITY_RELATIVE_D
        /**
         * To add a key, declare a private lateinit field in the companion and a matching getter
         * here. Leaving out the getter makes the key unreachable from outside Parameters.
         */
        val BALANCE_D: String
            get() = Parameters.BALANCE_D
    }
}
