/*
 * Holds only int constants in one final class with no methods. They are compile-time constants, so
 * code that reads them gets the value inlined when it is compiled.
 */
package unnamed;

public final class ViewIds {

    /**
     * container, action_search, action_finish and toolbar_actionbar fill gaps in the numeric run
     * of the alphabetical block below, for example action_finish 2131296360 falls between
     * action_divider and action_image.
     */
    public static final int container = 2131296527;
    public static final int action_search = 2131296367;
    public static final int action_finish = 2131296360;
    public static final int toolbar_actionbar = 2131297221;

    public static final int action_add_details = 2131296349;
    public static final int eventText = 2131296651;
    public static final int atTopPanel = 2131296417;
    public static final int atCalendarTimes = 2131296416;

    /**
     * The a2 constants use values from 2131296266 to 2131296292, below every value in the
     * alphabetical block.
     */
    public static final int a2ProgressBar = 2131296284;
    public static final int a2Details = 2131296271;

    public static final int a2Calendar = 2131296267;
    public static final int a2CalendarHeader = 2131296269;
    public static final int a2CalendarView = 2131296270;
    public static final int a2Events = 2131296272;
    public static final int a2Availability = 2131296266;

    public static final int a2TopPanel = 2131296292;
    public static final int a2Timezone = 2131296291;

    public static final int a2RecentLocationsPanel = 2131296287;
    public static final int a2RecentLocations = 2131296285;
    public static final int a2RecentLocationsDivider = 2131296286;
    public static final int a2ResetButton = 2131296288;
    public static final int a2ListText = 2131296276;
    public static final int a2ListDivider = 2131296274;
    public static final int a2FavoriteIndicatorView = 2131296273;
    public static final int a2MenuList = 2131296281;
    public static final int a2PreviewPanel = 2131296282;
    public static final int a2ListItemDivider = 2131296275;
    public static final int a2TimeSlots = 2131296290;
    public static final int a2SecondaryText = 2131296289;
    public static final int a2PrimaryText = 2131296283;

    public static final int a2CalendarCorner = 2131296268;
    public static final int a2MeetingDescription = 2131296277;
    public static final int a2MeetingLength = 2131296278;
    public static final int a2MeetingLocation = 2131296279;
    public static final int a2MeetingTitle = 2131296280;

    public static final int availableText = 2131296432;

    public static final int sectionFieldDivider = 2131297054;
    public static final int sectionFieldEditText = 2131297055;
    public static final int sectionFieldLabelText = 2131297056;
    public static final int sectionHeaderTextView = 2131297060;

    public static final int headerText = 2131296748;

