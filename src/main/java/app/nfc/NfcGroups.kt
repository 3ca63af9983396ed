/*
 * Gives typed, read-only access to chip data groups: each subclass wraps one field-name-to-value
 * map and has a getter for each key it knows. Every getter looks the key up again on each read. It
 * returns null when the map lacks that key, and it shows later changes if the map passed in is
 * mutable.
 */
package app.nfc

/** A chip data group as the reader stores it: field name -> value. */
open class NfcGroup(protected val data: Map<String, String>)

/**
 * Keys are matched exactly, including case, so a key name that does not match returns null instead
 * of raising an error.
 */
class NfcGroupOne(data: Map<String, String>) : NfcGroup(data) {
    val optionalData get() = data["optionalData"]
    val documentLifeCycle get() = data["documentLifeCycle"]
    val nationality get() = data["nationality"]
    val observedGender get() = data["observedGender"]
    val equipmentNumber get() = data["equipmentNumber"]
}

class NfcGroupTwo(data: Map<String, String>) : NfcGroup(data) {
    val optionalDataTwo get() = data["optionalDataTwo"]
    val telephone get() = data["telephone"]
}

class NfcGroupThree(data: Map<String, String>) : NfcGroup(data) {
    val primaryName get() = data["primaryName"]
    val secondaryName get() = data["secondaryName"]
    val titleStatus get() = data["titleStatus"]
    val permanentAddress get() = data["permanentAddress"]
    val phoneNumber get() = data["phoneNumber"]
    val custodyInformation get() = data["custodyInformation"]
    val arabicSpecific get() = data["arabicSpecific"]
}

class NfcGroupFour(data: Map<String, String>) : NfcGroup(data) {
    val dateOfChange get() = data["dateOfChange"]
    val faceIsArabic get() = data["faceIsArabic"]
}

class NfcGroupFive(data: Map<String, String>) : NfcGroup(data) {
    val issueDate get() = data["issueDate"]
    val placeOfBirth get() = data["placeOfBirth"]
    val expiryDate get() = data["expiryDate"]
}

/**
 * Values come back as the stored strings; no escape or Base64 decoding happens here.
 */
class NfcGroupSix(data: Map<String, String>) : NfcGroup(data) {
    val signature get() = data["signature"]
    val photoIcon get() = data["photoIcon"]
}
