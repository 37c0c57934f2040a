/*
 * Holds integer identifiers that the rest of the program reads by name, all as static fields of
 * the nested Id class. Nothing here runs except assigning those numbers. Most ids are constants
 * set where they are declared, and a group of blank finals near the end gets its values in a
 * static initializer. Together the two groups fill the run from 2131296256 to 2131296641 with no
 * repeats, and the initializer supplies each number the first group skips. The two groups behave
 * differently when callers are compiled and when Id is loaded, as noted on each group.
 */
package com.jalberix.wiatag;

/**
 * Declares no fields or methods of its own and only scopes Id, so callers write
 * ResourceIds.Id.name and never need an instance.
 */
public final class ResourceIds {
    /**
     * Public, so instances can be created, but an instance holds no state; every value in the file
     * is reached statically through Id.
     */
    public ResourceIds() {
    }

    /**
     * Static nested, so its fields are read without any ResourceIds object, and final, so no
     * subclass can add or hide ids. It declares no constructor and so gets Java's default public
     * one. Its static fields are the whole table of ids.
     */
    public static final class Id {
        /**
         * A declaration with a constant initializer like this one makes a constant variable. Java
         * copies the number into each class that reads it when that class is compiled, and reading
         * it does not trigger initialization of Id. It may also serve as a switch case label. A
         * caller compiled against an old value keeps that value until the caller is itself
         * recompiled.
         */
        public static final int ALT = 2131296256;
        public static final int CTRL = 2131296257;
        public static final int FUNCTION = 2131296258;
        public static final int META = 2131296259;
        public static final int SHIFT = 2131296260;
        public static final int SYM = 2131296261;
        /**
         * Lower-case names start right after the six upper-case ones: SYM holds 2131296261 and
         * this field takes the next number, 2131296262, because upper-case letters sort before
         * lower-case ones by character code.
         */
        public static final int aboveAttachPanelView = 2131296262;
        public static final int aboveInputBottomTopShadow = 2131296263;
        public static final int accountNameButton = 2131296264;
        public static final int accountsRecyclerView = 2131296265;
        public static final int action0 = 2131296266;
        public static final int action_bar = 2131296267;
        public static final int action_bar_activity_content = 2131296268;
        public static final int action_bar_container = 2131296269;
        public static final int action_bar_root = 2131296270;
        public static final int action_bar_spinner = 2131296271;
        public static final int action_bar_subtitle = 2131296272;
        public static final int action_bar_title = 2131296273;
        public static final int action_container = 2131296274;
        public static final int action_context_bar = 2131296275;
        public static final int action_divider = 2131296276;
        public static final int action_image = 2131296277;
        public static final int action_menu_divider = 2131296278;
        public static final int action_menu_presenter = 2131296279;
        public static final int action_mode_bar = 2131296280;
        public static final int action_mode_bar_stub = 2131296281;
        public static final int action_mode_close_button = 2131296282;
        public static final int action_text = 2131296283;
        public static final int actions = 2131296284;
        public static final int active_mode = 2131296285;
        public static final int activity_chooser_view_content = 2131296286;
        public static final int add = 2131296287;
        public static final int add_value = 2131296288;
        public static final int adjust_height = 2131296289;
        public static final int adjust_width = 2131296290;
        public static final int alertTitle = 2131296291;
        public static final int all = 2131296292;
        public static final int always = 2131296293;
        public static final int anotherUserTextView = 2131296294;
        public static final int appBarLayout = 2131296295;
        public static final int appName = 2131296296;
        /**
         * The nine fields apv_1 to apv_9 take the consecutive values 2131296297 to 2131296305, in
         * the same order as their trailing digits.
         */
        public static final int apv_1 = 2131296297;
        public static final int apv_2 = 2131296298;
        public static final int apv_3 = 2131296299;
        public static final int apv_4 = 2131296300;
        public static final int apv_5 = 2131296301;
        public static final int apv_6 = 2131296302;
        public static final int apv_7 = 2131296303;
        public static final int apv_8 = 2131296304;
        public static final int apv_9 = 2131296305;
        public static final int async = 2131296306;
        public static final int attachButton = 2131296307;
        public static final int attachmentsPanelView = 2131296308;
        public static final int auto = 2131296309;
        public static final int background_mode_events_container = 2131296310;
        public static final int barrier = 2131296311;
        public static final int basic = 2131296312;
        public static final int begin_arrow = 2131296313;
        public static final int begin_container = 2131296314;
        public static final int begin_text = 2131296315;
        public static final int beginning = 2131296316;
        public static final int blocking = 2131296317;
        public static final int bottom = 2131296318;
        public static final int bottom_container = 2131296319;
        public static final int bubbleView = 2131296320;
        public static final int buttonPanel = 2131296321;
        public static final int cancel = 2131296322;
        public static final int cancel_action = 2131296323;
        public static final int card_container = 2131296324;
        public static final int card_view = 2131296325;
        public static final int center = 2131296326;
        public static final int center_horizontal = 2131296327;
        public static final int center_vertical = 2131296328;
        public static final int chains = 2131296329;
        /**
         * Here the first gap opens: chains holds 2131296329 and checkBox holds 2131296333. The
         * three numbers between them, 2131296330 to 2131296332, go to chatButton,
         * chatButtonIndicator and chatView in the static initializer, whose names sort between
         * these two.
         */
        public static final int checkBox = 2131296333;
        /**
         * checkBox and checkbox are separate fields with separate ids, 2131296333 and 2131296334,
         * because Java names are case-sensitive. Using one name in place of the other still
         * compiles but yields a different number.
         */
        public static final int checkbox = 2131296334;
        public static final int chronometer = 2131296335;
        public static final int clip_horizontal = 2131296336;
        public static final int clip_vertical = 2131296337;
        public static final int closeButton = 2131296338;
        public static final int collapseActionView = 2131296339;
        public static final int contentImageView = 2131296342;
        public static final int contentPanel = 2131296343;
        public static final int coordinator = 2131296344;
        public static final int coordinatorLayout = 2131296345;
        public static final int copyItem = 2131296346;
        public static final int counterTextView = 2131296347;
        /**
         * The number skipped between counterTextView (2131296347) and custom (2131296349) is
         * 2131296348, which belongs to createUnit and is set in the static block.
         */
        public static final int custom = 2131296349;
        public static final int customPanel = 2131296350;
        public static final int custom_mode = 2131296351;
        public static final int dark = 2131296352;
        public static final int dateTextView = 2131296353;
        public static final int decor_content_parent = 2131296354;
        public static final int default_activity_button = 2131296355;
        public static final int delete = 2131296356;
        public static final int deleteItem = 2131296357;
        public static final int descriptionTextView = 2131296358;
        public static final int design_bottom_sheet = 2131296359;
        public static final int design_menu_item_action_area = 2131296360;
        public static final int design_menu_item_action_area_stub = 2131296361;
        public static final int design_menu_item_text = 2131296362;
        public static final int design_navigation_view = 2131296363;
        public static final int disableHome = 2131296364;
        public static final int divider = 2131296365;
        public static final int doneButton = 2131296366;
        public static final int edit = 2131296367;
        /**
         * Between edit (2131296367) and edit_query (2131296370) sit editLatestDataButton and
         * editStatus at 2131296368 and 2131296369, because upper-case letters sort before '_'.
         */
        public static final int edit_query = 2131296370;
        public static final int edit_status = 2131296371;
        public static final int end = 2131296373;
        public static final int end_padder = 2131296374;
        public static final int enterAlways = 2131296375;
        public static final int enterAlwaysCollapsed = 2131296376;
        public static final int errorTextView = 2131296377;
        public static final int exitUntilCollapsed = 2131296378;
        public static final int expand_activities_button = 2131296379;
        public static final int expanded_menu = 2131296380;
        public static final int fabBackground = 2131296381;
        public static final int fab_expand_container = 2131296383;
        public static final int faviconImageView = 2131296384;
        public static final int fill = 2131296385;
        public static final int fill_horizontal = 2131296386;
        public static final int fill_vertical = 2131296387;
        public static final int fixed = 2131296388;
        public static final int forever = 2131296389;
        public static final int ghost_view = 2131296391;
        public static final int gone = 2131296392;
        public static final int header_container = 2131296394;
        public static final int header_home_left_button = 2131296395;
        public static final int header_left_button = 2131296396;
        public static final int header_left_button_red_circle = 2131296397;
        public static final int header_powersafe = 2131296398;
        public static final int header_right_button = 2131296399;
        public static final int helpTextView = 2131296401;
        public static final int home = 2131296402;
        public static final int homeAsUp = 2131296403;
        public static final int horizontal_border = 2131296404;
        public static final int hostTextView = 2131296405;
        /**
         * i1 to i9 likewise hold the consecutive values 2131296407 to 2131296415.
         */
        public static final int i1 = 2131296407;
        public static final int i2 = 2131296408;
        public static final int i3 = 2131296409;
        public static final int i4 = 2131296410;
        public static final int i5 = 2131296411;
        public static final int i6 = 2131296412;
        public static final int i7 = 2131296413;
        public static final int i8 = 2131296414;
        public static final int i9 = 2131296415;
        public static final int icon_group = 2131296417;
        public static final int icon_only = 2131296418;
        public static final int ifRoom = 2131296419;
        public static final int image = 2131296420;
        public static final int imageView = 2131296421;
        public static final int info = 2131296422;
        public static final int inputEditText = 2131296423;
        public static final int invisible = 2131296424;
        public static final int italic = 2131296425;
        public static final int item_text_checkbox = 2131296426;
        public static final int item_touch_helper_previous_elevation = 2131296427;
        public static final int keyValueTextView = 2131296428;
        public static final int largeLabel = 2131296430;
        public static final int left = 2131296431;
        public static final int light = 2131296432;
        public static final int light_mode = 2131296433;
        /**
         * line1 and line3 hold adjacent numbers, 2131296434 and 2131296435; no line2 field sits
         * between them.
         */
        public static final int line1 = 2131296434;
        public static final int line3 = 2131296435;
        public static final int lineView = 2131296436;
        public static final int linkPreview = 2131296437;
        public static final int listMode = 2131296438;
        public static final int list_item = 2131296439;
        public static final int loginWithTextView = 2131296441;
        public static final int logoImageVIew = 2131296442;
        public static final int masked = 2131296443;
        public static final int media_actions = 2131296444;
        public static final int menu = 2131296445;
        public static final int message = 2131296446;
        public static final int messageTextView = 2131296447;
        public static final int messagesRecyclerView = 2131296448;
        public static final int middle = 2131296449;
        public static final int mini = 2131296450;
        public static final int mode_description = 2131296451;
        public static final int mode_select_button = 2131296452;
        public static final int mode_title = 2131296453;
        public static final int modes_container = 2131296454;
        public static final int motion_detectors_container = 2131296455;
        public static final int multiply = 2131296456;
        public static final int nameTextView = 2131296457;
        public static final int navigation_header_container = 2131296458;
        public static final int never = 2131296459;
        public static final int nfc_tag_value = 2131296460;
        public static final int none = 2131296461;
        public static final int normal = 2131296462;
        public static final int notification_background = 2131296463;
        public static final int notification_main_column = 2131296464;
        public static final int notification_main_column_container = 2131296465;
        public static final int ok = 2131296466;
        public static final int packed = 2131296467;
        public static final int parallax = 2131296469;
        public static final int parent = 2131296470;
        public static final int parentPanel = 2131296471;
        public static final int parent_matrix = 2131296472;
        public static final int passwordEditText = 2131296473;
        public static final int percent = 2131296474;
        public static final int pictureImageView = 2131296476;
        public static final int pin = 2131296477;
        /**
         * pin holds 2131296477 and progressBar holds 2131296481, and the three values between
         * them, 2131296478 to 2131296480, are assigned in the static initializer to
         * positionButtonContainer, powerSafeButton and progress.
         */
        public static final int progressBar = 2131296481;
        public static final int progress_circular = 2131296482;
        public static final int progress_horizontal = 2131296483;
        public static final int qr_code_result = 2131296485;
        public static final int qr_code_submit = 2131296486;
        public static final int qrcodeButton = 2131296487;
        public static final int radio = 2131296488;
        /**
         * recyclerView and recycler_view are two distinct ids, 2131296489 and 2131296490, so a
         * lookup under one name gets a different number than the other.
         */
        public static final int recyclerView = 2131296489;
        public static final int recycler_view = 2131296490;
        public static final int refreshLayout = 2131296491;
        public static final int repeat_days = 2131296492;
        public static final int resendImageButton = 2131296493;
        public static final int resendItem = 2131296494;
        public static final int result_container = 2131296495;
        public static final int right = 2131296496;
        public static final int right_icon = 2131296497;
        public static final int right_side = 2131296498;
        public static final int root = 2131296499;
        public static final int save_image_matrix = 2131296500;
        public static final int save_non_transition_alpha = 2131296501;
        public static final int save_scale_type = 2131296502;
        public static final int scannerView = 2131296503;
        public static final int schedule_from = 2131296504;
        public static final int schedule_to = 2131296505;
        public static final int screen = 2131296506;
        public static final int scroll = 2131296507;
        public static final int scrollIndicatorDown = 2131296508;
        public static final int scrollIndicatorUp = 2131296509;
        public static final int scrollView = 2131296510;
        public static final int scrollable = 2131296511;
        public static final int search_badge = 2131296512;
        public static final int search_bar = 2131296513;
        public static final int search_button = 2131296514;
        public static final int search_close_btn = 2131296515;
        public static final int search_edit_frame = 2131296516;
        public static final int search_go_btn = 2131296517;
        public static final int search_mag_icon = 2131296518;
        public static final int search_plate = 2131296519;
        public static final int search_src_text = 2131296520;
        public static final int search_voice_btn = 2131296521;
        public static final int secondary_text = 2131296522;
        public static final int select_dialog_listview = 2131296523;
        public static final int sendButton = 2131296525;
        public static final int send_nfc_submit = 2131296526;
        public static final int serverEditText = 2131296527;
        public static final int serverUrlTextView = 2131296529;
        public static final int server_url = 2131296530;
        public static final int server_url_container = 2131296531;
        public static final int shortcut = 2131296533;
        public static final int showCustom = 2131296534;
        public static final int showHome = 2131296535;
        public static final int showTitle = 2131296536;
        public static final int signInButton = 2131296537;
        public static final int smallLabel = 2131296538;
        public static final int snackbar_action = 2131296540;
        public static final int snackbar_button = 2131296541;
        public static final int snackbar_panel = 2131296542;
        public static final int snackbar_text = 2131296543;
        public static final int snap = 2131296544;
        public static final int spacer = 2131296546;
        public static final int split_action_bar = 2131296547;
        public static final int spread = 2131296548;
        public static final int spread_inside = 2131296549;
        public static final int src_atop = 2131296550;
        public static final int src_in = 2131296551;
        public static final int src_over = 2131296552;
        public static final int standard = 2131296553;
        public static final int standard_mode = 2131296554;
        public static final int start = 2131296555;
        /**
         * start at 2131296555 and state at 2131296559 leave three numbers for startStopContainer,
         * startStopLabel and startStopSwitch, which are set later in the static block.
         */
        public static final int state = 2131296559;
        public static final int statistic_icon = 2131296560;
        public static final int statistic_name = 2131296561;
        public static final int statistic_value = 2131296562;
        public static final int statistics_container = 2131296564;
        public static final int status_bar_latest_event_content = 2131296570;
        public static final int status_icon = 2131296571;
        public static final int status_name = 2131296572;
        public static final int status_text = 2131296573;
        public static final int status_values = 2131296574;
        public static final int status_values_container = 2131296575;
        public static final int status_values_scroll = 2131296576;
        public static final int submenuarrow = 2131296577;
        public static final int submit_area = 2131296578;
        public static final int summary = 2131296579;
        public static final int switch_item = 2131296580;
        public static final int tabMode = 2131296581;
        public static final int tag_transition_group = 2131296582;
        public static final int text2 = 2131296585;
        public static final int textSpacerNoButtons = 2131296586;
        public static final int textSpacerNoTitle = 2131296587;
        public static final int textView = 2131296588;
        public static final int text_input_password_toggle = 2131296589;
        public static final int textinput_counter = 2131296590;
        public static final int textinput_error = 2131296591;
        public static final int time = 2131296592;
        public static final int time_interval_picker = 2131296593;
        public static final int time_interval_picker_buttons = 2131296594;
        public static final int time_value = 2131296595;
        public static final int title = 2131296596;
        public static final int titleDividerNoCustom = 2131296597;
        public static final int titleTextView = 2131296598;
        public static final int title_template = 2131296599;
        /**
         * top takes 2131296601 because toolbar, assigned in the static block, holds 2131296600
         * just below it.
         */
        public static final int top = 2131296601;
        public static final int topPanel = 2131296602;
        public static final int top_container = 2131296603;
        public static final int touch_outside = 2131296604;
        public static final int transition_current_scene = 2131296605;
        public static final int transition_layout_save = 2131296606;
        public static final int transition_position = 2131296607;
        public static final int transition_scene_layoutid_cache = 2131296608;
        public static final int transition_transform = 2131296609;
        public static final int triangle = 2131296610;
        public static final int uid = 2131296611;
        public static final int underline = 2131296612;
        public static final int uniform = 2131296613;
        public static final int unitIdButton = 2131296614;
        public static final int unitIdEditText = 2131296615;
        /**
         * This is the widest gap in the declared block: unitIdEditText holds 2131296615 and
         * unit_password holds 2131296624. The eight values 2131296616 to 2131296623 belong to
         * unitName through unitUidLayout in the static initializer, since '_' sorts after
         * upper-case letters.
         */
        public static final int unit_password = 2131296624;
        public static final int unit_phone = 2131296625;
        public static final int unit_uid = 2131296626;
        public static final int unreadMessagesContainer = 2131296628;
        public static final int up = 2131296629;
        public static final int useLogo = 2131296632;
        public static final int value = 2131296633;
        public static final int viewPager = 2131296634;
        public static final int view_offset_helper = 2131296635;
        public static final int visible = 2131296636;
        public static final int wide = 2131296637;
        public static final int widgetName = 2131296638;
        public static final int withText = 2131296639;
        public static final int wrap = 2131296640;
        /**
         * wrap_content holds 2131296641, the highest number in the file, and ALT's 2131296256 is
         * the lowest. That span covers 386 values, which matches the 335 declared constants plus
         * the 51 blank finals below.
         */
        public static final int wrap_content = 2131296641;
        /**
         * From here on, the fields are blank finals declared without a value, so they are not
         * constant variables. Each read goes through Id at run time, the first such read triggers
         * Id's static initialization, and none of them can serve as a switch case label or an
         * annotation value. Java requires each one to be assigned exactly once in the static
         * block, so dropping or duplicating an assignment there is a compile error.
         */
        public static final int chatButton;
        public static final int chatButtonIndicator;
        public static final int chatView;
        public static final int contactButton;
        public static final int container;
        public static final int createUnit;
        public static final int editLatestDataButton;
        public static final int editStatus;
        public static final int empty;
        public static final int fabButton;
        public static final int formData;
        public static final int header;
        public static final int header_title;
        public static final int hostingTab;
        public static final int icon;
        public static final int label;
        public static final int localTab;
        public static final int pager;
        public static final int photoButtonContainer;
        public static final int positionButtonContainer;
        public static final int powerSafeButton;
        public static final int progress;
        public static final int qrButtonContainer;
        public static final int selector;
        public static final int serverTabsContainer;
        public static final int settingsButton;
        public static final int snackbar;
        public static final int sosButtonContainer;
        public static final int startStopContainer;
        public static final int startStopLabel;
        public static final int startStopSwitch;
        public static final int statisticsContainer;
        public static final int statusGpsConnection;
        public static final int statusInternetConnection;
        public static final int statusName;
        public static final int statusServiceState;
        public static final int statusValues;
        public static final int testAccountButton;
        public static final int text;
        public static final int toolbar;
        public static final int unitName;
        public static final int unitNameLayout;
        public static final int unitPassword;
        public static final int unitPasswordLayout;
        public static final int unitPhone;
        public static final int unitPhoneLayout;
        public static final int unitUid;
        public static final int unitUidLayout;
        public static final int unitsList;
        public static final int uploadButton;
        public static final int uploadButtonIndicator;

