/*
 * Turns an FAQ answer string into styled text by scanning for brace-delimited markers. Each marker
 * is replaced with an icon, a localized label, a bold coloured label, a link, or the expanded text
 * of another string resource. A single shared instance holds three lookup maps, built from
 * resources when it is created. getInstance rebuilds that instance whenever the user's requested
 * locale language differs from the one recorded at creation. formatFAQEntry scales the line height
 * for icons, then processFAQStringRecursively walks the text and dispatches each marker to a
 * handler that appends to one shared builder; string references re-enter that same walk.
 */
package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import androidx.core.content.ContextCompat;

import java.util.HashMap;

import net.landerio.fivefish.R;

/**
 * HelpFAQFormatter converts Help/FAQ content to a styled string.
 * <p>The content uses the characters "{" and "}" to mark the start and end of a formatting element:
 * "{?name}" is replaced with an icon, "{!!name}" with a label or a referenced string, "{!name}" with a
 * highlighted label and "{*name}" with a hyperlink.</p>
 */

public final class HelpFAQFormatter {

    /**
     * The shared formatter. It is dropped and rebuilt by getInstance whenever the requested
     * language changes.
     */
    private static HelpFAQFormatter instance;

    private final Context mContext;
    /**
     * Maps an icon marker name to a drawable resource id.
     */
    private final HashMap<String, Integer> mIcons = new HashMap<>();
    /**
     * Maps a marker name to the localized text shown in its place. For link markers, that text is
     * also the link target.
     */
    private final HashMap<String, String> mLabels = new HashMap<>();
    /**
     * Maps a marker name to a localized string that is itself parsed for markers.
     */
    private final HashMap<String, String> mStringRefs = new HashMap<>();

    /**
     * The requested language that was in effect when the instance was built. Null means no
     * language was requested, and that case is compared as its own value.
     */
    private static String mCachedLocale;

    public static HelpFAQFormatter getInstance(Context context) {
        // The requested language is read on every call, so a change made in settings is picked up
        // the next time the formatter is requested.
        String current = UserPreferencesV2.getInstance().getUserRequestedLocaleLanguage();
        if (instance != null) {
            // The comparison treats null as a distinct value and ignores case. For example, "FR"
            // against "fr" keeps the instance, but null against "fr", or "fr" against "de", forces
            // a rebuild.
            if ((mCachedLocale == null && current != null)
                    || (mCachedLocale != null && current == null)
                    || (mCachedLocale != null && current != null && !mCachedLocale.equalsIgnoreCase(current))) {
                // Locale has changed.
                mCachedLocale = null;
                instance = null;
            }
        }
        if (instance == null) {
            // The context of whichever caller first builds the instance is kept and used for all
            // later resource lookups.
            instance = new HelpFAQFormatter(context);
            mCachedLocale = current;
        }
        return instance;
    }

    private HelpFAQFormatter(Context context) {
        mContext = context;
        // The maps are filled once per instance, so labels follow the resources of the locale that
        // was active at construction.
        buildHashMaps();
    }

    public SpannableStringBuilder formatFAQEntry(String line, int lineHeight) {
        // Icons are drawn at 85% of the text line height. For example, lineHeight 40 gives 34, and
        // 47 gives 39.95, which rounds to 40.
        int lineHeightForIcons = (int) Math.round((double) lineHeight * 0.85d);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // A single builder is threaded through every handler and recursive call, so output appears
        // in the order markers occur.
        processFAQStringRecursively(line, lineHeightForIcons, spannableStringBuilder);
        return spannableStringBuilder;
    }

