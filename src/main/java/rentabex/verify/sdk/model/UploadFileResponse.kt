/*
 * An upload's answer: a message and a file id, either of which may be null.
 */
package rentabex.verify.sdk.model

data class UploadFileResponse(val message: String?, val fileId: String?)
