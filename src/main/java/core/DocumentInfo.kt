package core

import app.core.AppServices

/** The scanned document's key values; number and holder name are also given encoded. */
class DocumentInfo {
    var documentNumber: String? = null
    var dateOfBirth: String? = null
    var expiryDate: String? = null

    val encodedNumber: String? get() = documentNumber?.let { AppServices.encodeField(it) }
    val encodedName: String? get() = AppServices.getInstance().holderName?.let { AppServices.encodeField(it) }

    companion object {
        private val instance = DocumentInfo()

        @JvmStatic
        fun getInstance(): DocumentInfo = instance
    }
}
