/*
 * Feeds an expandable list with a help screen built from two parallel arrays of string resource
 * ids, where each index is one group. The group's title comes from the title array and its answer
 * comes from the content array. A content id of 0 turns the group into a section heading with no
 * children, drawn with a separate layout. Any other id gives the group exactly one child, whose
 * text is styled by HelpFAQFormatter using the row's line height. The styled result is cached per
 * group, so each answer is parsed only once for the adapter's lifetime.
 */
package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.HashMap;

import net.landerio.fivefish.R;

public class HelpFAQAdapter extends BaseExpandableListAdapter {

    // A content id of 0 marks a section heading.
    private static final int[] HELP_CONTENT_IDS = {0, R.string.help_faq_a_what_is_app, R.string.help_faq_a_menu, R.string.help_faq_a_more_options,
            R.string.help_faq_a_app_language_overview, 0, R.string.help_faq_a_find_language, R.string.help_faq_a_find_by_location, R.string.help_faq_a_samples, R.string.help_faq_a_sort, 0,
            R.string.help_faq_a_play, R.string.help_faq_a_script, 0, R.string.help_faq_a_download, R.string.help_faq_a_downloads_location,
            R.string.help_faq_a_downloads_paused, R.string.help_faq_a_delete, R.string.help_faq_a_download_language, 0, R.string.help_faq_a_my_library, R.string.help_faq_a_favourites, R.string.help_faq_a_home_screen,
            0, R.string.help_faq_a_share_program, R.string.help_faq_a_share_app, R.string.help_faq_a_terms, R.string.help_faq_a_copy_link, 0, R.string.help_faq_a_import, R.string.help_faq_a_quality,
            R.string.help_faq_a_storage,
            R.string.help_faq_a_networks, R.string.help_faq_a_app_language, 0, R.string.help_faq_a_help_again, R.string.help_faq_a_support};

    /**
     * Must keep the same length and order as HELP_CONTENT_IDS. The group count comes from this
     * array, while children and layout choice are looked up in the content array at the same
     * position. Each heading title must therefore sit where the content array holds 0.
     */
    private static final int[] HELP_TITLE_IDS = {R.string.help_faq_heading_getting_started, R.string.help_faq_q_what_is_app, R.string.help_faq_q_menu, R.string.help_faq_q_more_options,
            R.string.help_faq_q_app_language_overview, R.string.help_faq_heading_finding, R.string.help_faq_q_find_language, R.string.help_faq_q_find_by_location,
            R.string.help_faq_q_samples, R.string.help_faq_q_sort, R.string.help_faq_heading_playing, R.string.help_faq_q_play, R.string.help_faq_q_script,
            R.string.help_faq_heading_downloading, R.string.help_faq_q_download, R.string.help_faq_q_downloads_location, R.string.help_faq_q_downloads_paused, R.string.help_faq_q_delete,
            R.string.help_faq_q_download_language, R.string.help_faq_heading_my_library, R.string.help_faq_q_my_library, R.string.help_faq_q_favourites, R.string.help_faq_q_home_screen,
            R.string.help_faq_heading_sharing, R.string.help_faq_q_share_program, R.string.help_faq_q_share_app, R.string.help_faq_q_terms, R.string.help_faq_q_copy_link,
            R.string.help_faq_heading_settings, R.string.help_faq_q_import, R.string.help_faq_q_quality, R.string.help_faq_q_storage, R.string.help_faq_q_networks,
            R.string.help_faq_q_app_language, R.string.help_faq_heading_contact, R.string.help_faq_q_help_again, R.string.help_faq_q_support};

    /**
     * An empty state set shows the indicator drawable in its default, collapsed look.
     */
    private static final int[] EMPTY_STATE_SET = new int[0];
    private static final int[] GROUP_EXPANDED_STATE_SET = new int[]{android.R.attr.state_expanded};
    /**
     * Indexed by isExpanded in getGroupView: 0 gives the empty set and 1 gives state_expanded, so
     * a state-list indicator can switch images.
     */
    private static final int[][] GROUP_STATE_SETS = new int[][]{EMPTY_STATE_SET, GROUP_EXPANDED_STATE_SET};

