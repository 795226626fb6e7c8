/*
 * For each product type, queries the store's purchases, acknowledges those that are purchased but
 * not yet acknowledged, and then looks up store details and stored price info for their product
 * ids. Each purchase that matches is prepared and verified, and only those failing verification
 * become records. A failed store query ends the run when its error is Canceled or when handleError
 * returns an outcome; otherwise the loop goes on with whatever the query returned. The result
 * wraps the records gathered across all types.
 */
package pellevan.saykit.attribution

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState
import pellevan.saykit.feature.purchase.data.db.model.DbProductInfo

/**
 * sourceName and operationName are used only for logging, error details and handleError calls.
 */
internal class PurchaseSyncJob(
    private val handler: PurchaseHandler,
    private val sourceName: String,
    private val operationName: String
) {

    private companion object {

        /**
         * Returns null if no purchase lists the id, if productDetails is null or lacks the id, or
         * if the mapper returns null. When several entries match, the first one wins.
         */
        fun findPair(
            purchases: List<Purchase>,
            productInfos: List<DbProductInfo>,
            productDetails: List<ProductDetails>?,
            productType: ProductType,
            productId: String
        ): Pair<ProductItem, Purchase>? {
            val purchase = purchases.firstOrNull {
                it.products.contains(productId)
            } ?: return null
            // A missing stored product info is allowed; the mapper gets null then
            val priceInfo = productInfos.firstOrNull {
                it.productId == productId
            }?.priceInfo
            val productDetails = productDetails?.firstOrNull {
                it.productId == productId
            } ?: return null
            val productItem = ProductMapper.map(productDetails, priceInfo, productType) ?: return null
            return productItem to purchase
        }
    }

    @Suppress("NestedBlockDepth")
    suspend fun run(): Outcome<*> {
        Logger.log(handler.components.logger(), "GoogleBilling", sourceName, null)
        val records = mutableListOf<PurchaseRecord>()

        for (productType in ProductType.all) {
            // If this query fails and handleError returns null, the purchases returned with the
            // failed result are still processed.
            val (billingResult, purchases) = handler.components.billingQueryProvider().queryPurchases(productType)
            val details = "$sourceName, query purchases ${productType.value}"
            if (billingResult.responseCode != BillingResponseCode.OK) {
                val error = BillingErrorMapper.map(billingResult, details)
                // Canceled skips handleError and ends the whole run, so records from earlier
                // product types are dropped.
                if (error.type == ErrorType.Canceled) {
                    Logger.log(handler.components.logger(), "GoogleBilling", sourceName, "error=$error operation=$operationName")
                    return Outcome(error)
                }
                handler.handleError(error, sourceName, operationName, keyEvent = true)?.let {
                    return it
                }
            }

            // The second filter calls acknowledge as a side effect and keeps only purchases for
            // which it returns null. Because filter is eager, every acknowledgement happens before
            // the product query.
            val unacknowledgePurchases = purchases
                .filter { !it.isAcknowledged && it.purchaseState == PurchaseState.PURCHASED }
                .filter {
                    handler.components.acknowledger().acknowledge(it.purchaseToken) == null
                }
            // A purchase listing three products adds all three ids. If no ids remain, both queries
            // are skipped for this type.
            val productIds = unacknowledgePurchases.flatMap { it.products }
            if (productIds.isEmpty()) {
                continue
            }
            val queryResult = handler.components.billingQueryProvider().queryProducts(productIds, productType)
            val queryDetails = "$sourceName, query products ${productType.value}"
            if (queryResult.billingResult.responseCode != BillingResponseCode.OK) {
                val error = BillingErrorMapper.map(queryResult.billingResult, queryDetails)
                if (error.type == ErrorType.Canceled) {
                    Logger.log(handler.components.logger(), "GoogleBilling", sourceName, "error=$error operation=$operationName")
                    return Outcome(error)
                }
                handler.handleError(error, sourceName, operationName, keyEvent = true)?.let {
                    return it
                }
            }
            // Stored product info is read inside a connection from the factory, after the store
            // product query.
            val productInfos = handler.components.billingConnectionFactory().withConnection {
                ProductQueryWork(this, productIds).run()
            }
            productIds
                .asSequence()
                .mapNotNull {
                    // Searches the full purchases list rather than only the kept ones, so the
                    // first purchase containing the id is used.
                    findPair(purchases, productInfos, queryResult.productDetailsList, productType, it)
                }
                .forEach { (item, purchase) ->
                    handler.prepare(item, purchase)
                    val verifiedResult = handler.verify(purchase, item)
                    val runtime = handler.components.environment().current.runtime
                    // The flag is read again for every purchase.
                    val strictMode = runtime.strict_verification_enabled.isEnabled
                    // In strict mode only an UnverifiedResult is recorded. Otherwise any result
                    // that is not VerifiedResult is recorded, so other result types are included
                    // too.
                    val include = if (strictMode) {
                        verifiedResult is UnverifiedResult
                    } else {
                        verifiedResult != VerifiedResult
                    }
                    if (include) {
                        // The fourth field is always passed as null here.
                        records.add(PurchaseData(
                            Store.Google,
                            item.id,
                            purchase.orderId,
                            null,
                            purchase.originalJson,
                            purchase.signature,
                            purchase.purchaseToken,
                            purchase.quantity
                        ).let {
                            PurchaseRecord(it, item)
                        })
                    }
                }
        }
        // Returns an empty list when no type had anything to record.
        return Outcome(records)
    }
}
