package rentabex.verify.sdk.model

/** Any additional host values (e.g. name, age) sent along with the metadata. */
data class ExtraData(val values: Map<String, String> = emptyMap())
