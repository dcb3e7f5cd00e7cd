import loader.ClassInitializer

object GetUUID {
    /**
     * Runs once, when the object is first accessed.
     */
    init {
        ClassInitializer.onInitialize(GetUUID::class.java)
    }

    external fun getUUID(): String
}