    /**
     * Maps group position to its formatted answer. It is filled lazily by getFormattedFAQEntry and
     * never cleared, so an entry keeps the line height it was first formatted with.
     */
    @SuppressLint("UseSparseArrays")
    private final HashMap<Integer, SpannableStringBuilder> mFormattedEntries = new HashMap<>();

    private final Context mContext;

    public HelpFAQAdapter(Context context) {
        mContext = context;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child index is not needed because a group has at most one child. The answer text is
        // the content string at the group's position.
        return mContext.getString(HELP_CONTENT_IDS[groupPosition]);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions; because hasStableIds returns false, the list does not rely on
        // them across data changes.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // For example, position 0 holds 0, so it is a heading with no children, while position 1
        // holds an answer id and so has one child.
        return HELP_CONTENT_IDS[groupPosition] == 0 ? 0 : 1;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // A recycled row is only rebound. It is inflated with a null parent, which is why the
        // InflateParams lint warning is suppressed.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.help_faq_child_row, null);
        }
        TextView content = convertView.findViewById(R.id.help_faq_content);
        // The text view's own line height is passed so that inline icons are scaled to match the
        // text size.
        content.setText(getFormattedFAQEntry(groupPosition, childPosition, content.getLineHeight()));
        // Without LinkMovementMethod, the URL spans added by the formatter would be drawn but
        // would not respond to taps.
        content.setMovementMethod(LinkMovementMethod.getInstance());

        return convertView;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mContext.getString(HELP_TITLE_IDS[groupPosition]);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getGroupCount() {
        // The title array defines how many groups exist, headings included.
        return HELP_TITLE_IDS.length;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // Headings and questions use different layouts. A recycled view may be of either kind, so
        // each branch checks the view's class before reusing it.
        if (HELP_CONTENT_IDS[groupPosition] == 0) {
            // Section heading.
            if (convertView == null || !(convertView instanceof LinearLayout)) {
                // No suitable convertView so create a new one.
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_section_header, null);
            }
            ((TextView) convertView.findViewById(R.id.section_header)).setText((String) getGroup(groupPosition));
        } else {
            // A question row is recognised by its CardView root. Any other view, such as a heading
            // row, is replaced with a freshly inflated one.
            if (convertView == null || !(convertView instanceof CardView)) {
                // No suitable convertView so create a new one.
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.help_faq_group_row, null);
            }
            TextView title = convertView.findViewById(R.id.help_faq_group_title);
            title.setText((String) getGroup(groupPosition));
            ImageView collapsedIcon = convertView.findViewById(R.id.help_faq_group_collapsed);
            // INVISIBLE rather than GONE keeps the indicator's space, so titles stay aligned
            // whether or not the indicator shows.
            if (getChildrenCount(groupPosition) == 0) {
                collapsedIcon.setVisibility(View.INVISIBLE);
            } else {
                collapsedIcon.setVisibility(View.VISIBLE);
                // The drawable's state is set directly so that a state-list indicator shows the
                // expanded or collapsed image.
                collapsedIcon.getDrawable().setState(GROUP_STATE_SETS[isExpanded ? 1 : 0]);
            }
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answer rows cannot be selected as list items. Links inside them still respond through
        // the movement method set in getChildView.
        return false;
    }

    private SpannableStringBuilder getFormattedFAQEntry(int groupPosition, int childPosition, int lineHeight) {
        // The cache is keyed only by group position, since each group has at most one child.
        if (!mFormattedEntries.containsKey(groupPosition)) {
            mFormattedEntries.put(groupPosition,
                    HelpFAQFormatter.getInstance(mContext)
                            .formatFAQEntry((String) getChild(groupPosition, childPosition), lineHeight));
        }
        return mFormattedEntries.get(groupPosition);
    }
}
