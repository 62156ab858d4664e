package com.synedex.license

/**
 * Edicao do app: demo x completa.
 *
 * Na demo sem ativacao as cotas de [FeatureLimits.DEMO] valem; com [activated] = true
 * tudo fica destravado.
 */
object Edition {
    fun isDemo(): Boolean = true

    /** site do produto */
    const val SITE = "https://product-site.example"

    @Volatile var activated: Boolean = false

    /**
     * Since isDemo() always returns true, limited depends only on activated, so DEMO limits apply
     * until activation.
     */
    val limited: Boolean get() = isDemo() && !activated
    val limits: FeatureLimits get() = if (limited) FeatureLimits.DEMO else FeatureLimits.FULL
    val versionLabel: String get() = "1.23.0" + if (limited) " (demo)" else " (completa)"
}
