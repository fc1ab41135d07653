package com.ss.baselib;

public final class R {

    private R() {
    }

    public static final class anim {
        public static final int anim_bottom_in = 2130771980;
        public static final int anim_bottom_out = 2130771981;
        public static final int anim_left_in = 2130771982;
        public static final int anim_left_out = 2130771983;
        public static final int anim_right_in = 2130771984;
        public static final int anim_right_out = 2130771985;
        public static final int anim_top_in = 2130771986;
        public static final int anim_top_out = 2130771987;
        public static final int spec_card_in = 2130772008;

        private anim() {
        }
    }

    public static final class attr {
        public static final int back_icon = 2130968674;
        public static final int background_color = 2130968680;
        public static final int head_iconimage = 2130968814;
        public static final int head_iconimage_bg = 2130968815;
        public static final int head_text = 2130968816;
        public static final int inner_round_card_color_default = 2130968831;
        public static final int isDrawCircle = 2130968832;
        public static final int isHeightAutoFit = 2130968833;
        public static final int isVipItem = 2130968835;
        public static final int lottery_invalidate_times = 2130968917;
        public static final int maru_type = 2130968918;
        public static final int mvAnimDuration = 2130968944;
        public static final int mvDirection = 2130968945;
        public static final int mvFont = 2130968946;
        public static final int mvGravity = 2130968947;
        public static final int mvInterval = 2130968948;
        public static final int mvSingleLine = 2130968949;
        public static final int mvTextColor = 2130968950;
        public static final int mvTextSize = 2130968951;
        public static final int outer_small_circle_color_active = 2130968957;
        public static final int outer_small_circle_color_default = 2130968958;
        public static final int pre_dividerHeight_show = 2130968970;
        public static final int pre_iconImage = 2130968971;
        public static final int pre_isHiddenBottomLine = 2130968972;
        public static final int pre_isSegmentControlBtn = 2130968973;
        public static final int pre_item_color = 2130968974;
        public static final int pre_item_type = 2130968975;
        public static final int pre_summaryText = 2130968976;
        public static final int pre_titleBg = 2130968977;
        public static final int pre_titleHeight = 2130968978;
        public static final int pre_titleLogo = 2130968979;
        public static final int pre_titleShowLogo = 2130968980;
        public static final int pre_titleText = 2130968981;
        public static final int pre_titleTextColor = 2130968982;
        public static final int pre_titleTextIsBold = 2130968983;
        public static final int pre_titleTextLineHeight = 2130968984;
        public static final int pre_titleTextSize = 2130968985;
        public static final int pre_title_back_key = 2130968986;
        public static final int rewardContent = 2130969000;
        public static final int right_bg = 2130969001;
        public static final int right_text = 2130969002;
        public static final int right_text_drawable = 2130969003;
        public static final int sele_icon = 2130969009;
        public static final int sele_text = 2130969010;
        public static final int self_width_size_factor = 2130969013;
        public static final int strokeColorMe = 2130969032;
        public static final int strokeWidthMe = 2130969033;
        public static final int taskTitle = 2130969077;
        public static final int title_color = 2130969110;
        public static final int title_size = 2130969111;
        public static final int title_text = 2130969112;

        private attr() {
        }
    }

    public static final class color {
        public static final int center_card_bg_color = 2131099785;
        public static final int colorAccent = 2131099791;
        public static final int colorPrimary = 2131099792;
        public static final int colorPrimaryDark = 2131099793;
        public static final int colorWhite = 2131099794;
        public static final int inner_card_text_color = 2131099862;
        public static final int inner_center_num_text_color = 2131099863;
        public static final int inner_circle_bg_color = 2131099864;
        public static final int lottery_sub_bg_color = 2131099865;
        public static final int outer_circle_bg_color = 2131099970;
        public static final int reward_bg_color = 2131099979;
        public static final int small_circle_color_blue = 2131099986;
        public static final int small_circle_color_yellow = 2131099987;

