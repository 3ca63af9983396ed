package app.passport

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import v.PassportScanBinding

/**
 * Shows a read passport image: the raw image dimmed on the overlay until PassportImageCropper has
 * cropped it, stored it on AppServices and shown the crop.
 */
class PassportScanFragment : Fragment() {
    lateinit var binding: PassportScanBinding
    lateinit var croppedBitmap: Bitmap

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = PassportScanBinding.inflate(inflater, container)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (!::croppedBitmap.isInitialized) return
        binding.overlay.bitmap = croppedBitmap
        lifecycleScope.launch(Dispatchers.Default) { PassportImageCropper(this@PassportScanFragment).cropAndShow() }
    }

    /** As Activity.runOnUiThread, for PassportImageCropper. */
    fun runOnUiThread(action: () -> Unit) {
        requireActivity().runOnUiThread { action() }
    }

    fun showPassportImage(bitmap: Bitmap) {
        binding.passportImage.setImageBitmap(bitmap)
        binding.passportImage.visibility = View.VISIBLE
    }
}
