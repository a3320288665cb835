/*
 * Holds the server endpoint paths and request or response field names used by the payment and
 * coupon screens, shared through a companion object.
 */
package at.obvenor.lpay.keys

class ApiKeys {
    companion object {

        /**
         * Paths are relative; the activity above passes such paths to ApiUrls.getFallbackUrl.
         */
        val redeemCodeGiftUrl = "loganalysis/getRedeemCodeGift"
        val redeemCodeKey = "redeemCode"
        val resultCodeKey = "resultCode"
        val messageKey = "message"


        val myCardUrl = "loganalysis/getMyCard"
        val userNameKey = "userName"
        val statusKey = "status"
        private val lastDateTimeKey = "lastDateTime"
        private val lastIdKey = "lastId"
        val pageSizeKey = "pageSize"
        val typeKey = "type"
        val couponNameKey = "couponName"
        val startTimeKey = "startTime"
        val deadlineKey = "deadline"
        val idKey = "id"


        val useCardUrl = "loganalysis/useCard"
        val voucherIdKey = "voucherId"
    }
}
