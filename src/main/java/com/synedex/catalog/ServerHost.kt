package com.synedex.catalog

/**
 * Servidor dos sites do app. Com a propriedade de sistema `synedex.host` (ex.:
 * `http://127.0.0.1:8765`), as URLs dos hosts padrao trocam esquema e host por ela;
 * sem ela, ou para outros hosts, a URL fica como esta.
 */
object ServerHost {
    private val DEFAULT = Regex("^https://(store|shop|product-site)\\.example(?=[/?#]|$)")

    fun url(url: String): String {
        val host = System.getProperty("synedex.host")?.trimEnd('/')
        if (host.isNullOrBlank()) return url
        return DEFAULT.replace(url) { host }
    }
}
