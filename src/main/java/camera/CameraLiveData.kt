package camera

import androidx.lifecycle.MutableLiveData

/** State of the document scan that MrzProcessor writes and CameraXLiveActivity watches. */
class CameraLiveData {
    /** The document being scanned: R.string.e_passport for a passport, else the document type's name. */
    val documentType = MutableLiveData<String>()
    /** True while a camera frame is being read. */
    val scanActive = MutableLiveData<Boolean>()
    val scanComplete = MutableLiveData<Boolean>()
    /** The expiry date read from the MRZ. */
    val expiryDate = MutableLiveData<String>()
}
