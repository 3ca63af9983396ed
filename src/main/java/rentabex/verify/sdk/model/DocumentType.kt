/*
 * Lists the document kinds, each with a readable label.
 */
package rentabex.verify.sdk.model

enum class DocumentType(val displayName: String) {
    OMAN_ID("Oman ID"),
    INTERNATIONAL_PASSPORT("International Passport"),
    OTHER("Other")
}
