package com.ss.baselib.base.billingrepo.localdb

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A sku's details with whether it can be bought now (false while a non-consumable is owned).
 */
@Entity
data class AugmentedSkuDetails(
    val canPurchase: Boolean,
    @PrimaryKey val sku: String,
    val type: String?,
    val price: String?,
    val title: String?,
    val description: String?,
    val originalJson: String?
)