    private void processFAQStringRecursively(String input, int lineHeightForIcons, SpannableStringBuilder spannableStringBuilder) {
        int indexStart = 0;
        // Text with no opening brace is appended unchanged.
        int indexOpenCurlyBracket = input.indexOf("{");
        if (indexOpenCurlyBracket >= 0) {
            while (indexOpenCurlyBracket >= 0) {
                int indexCloseCurlyBracket = input.indexOf("}", indexOpenCurlyBracket + 1);
                // An opening brace with no closing brace stops the scan. The rest of the text,
                // from the last marker's end, is then appended literally, so "a {?x" comes out as
                // "a {?x".
                if (indexCloseCurlyBracket < 0) {
                    break;
                } else {
                    // Plain text between the previous marker and this one is copied first.
                    spannableStringBuilder.append(input.substring(indexStart, indexOpenCurlyBracket));
                    // The next plain-text run begins just after the closing brace.
                    indexStart = indexCloseCurlyBracket + 1;
                    // The entry keeps both braces, which is why each handler cuts its name with
                    // substring and length minus 1.
                    String entry = input.substring(indexOpenCurlyBracket, indexStart);
                    // The order matters: "{!!" must be tested before "{!", because every "{!!"
                    // marker also starts with "{!". A marker with any other prefix, such as "{x}",
                    // is dropped and adds nothing.
                    if (entry.startsWith("{*")) {
                        processHyperlink(spannableStringBuilder, entry);
                    } else if (entry.startsWith("{!!")) {
                        processElementNameOrStringReference(spannableStringBuilder, entry, lineHeightForIcons);
                    } else if (entry.startsWith("{!")) {
                        processElementNameWithHighlight(spannableStringBuilder, entry);
                    } else if (entry.startsWith("{?")) {
                        processIcon(lineHeightForIcons, spannableStringBuilder, entry);
                    }
                    // The search resumes after the current marker, so text inside a marker is
                    // never rescanned.
                    indexOpenCurlyBracket = input.indexOf("{", indexStart);
                }
            }
            // Appends whatever follows the last complete marker.
            spannableStringBuilder.append(input.substring(indexStart));
        } else {
            spannableStringBuilder.append(input);
        }
    }

