/*
 * Holds the server path and the JSON field names for storage-bill requests and responses. The
 * names must match the server's fields exactly, because the activity looks up map values by them.
 * The values live in the companion with private setters. The keys instance exposes the values used
 * outside this class as read-only properties.
 */
package at.obvenor.lpay.capability

class StorageBillKeys {
    companion object {
        /**
         * Shared single accessor. Callers read values through it rather than through the companion
         * properties.
         */
        val keys = KeyAccessor()

        /**
         * Only code inside StorageBillKeys can reassign these values, because the setters are
         * private.
         */
        var billPath = "loganalysis/getMyStorageBill"
            private set
        var userNameKey = "userName"
            private set
        var pageSizeKey = "pageSize"
            private set

        var videoCountKey = "videoCount"
            private set

        var recordCountKey = "recordCount"
            private set

        var pictureCountKey = "pictureCount"
            private set

        var startTimeKey = "startTime"
            private set

        var deadlineKey = "deadline"
            private set

        var productNameKey = "productName"
            private set

        private val lastIdKey = "lastId"

        private val orderNumberKey = "orderNumber"

        private val idKey = "id"

        private val usernameKey = "username"

        private val effectiveFlagKey = "effectiveFlag"
    }

    /**
     * The internal constructor keeps code outside this module from creating accessors; it must use
     * keys. Each getter reads the companion's current value on every call, so it would reflect any
     * later reassignment.
     */
    class KeyAccessor internal constructor() {
        val billPath: String
            get() = Companion.billPath

        val userNameKey: String
            get() = Companion.userNameKey

        val pageSizeKey: String
            get() = Companion.pageSizeKey

        val videoCountKey: String
            get() = Companion.videoCountKey

        val recordCountKey: String
            get() = Companion.recordCountKey

        val pictureCountKey: String
            get() = Companion.pictureCountKey

        val startTimeKey: String
            get() = Companion.startTimeKey

        val deadlineKey: String
            get() = Companion.deadlineKey

        val productNameKey: String
            get() = Companion.productNameKey
    }
}
