import loader.ClassInitializer
import android.content.Context

class CheckSecureDevice {
    companion object {
        private const val TAG = ""
        private var checkSecureDevice: CheckSecureDevice? = null

        init {
            ClassInitializer.onInitialize(CheckSecureDevice::class.java)
            ClassInitializer.onInitialize(Companion::class.java)
        }

        /**
         * Created on first call and reused afterwards.
         */
        fun getInstance(): CheckSecureDevice {
            if (Companion.checkSecureDevice == null) {
                checkSecureDevice = CheckSecureDevice()
            }
            return checkSecureDevice!!
        }
    }

    private external fun isEmulator(): Boolean

    private external fun signedByTestKey(): Boolean

    private external fun haveSuperuserApk(): Boolean

    private external fun canSu(): Boolean

    /**
     * Only this native check is callable from outside the class.
     */
    external fun isSecureDevice(context: Context): Boolean
}
