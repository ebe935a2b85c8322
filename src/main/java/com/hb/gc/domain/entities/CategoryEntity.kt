package com.hb.gc.domain.entities

/** A category of graffiti; [purchase] is true while it stays locked until the package is bought. */
data class CategoryEntity(val name: String, var purchase: Boolean)
