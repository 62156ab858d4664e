package com.synedex.ui.stage

/** Tipo de diálogo de banco activo. */
enum class BankDialog { Create, Rename, Duplicate, Delete }
