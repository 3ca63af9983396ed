package app.passport

import android.view.ViewTreeObserver
import android.widget.RelativeLayout

class PreDrawMarginListener(
    private val holder: ScanScreenLayout,
    private val converter: DimensionConverter
) :
    ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        val previewHeight = holder.binding.previewView.height
        // Removed on first call so the margin is applied once.
        holder.binding.previewView.viewTreeObserver.removeOnPreDrawListener(this)
        val params = holder.binding.contentLayout.layoutParams as RelativeLayout.LayoutParams
        // Pulls the content up by a twelfth of the preview height, e.g. 1200 gives -100. The height
        // is already in pixels.
        params.setMargins(
            0,
            -(previewHeight / 12),
            0,
            0
        )
        holder.binding.contentLayout.layoutParams = params
        return true
    }
}
