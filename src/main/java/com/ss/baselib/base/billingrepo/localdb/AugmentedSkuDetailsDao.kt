/*
 * Room DAO for AugmentedSkuDetails rows, which pair billing SKU details with a local canPurchase
 * flag. One transactional upsert sets canPurchase from purchase state and creates a bare row if
 * the SKU is new. The other stores Play Billing SkuDetails while keeping the stored flag. Queries
 * return all, in-app or subscription rows, the last as LiveData.
 */
package com.ss.baselib.base.billingrepo.localdb

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.android.billingclient.api.SkuDetails

/**
 * Access to the augmented skuDetails.
 */
@Dao
interface AugmentedSkuDetailsDao {
    @Transaction
    fun insertOrUpdate(sku: String, canPurchase: Boolean) :Unit{
        //检查sku是否存在，不存在则insert。
        val local = getById(sku)
        if (local != null) {
            update(sku, canPurchase)
        } else {
            insert(
                AugmentedSkuDetails(
                    canPurchase = canPurchase,
                    sku = sku,
                    type = null,
                    price = null,
                    title = null,
                    description = null,
                    originalJson = null
                )
            )
        }
    }

    @Transaction
    fun insertOrUpdate(skuDetails: SkuDetails) : SkuDetails {
        //沿用已存在记录的canPurchase，不存在则默认为true。
        val skuId = skuDetails.sku
        val local = getById(skuId)

        // An existing canPurchase is kept and a new SKU defaults to true; originalJson is toString
        // with the leading "SkuDetails: " prefix cut off by length.
        val insert = AugmentedSkuDetails(
            canPurchase = local?.canPurchase ?: true,
            sku = skuId,
            type = skuDetails.type,
            price = skuDetails.price,
            title = skuDetails.title,
            description = skuDetails.description,
            originalJson = skuDetails.toString().substring("SkuDetails: ".length)
        )
        // On a key conflict, REPLACE overwrites the whole existing row.
        insert(insert)
        //挑选合适的INSERT，如果不存在，则Insert,如果存在则update
        return skuDetails
    }


    @Query("SELECT * FROM AugmentedSkuDetails")
    fun getAugmentedSkuDetails(): List<AugmentedSkuDetails>

    @Query("SELECT * FROM AugmentedSkuDetails WHERE type = 'inapp'")
    fun getInappSkuDetails(): List<AugmentedSkuDetails>


    /**
     * Room re-runs this query and updates observers whenever the table changes.
     */
    @Query("SELECT * FROM AugmentedSkuDetails WHERE type = 'subs'")
    fun getSubscriptionSkuDetails(): LiveData<List<AugmentedSkuDetails>>


    @Query("SELECT * FROM AugmentedSkuDetails WHERE sku = :sku")
    fun getById(sku: String): AugmentedSkuDetails?


    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(augmentedSkuDetails: AugmentedSkuDetails)



    /**
     * If no row matches sku, nothing changes, which is why insertOrUpdate checks with getById
     * first.
     */
    @Query("UPDATE AugmentedSkuDetails SET canPurchase = :canPurchase WHERE sku = :sku")
    fun update(sku: String, canPurchase: Boolean)

}
