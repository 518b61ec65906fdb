/*
 * A sample Kotlin click lambda, whose compiled bind$lambda method the tests inspect.
 */
package sample

import android.view.View

class KotlinClicks {
    fun bind(view: View) {
        view.setOnClickListener { it.isEnabled = false }
    }
}
