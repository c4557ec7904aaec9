/*
 * Shows a leanback error screen titled with the app name. setErrorContent adds the image, the
 * message, a translucent background and a dismiss button that removes the fragment from its parent
 * manager.
 */
package tv.daltedor.player

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.leanback.app.ErrorSupportFragment

class ErrorFragment : ErrorSupportFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = resources.getString(R.string.app_name)
    }

    /**
     * Uses requireContext and resources, so it throws if the fragment is not attached yet.
     * MainActivity calls it right after commitNow.
     */
    internal fun setErrorContent() {
        imageDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.square)
        message = resources.getString(R.string.error_fragment_message)
        setDefaultBackground(TRANSLUCENT)

        buttonText = resources.getString(R.string.dismiss_error)
        buttonClickListener = View.OnClickListener {
            parentFragmentManager.beginTransaction().remove(this).commit()
        }
    }

    companion object {
        private const val TRANSLUCENT = true
    }
}