        private color() {
        }
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165262;
        public static final int activity_vertical_margin = 2131165263;
        public static final int lottery_title_margin_top = 2131165725;
        public static final int lotteryview_inner_card_big_text_size = 2131165726;
        public static final int lotteryview_inner_card_blank = 2131165727;
        public static final int lotteryview_inner_card_center_num_text_size = 2131165728;
        public static final int lotteryview_inner_card_center_text_size = 2131165729;
        public static final int lotteryview_inner_card_text_size = 2131165730;
        public static final int lotteryview_inner_card_width = 2131165731;
        public static final int lotteryview_outer_circle_width = 2131165732;
        public static final int lotteryview_outer_small_circle_radius = 2131165733;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int ad_download_btn_bg = 2131230816;
        public static final int ad_show_tips_bg = 2131230817;
        public static final int back_icon = 2131231209;
        public static final int btn_bg_blue = 2131231284;
        public static final int btn_bg_yellow = 2131231285;
        public static final int dialog_circle_close = 2131231340;
        public static final int dialog_close = 2131231341;
        public static final int dialog_coin_top_bg = 2131231342;
        public static final int dialog_common_white_bg = 2131231343;
        public static final int dialog_feedback_item_checked = 2131231344;
        public static final int dialog_feedback_item_uncheck = 2131231345;
        public static final int dialog_vedio_ic = 2131231346;
        public static final int feedback_checkbox_selector = 2131231351;
        public static final int marquee_bg = 2131231381;
        public static final int picker_dialog_bg = 2131231659;
        public static final int rate_bg = 2131231660;
        public static final int rate_guide_star_select = 2131231661;
        public static final int rate_guide_star_unselect = 2131231662;
        public static final int red_package_arrow_left = 2131231663;
        public static final int shape_toast_bg = 2131231664;
        public static final int thank_dialog_bg = 2131231667;
        public static final int trans_select_ic = 2131231670;
        public static final int user_agree_confirm = 2131231864;
        public static final int user_agree_refuse = 2131231865;

        private drawable() {
        }
    }

    public static final class id {
        public static final int Bold = 2131361793;
        public static final int Heavy = 2131361796;
        public static final int Regular = 2131361800;
        public static final int back_iamge = 2131362322;
        public static final int back_layout = 2131362323;
        public static final int bottom_to_top = 2131362347;
        public static final int center = 2131362370;
        public static final int checkbox = 2131362375;
        public static final int cl_ad_show_tips = 2131362378;
        public static final int dialog_all = 2131362410;
        public static final int fl_ad_container = 2131362466;
        public static final int left = 2131362627;
        public static final int left_to_right = 2131362629;
        public static final int lv_dislike_custom = 2131362643;
        public static final int none = 2131362847;
        public static final int progressBar = 2131362869;
        public static final int rate_confirm_start1 = 2131362874;
        public static final int rate_confirm_start2 = 2131362875;
        public static final int rate_confirm_start3 = 2131362876;
        public static final int rate_confirm_start4 = 2131362877;
        public static final int rate_confirm_start5 = 2131362878;
        public static final int right = 2131362889;
        public static final int right_btn = 2131362890;
        public static final int right_to_left = 2131362894;
        public static final int text = 2131362977;
        public static final int title = 2131362987;
        public static final int top_to_bottom = 2131362992;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_base_launch = 2131558428;
        public static final int activity_bigo_open = 2131558429;
        public static final int ad_show_tips = 2131558431;
        public static final int dialog_rate_guide = 2131558655;
        public static final int dlg_dislike_custom = 2131558656;
        public static final int layout_loading = 2131558666;
        public static final int title_bar_layout = 2131558778;

        private layout() {
        }
    }

    public static final class raw {
        public static final int card = 2131820548;
        public static final int celebrate = 2131820549;
        public static final int ding = 2131820552;

        private raw() {
        }
    }

    public static final class string {
        public static final int ad_tip = 2131886115;
        public static final int app_name = 2131886408;
        public static final int network_error = 2131886604;
        public static final int no_googlemarket_tip = 2131886605;
        public static final int rate_guide_5star_title = 2131886617;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2131951656;
        public static final int BaseDialog = 2131951814;
        public static final int FullScreenAppCompatTheme = 2131951828;
        public static final int FullScreenFloatingAppCompatTheme = 2131951829;
        public static final int MyCheckboxStyle = 2131951862;
        public static final int NoAnimation = 2131951863;
        public static final int OpenAdActivityTheme = 2131951864;
        public static final int PickerDialog = 2131951865;
        public static final int Theme_Splash = 2131951979;
        public static final int Theme_Translucent_NoTitleBar = 2131951980;
        public static final int feedback_checkbox = 2131952123;
        public static final int red_package_title_style = 2131952146;
        public static final int reward_dialog = 2131952147;
        public static final int spec_card_anni = 2131952148;

        private style() {
        }
    }

