package com.example.navigation

/** Every destination in the app. [route] is the nav-graph string key. */
sealed class Screen(val route: String) {
    /**
     * Each route string is the nav-graph key, so it must stay unique among these objects.
     */
    object Splash : Screen("splash")
    object Login : Screen("login")
    object Home : Screen("home")
    object Wallet : Screen("wallet")
    object History : Screen("history")
    object Profile : Screen("profile")

    // Payment / wallet flows
    object Withdraw : Screen("withdraw")
    object BBPSCategories : Screen("bbps_categories")

    // Biller Selection + Biller Form
    object BillerSelection : Screen("billers/{categoryId}") {
        /**
         * The result must fit the pattern above, with categoryId filling the single path segment.
         */
        fun createRoute(categoryId: String): String = "billers/$categoryId"
    }
    object BillerForm : Screen("biller_form/{billerId}") {
        fun createRoute(billerId: String): String = "biller_form/$billerId"
    }
    // Recharge flow, parameterised by recharge type
    object Recharge : Screen("recharge/{type}") {
        /**
         * The type is inserted as-is, so it becomes the {type} argument.
         */
        fun createRoute(type: String) = "recharge/$type"
    }

    // KYC verification sub-flows, one screen per section
    object AadhaarPan   : Screen("aadhaar_pan")
    object Pan          : Screen("pan_verify")
    object DlDownload      : Screen("dl_download")
    object RcLite     : Screen("rc_lite")
    object RcDownload     : Screen("rc_download")
    object RcPdf       : Screen("rc_pdf")
    object RcAdv     : Screen("rc_advanced")
    object Voter       : Screen("voter_verify")
    object Upi       : Screen("upi_verify")
}
