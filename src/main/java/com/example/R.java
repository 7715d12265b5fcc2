package com.example;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131099682;
        public static int ic_launcher_bg = 2131099718;
        public static int purple_200 = 2131099741;
        public static int purple_500 = 2131099742;
        public static int purple_700 = 2131099743;
        public static int teal_200 = 2131099756;
        public static int teal_700 = 2131099757;
        public static int white = 2131099775;
    }

    public static final class drawable {
        private drawable() {}

        public static int digitoll_logo = 2131230826;
        public static int digitoll_logo_new = 2131230827;
        public static int dth_airtel_digital_tv = 2131230828;
        public static int dth_d2h = 2131230829;
        public static int dth_dish_tv = 2131230830;
        public static int dth_sun_direct = 2131230831;
        public static int dth_tata_play = 2131230832;
        public static int ev_chargemod = 2131230833;
        public static int ev_tata_power_ez_charge = 2131230834;
        public static int fastag_airtel_payments_bank = 2131230835;
        public static int fastag_au_small_finance_bank = 2131230836;
        public static int fastag_axis_bank = 2131230837;
        public static int fastag_bajaj_pay = 2131230838;
        public static int fastag_bandhan_bank = 2131230839;
        public static int fastag_bank_of_baroda = 2131230840;
        public static int fastag_bank_of_maharashtra = 2131230841;
        public static int fastag_blackbuck = 2131230842;
        public static int fastag_canara_bank = 2131230843;
        public static int fastag_city_union_bank = 2131230844;
        public static int fastag_equitas_small_finance_bank = 2131230845;
        public static int fastag_federal_bank = 2131230846;
        public static int fastag_hdfc_bank = 2131230847;
        public static int fastag_icici_bank = 2131230848;
        public static int fastag_idbi_bank = 2131230849;
        public static int fastag_idfc_first_bank = 2131230850;
        public static int fastag_ihmcl_nhai_fastag = 2131230851;
        public static int fastag_indian_bank = 2131230852;
        public static int fastag_indian_overseas_bank = 2131230853;
        public static int fastag_indusind_bank = 2131230854;
        public static int fastag_j_k_bank = 2131230855;
        public static int fastag_karnataka_bank = 2131230856;
        public static int fastag_karur_vysya_bank = 2131230857;
        public static int fastag_kotak_mahindra_bank = 2131230858;
        public static int fastag_livquik = 2131230859;
        public static int fastag_omnicard = 2131230860;
        public static int fastag_punjab_national_bank = 2131230861;
        public static int fastag_south_indian_bank = 2131230862;
        public static int fastag_state_bank_of_india = 2131230863;
        public static int fastag_uco_bank = 2131230864;
        public static int fastag_union_bank_of_india = 2131230865;
        public static int fastag_yes_bank = 2131230866;
        public static int ic_aadhaar_pan = 2131230871;
        public static int ic_agent = 2131230872;
        public static int ic_broadband = 2131230874;
        public static int ic_buy_fastag = 2131230875;
        public static int ic_cabletv = 2131230876;
        public static int ic_clubs = 2131230883;
        public static int ic_creditcard = 2131230884;
        public static int ic_dl = 2131230885;
        public static int ic_donation = 2131230886;
        public static int ic_echallan = 2131230887;
        public static int ic_education = 2131230888;
        public static int ic_electricity = 2131230889;
        public static int ic_enotice = 2131230890;
        public static int ic_ev = 2131230891;
        public static int ic_fastag = 2131230892;
        public static int ic_fastag_status = 2131230893;
        public static int ic_fleet = 2131230894;
        public static int ic_gas = 2131230895;
        public static int ic_gascyl = 2131230896;
        public static int ic_housing = 2131230897;
        public static int ic_insurance = 2131230898;
        public static int ic_ip = 2131230899;
        public static int ic_landline = 2131230900;
        public static int ic_launcher_background = 2131230901;
        public static int ic_launcher_foreground = 2131230902;
        public static int ic_loan = 2131230903;
        public static int ic_mservices = 2131230904;
        public static int ic_mtaxes = 2131230905;
        public static int ic_ncmc = 2131230906;
        public static int ic_nps = 2131230907;
        public static int ic_pan = 2131230909;
        public static int ic_payout = 2131230912;
        public static int ic_postpaid = 2131230913;
        public static int ic_prepaid = 2131230914;
        public static int ic_rc_advanced = 2131230915;
        public static int ic_rc_download = 2131230916;
        public static int ic_rc_lite = 2131230917;
        public static int ic_rc_pdf = 2131230918;
        public static int ic_rc_services = 2131230919;
        public static int ic_rental = 2131230920;
        public static int ic_subscription = 2131230921;
        public static int ic_upi = 2131230923;
        public static int ic_voter = 2131230924;
        public static int ic_wallet = 2131230925;
        public static int ic_walletart = 2131230926;
        public static int ic_water = 2131230927;
        public static int tel_airtel = 2131230950;
        public static int tel_bsnl = 2131230951;
        public static int tel_jio = 2131230952;
        public static int tel_vi = 2131230953;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_fg = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689502;
        public static int gcm_defaultSenderId = 2131689546;
        public static int google_api_key = 2131689550;
        public static int google_app_id = 2131689551;
        public static int google_crash_reporting_api_key = 2131689552;
        public static int google_storage_bucket = 2131689553;
        public static int project_id = 2131689615;
    }

    public static final class style {
        private style() {}

        public static int Theme_MyApplication = 2131755281;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
    }
}