        // Assigned at class initialization, so these ids are not compile-time constants.
        static {
            // Each assignment supplies a number the declared block skipped. For example,
            // chatButton takes 2131296330, right after chains at 2131296329. The assignments run
            // once, in textual order, when Id is first initialized, and their relative order does
            // not matter because none of them reads another field.
            chatButton = 2131296330;
            chatButtonIndicator = 2131296331;
            chatView = 2131296332;
            contactButton = 2131296340;
            container = 2131296341;
            createUnit = 2131296348;
            editLatestDataButton = 2131296368;
            editStatus = 2131296369;
            empty = 2131296372;
            fabButton = 2131296382;
            formData = 2131296390;
            header = 2131296393;
            header_title = 2131296400;
            hostingTab = 2131296406;
            icon = 2131296416;
            label = 2131296429;
            localTab = 2131296440;
            pager = 2131296468;
            photoButtonContainer = 2131296475;
            positionButtonContainer = 2131296478;
            powerSafeButton = 2131296479;
            progress = 2131296480;
            qrButtonContainer = 2131296484;
            selector = 2131296524;
            serverTabsContainer = 2131296528;
            // settingsButton's 2131296532 falls between the declared server_url_container
            // (2131296531) and shortcut (2131296533).
            settingsButton = 2131296532;
            snackbar = 2131296539;
            sosButtonContainer = 2131296545;
            startStopContainer = 2131296556;
            startStopLabel = 2131296557;
            startStopSwitch = 2131296558;
            statisticsContainer = 2131296563;
            statusGpsConnection = 2131296565;
            statusInternetConnection = 2131296566;
            statusName = 2131296567;
            statusServiceState = 2131296568;
            statusValues = 2131296569;
            testAccountButton = 2131296583;
            // text takes 2131296584, between testAccountButton (2131296583) in this block and the
            // declared constant text2 (2131296585).
            text = 2131296584;
            toolbar = 2131296600;
            unitName = 2131296616;
            unitNameLayout = 2131296617;
            unitPassword = 2131296618;
            unitPasswordLayout = 2131296619;
            unitPhone = 2131296620;
            unitPhoneLayout = 2131296621;
            unitUid = 2131296622;
            unitUidLayout = 2131296623;
            unitsList = 2131296627;
            uploadButton = 2131296630;
            // The last assignment gives uploadButtonIndicator 2131296631. Together with
            // uploadButton at 2131296630, it closes the gap between up (2131296629) and useLogo
            // (2131296632).
            uploadButtonIndicator = 2131296631;
        }
    }
}