    /**
     * From here to the end the names are in alphabetical order, and the values rise in the same
     * order, so a new constant keeps that order by placing its value between its neighbours.
     */
    public static final int action_bar = 2131296350;
    public static final int action_bar_activity_content = 2131296351;
    public static final int action_bar_container = 2131296352;
    public static final int action_bar_root = 2131296353;
    public static final int action_bar_spinner = 2131296354;
    public static final int action_bar_subtitle = 2131296355;
    public static final int action_bar_title = 2131296356;
    public static final int action_container = 2131296357;
    public static final int action_context_bar = 2131296358;
    public static final int action_divider = 2131296359;
    public static final int action_image = 2131296361;
    public static final int action_menu_divider = 2131296362;
    public static final int action_menu_presenter = 2131296363;
    public static final int action_mode_bar = 2131296364;
    public static final int action_mode_bar_stub = 2131296365;
    public static final int action_mode_close_button = 2131296366;
    public static final int action_text = 2131296368;
    public static final int actions = 2131296369;
    public static final int activity_chooser_view_content = 2131296389;
    public static final int add = 2131296390;
    public static final int alertTitle = 2131296403;
    public static final int async = 2131296415;
    public static final int auto = 2131296430;
    public static final int blocking = 2131296446;
    public static final int bottom = 2131296451;
    public static final int buttonPanel = 2131296458;
    public static final int calendarBottomDivider = 2131296459;
    public static final int calendarCornerDivider = 2131296460;
    public static final int calendarFooter = 2131296461;
    public static final int calendarHeaderDivider = 2131296462;
    public static final int calendarLeftDivider = 2131296463;
    public static final int calendarTopDivider = 2131296470;
    public static final int center = 2131296488;
    public static final int checkbox = 2131296494;
    public static final int chronometer = 2131296502;
    public static final int content = 2131296528;
    public static final int contentPanel = 2131296529;
    public static final int coordinator = 2131296531;
    public static final int custom = 2131296583;
    public static final int customPanel = 2131296585;
    public static final int decor_content_parent = 2131296589;
    public static final int default_activity_button = 2131296590;
    public static final int design_bottom_sheet = 2131296593;
    public static final int design_menu_item_action_area = 2131296594;
    public static final int design_menu_item_action_area_stub = 2131296595;
    public static final int design_menu_item_text = 2131296596;
    public static final int design_navigation_view = 2131296597;
    public static final int edit_query = 2131296616;
    public static final int end = 2131296646;
    public static final int expand_activities_button = 2131296655;
    public static final int expanded_menu = 2131296656;
    public static final int fill = 2131296678;
    public static final int filled = 2131296681;
    public static final int fixed = 2131296683;
    public static final int forever = 2131296722;
    public static final int ghost_view = 2131296730;
    public static final int group_divider = 2131296744;
    public static final int home = 2131296750;
    public static final int icon = 2131296753;
    public static final int icon_group = 2131296755;
    public static final int image = 2131296759;
    public static final int info = 2131296773;
    public static final int italic = 2131296776;
    public static final int item_touch_helper_previous_elevation = 2131296781;
    public static final int labeled = 2131296788;
    public static final int largeLabel = 2131296789;
    public static final int left = 2131296794;
    public static final int line1 = 2131296799;
    public static final int line3 = 2131296800;
    public static final int listMode = 2131296810;
    public static final int list_item = 2131296811;
    public static final int masked = 2131296826;
    public static final int message = 2131296871;
    public static final int mini = 2131296879;
    public static final int mtrl_child_content_container = 2131296883;
    public static final int mtrl_internal_children_alpha_tag = 2131296884;
    public static final int multiply = 2131296885;
    public static final int navigation_header_container = 2131296892;
    public static final int none = 2131296900;
    public static final int normal = 2131296901;
    public static final int notification_background = 2131296905;
    public static final int notification_main_column = 2131296906;
    public static final int notification_main_column_container = 2131296907;
    public static final int outline = 2131296952;
    public static final int parallax = 2131296958;
    public static final int parentPanel = 2131296960;
    public static final int parent_matrix = 2131296961;
    public static final int pin = 2131296970;
    public static final int progress = 2131296978;
    public static final int progress_circular = 2131296980;
    public static final int progress_horizontal = 2131296981;
    public static final int radio = 2131296982;
    public static final int right = 2131297021;
    public static final int right_icon = 2131297023;
    public static final int right_side = 2131297024;
    public static final int save_image_matrix = 2131297026;
    public static final int save_non_transition_alpha = 2131297027;
    public static final int save_scale_type = 2131297028;
    public static final int screen = 2131297029;
    public static final int scrollIndicatorDown = 2131297031;
    public static final int scrollIndicatorUp = 2131297032;
    public static final int scrollView = 2131297033;
    public static final int scrollable = 2131297034;
    public static final int search_badge = 2131297037;
    public static final int search_bar = 2131297038;
    public static final int search_button = 2131297039;
    public static final int search_close_btn = 2131297040;
    public static final int search_edit_frame = 2131297041;
    public static final int search_go_btn = 2131297042;
    public static final int search_mag_icon = 2131297043;
    public static final int search_plate = 2131297044;
    public static final int search_src_text = 2131297045;
    public static final int search_voice_btn = 2131297046;
    public static final int select_dialog_listview = 2131297061;
    public static final int selected = 2131297062;
    public static final int shortcut = 2131297080;
    public static final int smallLabel = 2131297117;
    public static final int snackbar_action = 2131297121;
    public static final int snackbar_text = 2131297122;
    public static final int spacer = 2131297137;
    public static final int split_action_bar = 2131297139;
    public static final int src_atop = 2131297142;
    public static final int src_in = 2131297143;
    public static final int src_over = 2131297144;
    public static final int start = 2131297149;
    public static final int stretch = 2131297162;
    public static final int submenuarrow = 2131297169;
    public static final int submit_area = 2131297170;
    public static final int tabMode = 2131297174;
    public static final int tag_transition_group = 2131297184;
    public static final int tag_unhandled_key_event_manager = 2131297185;
    public static final int tag_unhandled_key_listeners = 2131297186;
    public static final int text = 2131297197;
    public static final int text2 = 2131297199;
    public static final int textSpacerNoButtons = 2131297200;
    public static final int textSpacerNoTitle = 2131297201;
    public static final int text_input_password_toggle = 2131297203;
    public static final int textinput_counter = 2131297204;
    public static final int textinput_error = 2131297205;
    public static final int textinput_helper_text = 2131297206;
    public static final int time = 2131297209;
    public static final int title = 2131297212;
    public static final int titleDividerNoCustom = 2131297213;
    public static final int title_template = 2131297214;
    public static final int toolbar = 2131297220;
    public static final int toolbar_dropdown = 2131297222;
    public static final int top = 2131297223;
    public static final int topPanel = 2131297224;
    public static final int touch_outside = 2131297225;
    public static final int transition_current_scene = 2131297228;
    public static final int transition_layout_save = 2131297229;
    public static final int transition_position = 2131297230;
    public static final int transition_scene_layoutid_cache = 2131297231;
    public static final int transition_transform = 2131297232;
    public static final int uniform = 2131297241;
    public static final int unlabeled = 2131297242;
    public static final int up = 2131297244;
    public static final int view_offset_helper = 2131297260;
    public static final int visible = 2131297261;
    public static final int webview = 2131297269;
    public static final int wrap_content = 2131297281;
}
