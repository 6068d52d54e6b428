package res

import pl.com.norrodex.neighbourseyesmobileapp.R

object AppConfig {
    /** Font resource registered as "Manrope". */
    val manropeFont: Int = R.font.manrope
}
