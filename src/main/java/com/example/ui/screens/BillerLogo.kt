package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.R

// Name keyword -> brand logo. Keywords are whole words of the normalised name, first match wins:
// FASTag banks before "airtel" (Airtel Payments Bank), DTH before the mobile operators (Airtel DTH).
private val logoPairs: List<Pair<String, Int>> = listOf(
    "airtel_payments_bank" to R.drawable.fastag_airtel_payments_bank, "au_small_finance_bank" to R.drawable.fastag_au_small_finance_bank,
    "axis_bank" to R.drawable.fastag_axis_bank, "bajaj_pay" to R.drawable.fastag_bajaj_pay,
    "bandhan_bank" to R.drawable.fastag_bandhan_bank, "bank_of_baroda" to R.drawable.fastag_bank_of_baroda,
    "bank_of_maharashtra" to R.drawable.fastag_bank_of_maharashtra, "blackbuck" to R.drawable.fastag_blackbuck,
    "canara_bank" to R.drawable.fastag_canara_bank, "city_union_bank" to R.drawable.fastag_city_union_bank,
    "equitas_small_finance_bank" to R.drawable.fastag_equitas_small_finance_bank, "federal_bank" to R.drawable.fastag_federal_bank,
    "hdfc_bank" to R.drawable.fastag_hdfc_bank, "icici_bank" to R.drawable.fastag_icici_bank,
    "idbi_bank" to R.drawable.fastag_idbi_bank, "idfc_first_bank" to R.drawable.fastag_idfc_first_bank,
    "ihmcl" to R.drawable.fastag_ihmcl_nhai_fastag, "nhai" to R.drawable.fastag_ihmcl_nhai_fastag,
    "indian_bank" to R.drawable.fastag_indian_bank, "indian_overseas_bank" to R.drawable.fastag_indian_overseas_bank,
    "indusind_bank" to R.drawable.fastag_indusind_bank, "j_k_bank" to R.drawable.fastag_j_k_bank,
    "karnataka_bank" to R.drawable.fastag_karnataka_bank, "karur_vysya_bank" to R.drawable.fastag_karur_vysya_bank,
    "kotak_mahindra_bank" to R.drawable.fastag_kotak_mahindra_bank, "livquik" to R.drawable.fastag_livquik,
    "omnicard" to R.drawable.fastag_omnicard, "punjab_national_bank" to R.drawable.fastag_punjab_national_bank,
    "south_indian_bank" to R.drawable.fastag_south_indian_bank, "state_bank_of_india" to R.drawable.fastag_state_bank_of_india,
    "uco_bank" to R.drawable.fastag_uco_bank, "union_bank_of_india" to R.drawable.fastag_union_bank_of_india,
    "yes_bank" to R.drawable.fastag_yes_bank,
    "airtel_dth" to R.drawable.dth_airtel_digital_tv, "airtel_digital_tv" to R.drawable.dth_airtel_digital_tv,
    "d2h" to R.drawable.dth_d2h, "dish_tv" to R.drawable.dth_dish_tv,
    "sun_direct" to R.drawable.dth_sun_direct, "tata_play" to R.drawable.dth_tata_play,
    "chargemod" to R.drawable.ev_chargemod, "tata_power" to R.drawable.ev_tata_power_ez_charge,
    "jio" to R.drawable.tel_jio, "airtel" to R.drawable.tel_airtel, "bsnl" to R.drawable.tel_bsnl,
    "vi" to R.drawable.tel_vi, "vodafone" to R.drawable.tel_vi, "idea" to R.drawable.tel_vi,
)

/** Lowercase, every run of other characters to '_' and wrapped in '_', so "J&K Bank" gives "_j_k_bank_". */
private fun logoFor(name: String): Int {
    val n = "_" + name.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_') + "_"
    // No brand: a FASTag name keeps the FASTag icon, anything else the generic one.
    return logoPairs.firstOrNull { n.contains("_${it.first}_") }?.second
        ?: if (n.contains("_fastag_")) R.drawable.ic_fastag else R.drawable.ic_subscription
}

@Composable
fun BillerLogo(name: String, size: Dp = 40.dp) {
    Image(painter = painterResource(logoFor(name)), contentDescription = null, modifier = Modifier.size(size))
}
