package res

import pl.com.norrodex.neighbourseyesmobileapp.R

object AppIcons {
    /** Small icon of the monitoring notification. */
    val notificationIcon: Int = R.drawable.ic_notification
}
