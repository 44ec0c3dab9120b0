package net.landerio.fivefishv2.widget;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.language.DoubleMetaphone;

/**
 * ArrayAdapter whose filter can be tuned. Each item's text (toString) is first cut into parts by
 * the second split pattern (for example a name and its alternate names), and within each part a
 * word starts at the beginning and after every match of the first split pattern. An item matches
 * when the filter text, ignoring case, starts at one of these word starts. With phonetic matching
 * allowed, an item also matches when the Double Metaphone code of the filter text equals that of
 * the item's first part (its main name). An eligibility callback can keep items out of every
 * filtered list; an empty filter text shows all items.
 */
public class CustomizableArrayAdapter<T> extends ArrayAdapter<T> {

	private static final DoubleMetaphone DM_OBJECT = new DoubleMetaphone();

	private final Object mLock = new Object();

	/** The items shown: the list given to the constructor until a filter publishes its result. */
	private List<T> mObjects;
	/** A copy of all items, taken when filtering first starts. */
	private ArrayList<T> mOriginalValues;
	private Filter mFilter;

	private boolean mAllowPhoneticMatch = false;
	/** Splits a part into words; by default at white space. */
	private Pattern mFilterSplitPattern = Pattern.compile("\\s+");
	/** Splits an item's text into parts; null keeps the text whole. */
	private Pattern mFilterSplitPattern2 = null;
	private FilterEligibility<T> mFilterEligibility = null;

	/**
	 * Decides whether an item can appear in a filtered list at all.
	 */
	public interface FilterEligibility<T> {
		boolean isEligibleForFilter(T value);
	}

	public CustomizableArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
		super(context, resource, textViewResourceId, objects);
		mObjects = objects;
	}

	public void setAllowPhoneticMatch(boolean allowPhoneticMatch) {
		mAllowPhoneticMatch = allowPhoneticMatch;
	}

	/** Regular expression at whose matches a new word starts within a part. */
	public void setFilterSplitPattern(String filterSplitPattern) {
		mFilterSplitPattern = Pattern.compile(filterSplitPattern);
	}

	/** Regular expression that cuts an item's text into parts (matched separately). */
	public void setFilterSplitPattern2(String filterSplitPattern2) {
		mFilterSplitPattern2 = Pattern.compile(filterSplitPattern2);
	}

	public void setFilterEligigbility(FilterEligibility<T> filterEligibility) {
		mFilterEligibility = filterEligibility;
	}

	@Override
	public int getCount() {
		return mObjects.size();
	}

	@Override
	public T getItem(int position) {
		return mObjects.get(position);
	}

	/** Removes every item, the shown ones and the copy kept for filtering. */
	@Override
	public void clear() {
		synchronized (mLock) {
			if (mOriginalValues != null) {
				mOriginalValues.clear();
			}
			mObjects.clear();
		}
		notifyDataSetChanged();
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new CustomizableFilter();
		}
		return mFilter;
	}

	/**
	 * True when the filter text (already lower case) starts at the beginning of a part or right
	 * after a match of the first split pattern within it.
	 */
	private boolean textMatches(String valueText, String filterText) {
		String[] parts = (mFilterSplitPattern2 != null) ? mFilterSplitPattern2.split(valueText) : new String[] { valueText };
		for (String part : parts) {
			if (part.startsWith(filterText)) {
				return true;
			}
			Matcher matcher = mFilterSplitPattern.matcher(part);
			while (matcher.find()) {
				if (part.startsWith(filterText, matcher.end())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when a Double Metaphone code (primary or alternate) of the item's main name, the text
	 * before the first match of the second split pattern, equals one of the filter text's codes.
	 */
	private boolean phoneticMatches(String valueText, String filterCode1, String filterCode2) {
		String mainName = (mFilterSplitPattern2 != null) ? mFilterSplitPattern2.split(valueText, 2)[0] : valueText;
		String code1 = DM_OBJECT.doubleMetaphone(mainName, false);
		String code2 = DM_OBJECT.doubleMetaphone(mainName, true);
		return codeMatches(filterCode1, code1, code2) || codeMatches(filterCode2, code1, code2);
	}

	private static boolean codeMatches(String filterCode, String code1, String code2) {
		if (filterCode == null || filterCode.length() == 0) {
			return false;
		}
		return filterCode.equals(code1) || filterCode.equals(code2);
	}

	private class CustomizableFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();

			if (mOriginalValues == null) {
				synchronized (mLock) {
					mOriginalValues = new ArrayList<T>(mObjects);
				}
			}

			ArrayList<T> values;
			synchronized (mLock) {
				values = new ArrayList<T>(mOriginalValues);
			}

			if (constraint == null || constraint.length() == 0) {
				results.values = values;
				results.count = values.size();
				return results;
			}

			Locale locale = Locale.getDefault();
			String filterText = constraint.toString().toLowerCase(locale);
			String filterCode1 = null;
			String filterCode2 = null;
			if (mAllowPhoneticMatch) {
				filterCode1 = DM_OBJECT.doubleMetaphone(filterText, false);
				filterCode2 = DM_OBJECT.doubleMetaphone(filterText, true);
			}

			ArrayList<T> newValues = new ArrayList<T>();
			for (T value : values) {
				if (mFilterEligibility != null && !mFilterEligibility.isEligibleForFilter(value)) {
					continue;
				}
				String valueText = value.toString();
				if (textMatches(valueText.toLowerCase(locale), filterText)
						|| (mAllowPhoneticMatch && phoneticMatches(valueText, filterCode1, filterCode2))) {
					newValues.add(value);
				}
			}

			results.values = newValues;
			results.count = newValues.size();
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			mObjects = (List<T>) results.values;
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
}
