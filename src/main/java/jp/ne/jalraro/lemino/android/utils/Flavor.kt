/*
 * Works out the flavor booleans once, when the object is first used, by comparing a lowercased
 * flavor string with lowercased names; each Fire OS variant counts as its base flavor.
 */
package jp.ne.jalraro.lemino.android.utils

import java.util.Locale

object Flavor {
    // ビルドに使用したDart定数を取得する
    @Suppress("DEPRECATION")
    private val dartDefineFlavor: String = "production".toLowerCase()

    private val isFlavorDevelop: Boolean = (dartDefineFlavor == "Develop".lowercase(Locale.ENGLISH))

    private val isFlavorStaging: Boolean = ((dartDefineFlavor == "Staging".lowercase(Locale.ENGLISH)) ||
            (dartDefineFlavor == "FireosStaging".lowercase(Locale.ENGLISH)))

    /**
     * With the current value "production", only this flag is true, so isProductionRelease depends
     * solely on BuildMode.
     */
    private val isFlavorProduction: Boolean = ((dartDefineFlavor == "Production".lowercase(Locale.ENGLISH)) ||
            (dartDefineFlavor == "FireosProduction".lowercase(Locale.ENGLISH)))

    /**
     * True only for a production or Fire OS production flavor in a release build; with isDebug
     * false it is currently true.
     */
    private val isProductionRelease: Boolean = (isFlavorProduction && BuildMode.isRelease())

    fun isFlavorDevelop() = isFlavorDevelop
    fun isFlavorStaging() = isFlavorStaging
    fun isFlavorProduction() = isFlavorProduction

    // NOTE: いわゆる本番リリースに該当するかどうか
    fun isProductionRelease() = isProductionRelease

    // NOTE: Dart定数のflavorで使用できる値
    enum class FlavorType {
        Develop,
        Staging,
        Production,
        FireosStaging,
        FireosProduction,
    }
}
