package app.passport

/** Language codes the SDK has resources for. */
object SupportedLocales {
    val locales = listOf("en", "ar")

    /** Same list under the name VerifySdkManagerImpl reads. */
    val getSupportedLocales get() = locales
}