    /**
     * DefaultLocale is suppressed because toUpperCase below uses the device default locale.
     */
    @SuppressLint("DefaultLocale")
    private void buildHashMaps() {
        // Element names in language
        mLabels.clear();
        // Keys are the names written in markers; values are resolved from resources immediately.
        // Some keys point at a different resource than their name suggests, as here and in the
        // "locations" and find-menu entries.
        mLabels.put("activity_title_find", mContext.getString(R.string.help_label_find));
        mLabels.put("activity_title_home", mContext.getString(R.string.activity_title_home));
        mLabels.put("activity_title_my_library", mContext.getString(R.string.activity_title_my_library));
        mLabels.put("app_share_download_apk_button", mContext.getString(R.string.app_share_download_apk_button));
        mLabels.put("categories", mContext.getString(R.string.categories));
        // This label is stored upper-cased, so the help text shows it the way it appears as a tab
        // name.
        mLabels.put("find_tab_name_languages", mContext.getString(R.string.find_tab_name_languages).toUpperCase());
        mLabels.put("group_languages", mContext.getString(R.string.group_languages));
        mLabels.put("home", mContext.getString(R.string.home));
        mLabels.put("iso_language_afr", mContext.getString(R.string.iso_language_afr));
        mLabels.put("iso_language_afr", mContext.getString(R.string.iso_language_afr));
        mLabels.put("iso_language_sqi", mContext.getString(R.string.iso_language_sqi));
        mLabels.put("iso_language_amh", mContext.getString(R.string.iso_language_amh));
        mLabels.put("iso_language_ara", mContext.getString(R.string.iso_language_ara));
        mLabels.put("iso_language_hye", mContext.getString(R.string.iso_language_hye));
        mLabels.put("iso_language_aze", mContext.getString(R.string.iso_language_aze));
        mLabels.put("iso_language_eus", mContext.getString(R.string.iso_language_eus));
        mLabels.put("iso_language_bel", mContext.getString(R.string.iso_language_bel));
        mLabels.put("iso_language_ben", mContext.getString(R.string.iso_language_ben));
        mLabels.put("iso_language_bul", mContext.getString(R.string.iso_language_bul));
        mLabels.put("iso_language_mya", mContext.getString(R.string.iso_language_mya));
        mLabels.put("iso_language_zho", mContext.getString(R.string.iso_language_zho));
        mLabels.put("iso_language_cat", mContext.getString(R.string.iso_language_cat));
        mLabels.put("iso_language_ces", mContext.getString(R.string.iso_language_ces));
        mLabels.put("iso_language_hrv", mContext.getString(R.string.iso_language_hrv));
        mLabels.put("iso_language_dan", mContext.getString(R.string.iso_language_dan));
        mLabels.put("iso_language_nld", mContext.getString(R.string.iso_language_nld));
        mLabels.put("iso_language_eng", mContext.getString(R.string.iso_language_eng));
        mLabels.put("iso_language_est", mContext.getString(R.string.iso_language_est));
        mLabels.put("iso_language_fin", mContext.getString(R.string.iso_language_fin));
        mLabels.put("iso_language_fra", mContext.getString(R.string.iso_language_fra));
        mLabels.put("iso_language_glg", mContext.getString(R.string.iso_language_glg));
        mLabels.put("iso_language_kat", mContext.getString(R.string.iso_language_kat));
        mLabels.put("iso_language_deu", mContext.getString(R.string.iso_language_deu));
        mLabels.put("grn_language_115", mContext.getString(R.string.grn_language_115));
        mLabels.put("iso_language_kir", mContext.getString(R.string.iso_language_kir));
        mLabels.put("iso_language_guj", mContext.getString(R.string.iso_language_guj));
        mLabels.put("iso_language_heb", mContext.getString(R.string.iso_language_heb));
        mLabels.put("iso_language_hin", mContext.getString(R.string.iso_language_hin));
        mLabels.put("iso_language_hun", mContext.getString(R.string.iso_language_hun));
        mLabels.put("iso_language_ind", mContext.getString(R.string.iso_language_ind));
        mLabels.put("iso_language_isl", mContext.getString(R.string.iso_language_isl));
        mLabels.put("iso_language_ita", mContext.getString(R.string.iso_language_ita));
        mLabels.put("iso_language_jpn", mContext.getString(R.string.iso_language_jpn));
        mLabels.put("iso_language_jav", mContext.getString(R.string.iso_language_jav));
        mLabels.put("iso_language_kan", mContext.getString(R.string.iso_language_kan));
        mLabels.put("iso_language_kaz", mContext.getString(R.string.iso_language_kaz));
        mLabels.put("iso_language_khm", mContext.getString(R.string.iso_language_khm));
        mLabels.put("iso_language_kor", mContext.getString(R.string.iso_language_kor));
        mLabels.put("iso_language_lao", mContext.getString(R.string.iso_language_lao));
        mLabels.put("iso_language_lit", mContext.getString(R.string.iso_language_lit));
        mLabels.put("iso_language_mkd", mContext.getString(R.string.iso_language_mkd));
        mLabels.put("iso_language_msa", mContext.getString(R.string.iso_language_msa));
        mLabels.put("iso_language_mal", mContext.getString(R.string.iso_language_mal));
        mLabels.put("iso_language_mar", mContext.getString(R.string.iso_language_mar));
        mLabels.put("iso_language_mon", mContext.getString(R.string.iso_language_mon));
        mLabels.put("iso_language_nep", mContext.getString(R.string.iso_language_nep));
        mLabels.put("iso_language_nor", mContext.getString(R.string.iso_language_nor));
        mLabels.put("iso_language_fas", mContext.getString(R.string.iso_language_fas));
        mLabels.put("iso_language_pol", mContext.getString(R.string.iso_language_pol));
        mLabels.put("iso_language_por", mContext.getString(R.string.iso_language_por));
        mLabels.put("iso_language_pan", mContext.getString(R.string.iso_language_pan));
        mLabels.put("iso_language_ron", mContext.getString(R.string.iso_language_ron));
        mLabels.put("iso_language_rus", mContext.getString(R.string.iso_language_rus));
        mLabels.put("iso_language_srp", mContext.getString(R.string.iso_language_srp));
        mLabels.put("iso_language_sin", mContext.getString(R.string.iso_language_sin));
        mLabels.put("iso_language_slk", mContext.getString(R.string.iso_language_slk));
        mLabels.put("iso_language_spa", mContext.getString(R.string.iso_language_spa));
        mLabels.put("iso_language_swa", mContext.getString(R.string.iso_language_swa));
        mLabels.put("iso_language_swe", mContext.getString(R.string.iso_language_swe));
        mLabels.put("iso_language_tgl", mContext.getString(R.string.iso_language_tgl));
        mLabels.put("iso_language_tam", mContext.getString(R.string.iso_language_tam));
        mLabels.put("iso_language_tel", mContext.getString(R.string.iso_language_tel));
        mLabels.put("iso_language_tha", mContext.getString(R.string.iso_language_tha));
        mLabels.put("iso_language_tur", mContext.getString(R.string.iso_language_tur));
        mLabels.put("iso_language_ukr", mContext.getString(R.string.iso_language_ukr));
        mLabels.put("iso_language_urd", mContext.getString(R.string.iso_language_urd));
        mLabels.put("iso_language_vie", mContext.getString(R.string.iso_language_vie));
        mLabels.put("iso_language_zul", mContext.getString(R.string.iso_language_zul));
        mLabels.put("languages", mContext.getString(R.string.languages));
        mLabels.put("locations", mContext.getString(R.string.help_label_locations));
        mLabels.put("menu_item_name_add_to_homescreen", mContext.getString(R.string.menu_item_name_add_to_homescreen));
        mLabels.put("menu_item_name_delete_program", mContext.getString(R.string.menu_item_name_delete_program));
        mLabels.put("menu_item_name_grid_view", mContext.getString(R.string.menu_item_name_grid_view));
        // This key shares its resource with "activity_title_find", so both markers render the same
        // text.
        mLabels.put("menu_item_name_find", mContext.getString(R.string.help_label_find));
        mLabels.put("menu_item_name_help", mContext.getString(R.string.menu_item_name_help));
        mLabels.put("menu_item_name_import", mContext.getString(R.string.menu_item_name_import));
        mLabels.put("menu_item_name_information", mContext.getString(R.string.menu_item_name_information));
        mLabels.put("menu_item_name_list_view", mContext.getString(R.string.menu_item_name_list_view));
        mLabels.put("menu_item_name_manage_downloads", mContext.getString(R.string.menu_item_name_manage_downloads));
        mLabels.put("menu_item_name_multi_select", mContext.getString(R.string.menu_item_name_multi_select));
        mLabels.put("menu_item_name_my_library", mContext.getString(R.string.menu_item_name_my_library));
        mLabels.put("menu_item_name_search", mContext.getString(R.string.menu_item_name_search));
        mLabels.put("menu_item_name_settings", mContext.getString(R.string.menu_item_name_settings));
        mLabels.put("menu_item_name_share_app", mContext.getString(R.string.menu_item_name_share_app));
        mLabels.put("menu_item_name_share_link", mContext.getString(R.string.menu_item_name_share_link));
        mLabels.put("menu_item_name_sort_by", mContext.getString(R.string.menu_item_name_sort_by));
        mLabels.put("menu_item_name_sort_by_favourites", mContext.getString(R.string.menu_item_name_sort_by_favourites));
        mLabels.put("menu_item_name_sort_by_language", mContext.getString(R.string.menu_item_name_sort_by_language));
        mLabels.put("menu_item_name_sort_by_recent", mContext.getString(R.string.menu_item_name_sort_by_recent));
        mLabels.put("menu_item_name_sort_by_recommended", mContext.getString(R.string.menu_item_name_sort_by_recommended));
        mLabels.put("menu_item_name_sort_by_title", mContext.getString(R.string.menu_item_name_sort_by_title));
        mLabels.put("menu_item_name_sort_by_type", mContext.getString(R.string.menu_item_name_sort_by_type));
        // The link entries hold URLs. processHyperlink uses the looked-up value both as the link
        // target and as the visible text.
        mLabels.put("link_to_5fish_apk", mContext.getString(R.string.link_to_5fish_apk));
        mLabels.put("link_to_grn_terms", mContext.getString(R.string.link_to_grn_terms));
        mLabels.put("link_to_android_police_external_blues",
                mContext.getString(R.string.link_to_android_police_external_blues));
        mLabels.put("link_to_5fish_support", mContext.getString(R.string.link_to_5fish_support));
        mLabels.put("link_to_translate", mContext.getString(R.string.link_to_translate));
        mLabels.put("recordings", mContext.getString(R.string.recordings));
        mLabels.put("scripts", mContext.getString(R.string.scripts));
        mLabels.put("settings_activity_title", mContext.getString(R.string.settings_activity_title));
        mLabels.put("start_importing", mContext.getString(R.string.start_importing));
        mLabels.put("tracks", mContext.getString(R.string.tracks));

        // String references in language: elements that need to be followed in processing the string.
        mStringRefs.clear();
        // Text found through these keys is parsed again, so it may contain further markers,
        // including icons and links.
        mStringRefs.put("help_info_1020_01", mContext.getString(R.string.help_info_1020_01));
        mStringRefs.put("help_info_1020_02", mContext.getString(R.string.help_info_1020_02));
        mStringRefs.put("help_info_1020_03", mContext.getString(R.string.help_info_1020_03));

        // Icons.
        mIcons.clear();
        // Marker names map to drawable ids. Several names point to differently named drawables,
        // and two names share the same library drawable.
        mIcons.put("ic_action_cancel", R.drawable.ic_action_cancel);
        mIcons.put("ic_action_copy", R.drawable.ic_action_copy);
        mIcons.put("ic_action_discard", R.drawable.ic_action_discard);
        mIcons.put("ic_action_download", R.drawable.ic_action_download);
        mIcons.put("ic_action_download_48dp", R.drawable.ic_action_download_48dp);
        mIcons.put("ic_action_favorite", R.drawable.ic_action_favorite);
        mIcons.put("ic_action_full_screen", R.drawable.ic_baseline_fullscreen_24_black);
        mIcons.put("ic_action_labels", R.drawable.ic_action_labels);
        mIcons.put("ic_action_list", R.drawable.ic_action_list);
        mIcons.put("ic_action_menu", R.drawable.ic_action_menu);
        mIcons.put("ic_action_overflow", R.drawable.ic_action_overflow);
        mIcons.put("ic_action_play_over_video", R.drawable.ic_action_play_over_video);
        mIcons.put("ic_action_recent", R.drawable.ic_action_recent);
        mIcons.put("ic_action_script", R.drawable.ic_action_script);
        mIcons.put("ic_action_sd_storage", R.drawable.ic_action_sd_storage);
        mIcons.put("ic_action_settings", R.drawable.ic_action_settings);
        mIcons.put("ic_action_share", R.drawable.ic_action_share);
        mIcons.put("ic_action_sort_by_recommended", R.drawable.ic_action_sort_by_recommended);
        mIcons.put("ic_action_view_as_picture_list", R.drawable.ic_my_library);
        mIcons.put("ic_action_volume_on_3", R.drawable.ic_action_volume_on_3);
        mIcons.put("ic_home_add", R.drawable.ic_home_add);
        mIcons.put("ic_search_grey600", R.drawable.ic_search_grey600);
        mIcons.put("ic_action_language", R.drawable.ic_action_language);
        mIcons.put("round_help_button", R.drawable.ic_action_help);
        mIcons.put("round_library_button", R.drawable.ic_my_library);
        mIcons.put("u380", R.drawable.u380);
    }

