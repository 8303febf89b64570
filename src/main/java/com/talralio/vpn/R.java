package com.talralio.vpn;

public final class R {

    private R() {
    }

    public final static class style {

        private style() {
        }

        public static int CardStyle = 2131755295;
        public static int StatusBadgeConnected = 2131755412;
        public static int StatusBadgeDisconnected = 2131755413;
        public static int Theme_Talralio = 2131755637;
    }

    public final static class string {

        private string() {
        }

        public static int app_name = 2131689502;
        public static int battery_permission_body = 2131689504;
        public static int battery_permission_title = 2131689505;
        public static int connection_status_connected = 2131689541;
        public static int connection_status_disconnected = 2131689542;
        public static int default_web_client_id = 2131689544;
        public static int gcm_defaultSenderId = 2131689553;
        public static int google_api_key = 2131689554;
        public static int google_app_id = 2131689555;
        public static int google_crash_reporting_api_key = 2131689556;
        public static int google_storage_bucket = 2131689557;
        public static int notification_permission_body = 2131689661;
        public static int notification_permission_title = 2131689662;
        public static int project_id = 2131689668;
        public static int relay_host = 2131689669;
        public static int stat_ai_leaks = 2131689676;
        public static int stat_packets = 2131689677;
        public static int stat_snoops = 2131689678;
        public static int tab_dashboard = 2131689680;
        public static int tab_permissions = 2131689681;
        public static int tab_settings = 2131689682;
        public static int tab_traffic = 2131689683;
        public static int tier1_desc = 2131689684;
        public static int tier1_label = 2131689685;
        public static int tier2_desc = 2131689686;
        public static int tier2_label = 2131689687;
        public static int vpn_permission_body = 2131689688;
        public static int vpn_permission_title = 2131689689;
    }

    public final static class drawable {

        private drawable() {
        }

        public static int badge_connected = 2131165305;
        public static int badge_disconnected = 2131165306;
        public static int ic_github = 2131165350;
        public static int ic_google = 2131165351;
        public static int ic_launcher_foreground = 2131165353;
    }

    public final static class layout {

        private layout() {
        }

        public static int activity_login = 2131427356;
        public static int activity_main = 2131427357;
        public static int fragment_dashboard = 2131427376;
        public static int fragment_permissions = 2131427377;
        public static int fragment_settings = 2131427378;
        public static int fragment_traffic = 2131427379;
        public static int item_app_traffic = 2131427382;
    }

    public final static class id {

        private id() {
        }

        public static int accountActionBtn = 2131230768;
        public static int accountUserEmail = 2131230769;
        public static int accountUserName = 2131230770;
        public static int activeSortLabel = 2131230792;
        public static int addCustomEndpointBtn = 2131230795;
        public static int appBarLayout = 2131230807;
        public static int appCountLabel = 2131230808;
        public static int appTrafficList = 2131230809;
        public static int batteryCard = 2131230819;
        public static int batteryStatus = 2131230820;
        public static int blockSocialTelemetryToggle = 2131230824;
        public static int cardStatAiLeaks = 2131230840;
        public static int cardStatPackets = 2131230841;
        public static int chipAI = 2131230853;
        public static int chipActive = 2131230854;
        public static int chipAll = 2131230855;
        public static int chipBanking = 2131230856;
        public static int chipSocial = 2131230857;
        public static int clearStatsBtn = 2131230860;
        public static int connectButton = 2131230869;
        public static int connectionCard = 2131230870;
        public static int customEndpointInput = 2131230883;
        public static int customEndpointLayout = 2131230884;
        public static int customEndpointsChipGroup = 2131230885;
        public static int disconnectRelayBtn = 2131230908;
        public static int dnsCloudflare = 2131230910;
        public static int dnsGoogle = 2131230911;
        public static int dnsQuad9 = 2131230912;
        public static int dnsRadioGroup = 2131230913;
        public static int emailInput = 2131230931;
        public static int emailLayout = 2131230932;
        public static int excludeBtn = 2131230938;
        public static int exportLogsBtn = 2131230942;
        public static int filterChips = 2131230948;
        public static int filterChipsScroll = 2131230949;
        public static int githubSignInBtn = 2131230964;
        public static int googleSignInBtn = 2131230966;
        public static int grantBatteryBtn = 2131230967;
        public static int grantNotifBtn = 2131230968;
        public static int grantVpnBtn = 2131230969;
        public static int killSwitchToggle = 2131231000;
        public static int localChainingToggle = 2131231012;
        public static int loginError = 2131231013;
        public static int loginProgress = 2131231014;
        public static int loginStatusText = 2131231015;
        public static int networkTelemetryGraph = 2131231083;
        public static int noisePaddingToggle = 2131231089;
        public static int notifPermCard = 2131231093;
        public static int notifPermStatus = 2131231094;
        public static int pingRelayBtn = 2131231130;
        public static int relayAddress = 2131231140;
        public static int relayEndpointDisplay = 2131231141;
        public static int searchEditText = 2131231160;
        public static int searchLayout = 2131231161;
        public static int searchToggleBtn = 2131231162;
        public static int sendMagicLinkBtn = 2131231176;
        public static int sortBtn = 2131231191;
        public static int sortIndicatorBar = 2131231192;
        public static int startOnBootSwitch = 2131231208;
        public static int statAiLeaks = 2131231211;
        public static int statBytes = 2131231212;
        public static int statPackets = 2131231213;
        public static int statProtocol = 2131231214;
        public static int statusBadge = 2131231217;
        public static int statusLabel = 2131231218;
        public static int swipeRefresh = 2131231224;
        public static int tabLayout = 2131231225;
        public static int tier1Switch = 2131231256;
        public static int tier2Switch = 2131231257;
        public static int toolbar = 2131231263;
        public static int trafficAiLeaks = 2131231267;
        public static int trafficAppIcon = 2131231268;
        public static int trafficAppName = 2131231269;
        public static int trafficCard = 2131231270;
        public static int trafficCategory = 2131231271;
        public static int trafficDetailText = 2131231272;
        public static int trafficExpandDetail = 2131231273;
        public static int trafficPackets = 2131231274;
        public static int trafficPkgName = 2131231275;
        public static int viewPager = 2131231290;
        public static int vpnPermCard = 2131231299;
        public static int vpnPermStatus = 2131231300;
    }

    public final static class xml {

        private xml() {
        }

        public static int network_security_config = 2131886081;
    }
}
