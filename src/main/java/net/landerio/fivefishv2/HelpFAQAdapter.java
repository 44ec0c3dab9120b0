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

/**
 * Expandable list where each group is either a section heading (content id 0, no children) or a
 * question whose single child is its answer. Index i of HELP_CONTENT_IDS and HELP_TITLE_IDS both
 * describe group i.
 */
public class HelpFAQAdapter extends BaseExpandableListAdapter {

    // A content id of 0 marks a section heading.
    private static final int[] HELP_CONTENT_IDS = {0, 2131755420, 2131755421, 2131755424,
            2131755444, 0, 2131755422, 2131755425, 2131755439, 2131755436, 0,
            2131755445, 2131755446, 0, 2131755447, 2131755448,
            2131755449, 2131755450, 2131755451, 0, 2131755423, 2131755443, 2131755442,
            0, 2131755426, 2131755429, 2131755437, 2131755438, 0, 2131755427, 2131755435,
            2131755441,
            2131755428, 2131755440, 0, 2131755433, 2131755434};

    private static final int[] HELP_TITLE_IDS = {2131755419, 2131755457, 2131755458, 2131755461,
            2131755478, 2131755410, 2131755459, 2131755462,
            2131755473, 2131755470, 2131755628, 2131755479, 2131755480,
            2131755107, 2131755481, 2131755482, 2131755483, 2131755484,
            2131755485, 2131764124, 2131755460, 2131755477, 2131755476,
            2131764622, 2131755463, 2131755466, 2131755471, 2131755472,
            2131755418, 2131755399, 2131755469, 2131755475, 2131755465,
            2131755474, 2131755223, 2131755467, 2131755468};

    private static final int[] EMPTY_STATE_SET = new int[0];
    private static final int[] GROUP_EXPANDED_STATE_SET = new int[]{android.R.attr.state_expanded};
    /**
     * Index 0 is collapsed and index 1 is expanded, chosen in getGroupView from isExpanded.
     */
    private static final int[][] GROUP_STATE_SETS = new int[][]{EMPTY_STATE_SET, GROUP_EXPANDED_STATE_SET};

    /**
     * Formatted answers keyed by group position, so each answer is formatted at most once per
     * adapter.
     */
    @SuppressLint("UseSparseArrays")
    private final HashMap<Integer, SpannableStringBuilder> mFormattedEntries = new HashMap<>();

    private final Context mContext;

    public HelpFAQAdapter(Context context) {
        mContext = context;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // childPosition is ignored because a question has exactly one child.
        return mContext.getString(HELP_CONTENT_IDS[groupPosition]);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Headings report no children, so they never expand and getChild is never asked to resolve
        // id 0.
        return HELP_CONTENT_IDS[groupPosition] == 0 ? 0 : 1;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.help_faq_child_row, null);
        }
        TextView content = convertView.findViewById(R.id.help_faq_content);
        // The text's line height is passed so inline icons match the font size. LinkMovementMethod
        // makes the link spans in the answer clickable.
        content.setText(getFormattedFAQEntry(groupPosition, childPosition, content.getLineHeight()));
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
        return HELP_TITLE_IDS.length;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // Headings and questions use different layouts. The instanceof checks stop a recycled view
        // of the other kind from being reused.
        if (HELP_CONTENT_IDS[groupPosition] == 0) {
            // Section heading.
            if (convertView == null || !(convertView instanceof LinearLayout)) {
                // No suitable convertView so create a new one.
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_section_header, null);
            }
            ((TextView) convertView.findViewById(R.id.section_header)).setText((String) getGroup(groupPosition));
        } else {
            if (convertView == null || !(convertView instanceof CardView)) {
                // No suitable convertView so create a new one.
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.help_faq_group_row, null);
            }
            TextView title = convertView.findViewById(R.id.help_faq_group_title);
            title.setText((String) getGroup(groupPosition));
            ImageView collapsedIcon = convertView.findViewById(R.id.help_faq_group_collapsed);
            if (getChildrenCount(groupPosition) == 0) {
                collapsedIcon.setVisibility(View.INVISIBLE);
            } else {
                collapsedIcon.setVisibility(View.VISIBLE);
                // The drawable's state drives its expanded or collapsed look.
                collapsedIcon.getDrawable().setState(GROUP_STATE_SETS[isExpanded ? 1 : 0]);
            }
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Keyed by group position only, which is enough since childPosition is always the single
     * child. The first call formats the answer and later calls return the same builder.
     */
    private SpannableStringBuilder getFormattedFAQEntry(int groupPosition, int childPosition, int lineHeight) {
        if (!mFormattedEntries.containsKey(groupPosition)) {
            mFormattedEntries.put(groupPosition,
                    HelpFAQFormatter.getInstance(mContext)
                            .formatFAQEntry((String) getChild(groupPosition, childPosition), lineHeight));
        }
        return mFormattedEntries.get(groupPosition);
    }
}