    private void processElementNameOrStringReference(SpannableStringBuilder spannableStringBuilder, String entry, int lineHeightForIcons) {
        // Strips "{!!" and "}", so "{!!home}" yields "home". A string reference wins over a label,
        // and if neither map has the name, the bare name is shown.
        String name = entry.substring(3, entry.length() - 1);
        if (mStringRefs.get(name) != null) {
            // Expands the referenced string with the same walk, appending into the caller's
            // builder, so its markers are styled in place.
            processFAQStringRecursively(mStringRefs.get(name), lineHeightForIcons, spannableStringBuilder);
        } else {
            spannableStringBuilder.append(mLabels.get(name) != null ? mLabels.get(name) : name);
        }
    }

    private void processElementNameWithHighlight(SpannableStringBuilder spannableStringBuilder, String entry) {
        // Strips "{!" and "}", so "{!home}" yields "home". The name is then swapped for its label
        // when one exists.
        String name = entry.substring(2, entry.length() - 1);
        if (mLabels.get(name) != null) {
            name = mLabels.get(name);
        }
        spannableStringBuilder.append(name);
        // Both spans cover exactly the text just appended, from length minus name length up to
        // length. Earlier text is left untouched.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.app_theme_color)),
                spannableStringBuilder.length() - name.length(), spannableStringBuilder.length(), 0);
        spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD),
                spannableStringBuilder.length() - name.length(), spannableStringBuilder.length(), 0);
    }

    private void processHyperlink(SpannableStringBuilder spannableStringBuilder, String entry) {
        // The target is the label value when the name is known. Otherwise the name as written is
        // used both as the URL and as the visible text.
        String name = entry.substring(2, entry.length() - 1);
        if (mLabels.get(name) != null) {
            name = mLabels.get(name);
        }
        URLSpan link = new URLSpan(name);
        Spannable text = new SpannableStringBuilder(name);
        // EXCLUSIVE_EXCLUSIVE means text appended after this link does not extend the span.
        text.setSpan(link, 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(text);
    }

    private void processIcon(int lineHeightForIcons, SpannableStringBuilder spannableStringBuilder, String entry) {
        String iconName = entry.substring(2, entry.length() - 1);
        // An unknown icon name produces no output at all, not even the surrounding parentheses.
        if (mIcons.containsKey(iconName)) {

            Drawable iconDrawable = ContextCompat.getDrawable(mContext, mIcons.get(iconName));
            int height = lineHeightForIcons;
            // The width keeps the drawable's aspect ratio at the target height. For example, at
            // height 34, a 24 by 24 icon becomes 34 wide, and one 48 wide by 24 high becomes 68
            // wide.
            int width = Math.round((float) lineHeightForIcons
                    / (float) iconDrawable.getIntrinsicHeight() * iconDrawable.getIntrinsicWidth());
            iconDrawable.setBounds(0, 0, width, height);

            // Three characters are appended, and the image span covers only the middle space
            // (length minus 2 to length minus 1). The drawable therefore replaces that space while
            // the parentheses stay visible around it.
            spannableStringBuilder.append("( )");
            // ALIGN_BOTTOM lines the icon's bottom up with the bottom of the text line.
            ImageSpan imageSpan = new ImageSpan(iconDrawable, ImageSpan.ALIGN_BOTTOM);
            spannableStringBuilder.setSpan(imageSpan, spannableStringBuilder.length() - 2, spannableStringBuilder.length() - 1, 0);
        }
    }
}
