package jp.ne.jalraro.lemino.android.uuid

import loader.ClassInitializer
import java.util.UUID

object GetUUID {
    /**
     * Runs once, when the object is first accessed.
     */
    init {
        ClassInitializer.onInitialize(GetUUID::class.java)
    }

    /** A new random (version 4) UUID in its 36-character text form. */
    fun getUUID(): String = UUID.randomUUID().toString()
}