    public static final class styleable {
        public static final int LotteryTaskItem_rewardContent = 0;
        public static final int LotteryTaskItem_taskTitle = 1;
        public static final int LotteryView_inner_round_card_color_default = 0;
        public static final int LotteryView_lottery_invalidate_times = 1;
        public static final int LotteryView_outer_small_circle_color_active = 2;
        public static final int LotteryView_outer_small_circle_color_default = 3;
        public static final int LotteryView_self_width_size_factor = 4;
        public static final int MarqueeViewStyle_mvAnimDuration = 0;
        public static final int MarqueeViewStyle_mvDirection = 1;
        public static final int MarqueeViewStyle_mvFont = 2;
        public static final int MarqueeViewStyle_mvGravity = 3;
        public static final int MarqueeViewStyle_mvInterval = 4;
        public static final int MarqueeViewStyle_mvSingleLine = 5;
        public static final int MarqueeViewStyle_mvTextColor = 6;
        public static final int MarqueeViewStyle_mvTextSize = 7;
        public static final int PreferenceItem_head_iconimage = 0;
        public static final int PreferenceItem_head_iconimage_bg = 1;
        public static final int PreferenceItem_head_text = 2;
        public static final int PreferenceItem_isDrawCircle = 3;
        public static final int PreferenceItem_isHeightAutoFit = 4;
        public static final int PreferenceItem_isVipItem = 5;
        public static final int PreferenceItem_pre_dividerHeight_show = 6;
        public static final int PreferenceItem_pre_iconImage = 7;
        public static final int PreferenceItem_pre_isHiddenBottomLine = 8;
        public static final int PreferenceItem_pre_isSegmentControlBtn = 9;
        public static final int PreferenceItem_pre_item_color = 10;
        public static final int PreferenceItem_pre_item_type = 11;
        public static final int PreferenceItem_pre_summaryText = 12;
        public static final int PreferenceItem_pre_titleBg = 13;
        public static final int PreferenceItem_pre_titleHeight = 14;
        public static final int PreferenceItem_pre_titleLogo = 15;
        public static final int PreferenceItem_pre_titleShowLogo = 16;
        public static final int PreferenceItem_pre_titleText = 17;
        public static final int PreferenceItem_pre_titleTextColor = 18;
        public static final int PreferenceItem_pre_titleTextIsBold = 19;
        public static final int PreferenceItem_pre_titleTextLineHeight = 20;
        public static final int PreferenceItem_pre_titleTextSize = 21;
        public static final int PreferenceItem_pre_title_back_key = 22;
        public static final int StrokeStyleable_strokeColorMe = 0;
        public static final int StrokeStyleable_strokeWidthMe = 1;
        public static final int TitleBar_back_icon = 0;
        public static final int TitleBar_background_color = 1;
        public static final int TitleBar_right_bg = 2;
        public static final int TitleBar_right_text = 3;
        public static final int TitleBar_right_text_drawable = 4;
        public static final int TitleBar_title_color = 5;
        public static final int TitleBar_title_size = 6;
        public static final int TitleBar_title_text = 7;
        public static final int cash_type_seleLayout_sele_icon = 0;
        public static final int cash_type_seleLayout_sele_text = 1;
        public static final int font_maru_type = 0;
        public static final int[] LotteryTaskItem = {R.attr.rewardContent, R.attr.taskTitle};
        public static final int[] LotteryView = {R.attr.inner_round_card_color_default, R.attr.lottery_invalidate_times, R.attr.outer_small_circle_color_active, R.attr.outer_small_circle_color_default, R.attr.self_width_size_factor};
        public static final int[] MarqueeViewStyle = {R.attr.mvAnimDuration, R.attr.mvDirection, R.attr.mvFont, R.attr.mvGravity, R.attr.mvInterval, R.attr.mvSingleLine, R.attr.mvTextColor, R.attr.mvTextSize};
        public static final int[] PreferenceItem = {R.attr.head_iconimage, R.attr.head_iconimage_bg, R.attr.head_text, R.attr.isDrawCircle, R.attr.isHeightAutoFit, R.attr.isVipItem, R.attr.pre_dividerHeight_show, R.attr.pre_iconImage, R.attr.pre_isHiddenBottomLine, R.attr.pre_isSegmentControlBtn, R.attr.pre_item_color, R.attr.pre_item_type, R.attr.pre_summaryText, R.attr.pre_titleBg, R.attr.pre_titleHeight, R.attr.pre_titleLogo, R.attr.pre_titleShowLogo, R.attr.pre_titleText, R.attr.pre_titleTextColor, R.attr.pre_titleTextIsBold, R.attr.pre_titleTextLineHeight, R.attr.pre_titleTextSize, R.attr.pre_title_back_key};
        public static final int[] StrokeStyleable = {R.attr.strokeColorMe, R.attr.strokeWidthMe};
        public static final int[] TitleBar = {R.attr.back_icon, R.attr.background_color, R.attr.right_bg, R.attr.right_text, R.attr.right_text_drawable, R.attr.title_color, R.attr.title_size, R.attr.title_text};
        public static final int[] cash_type_seleLayout = {R.attr.sele_icon, R.attr.sele_text};
        public static final int[] font = {R.attr.maru_type};

        private styleable() {
        }
    }

    public static final class xml {
        public static final int file_paths = 2132082689;
        public static final int network_security_config = 2132082692;

        private xml() {
        }
    }
}
