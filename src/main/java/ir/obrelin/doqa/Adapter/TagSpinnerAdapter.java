/*
 * Backs a spinner or autocomplete field of Tag items with a case-insensitive prefix filter. tags
 * is the same list given to the ArrayAdapter superclass, so getCount and getView read whatever
 * clear and add change. allTags is a copy taken at construction, and the filter always searches
 * it, so a query can widen as well as narrow. Matching runs in performFiltering, and
 * publishResults swaps the matches into the shown list.
 */
package ir.obrelin.doqa.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import ir.obrelin.doqa.Modal.Tag;
import ir.obrelin.doqa.R;

import java.util.ArrayList;
import java.util.List;

public class TagSpinnerAdapter extends ArrayAdapter {

    private Context context;
    private LayoutInflater inflater = null;
    private List<Tag> tags;
    private List<Tag> allTags;
    private List<Tag> filteredTags;

    public TagSpinnerAdapter(Context context, int textViewResourceId,
                             ArrayList<Tag> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.tags = objects;
        // A shallow copy taken before any filtering, so later clear and add calls on tags never
        // shrink the set that is searched.
        this.allTags = (List<Tag>) objects.clone();
        filteredTags = new ArrayList<>();
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Counts the shared list, which shrinks to the matches once a filter publishes.
        return this.tags.size();
    }

    public Tag getTag(int position) {
        return tags.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getTag(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        if (vi == null) {
            vi = this.inflater.inflate(
                    R.layout.spinner_item, parent, false);
        }
        ((TextView) vi.findViewById(R.id.spinnerItem)).setText(this.tags.get(position).getTitle());
        return vi;
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        // Dropdown rows use the same layout and title as the closed view.
        View vi = convertView;
        if (vi == null) {
            vi = this.inflater.inflate(
                    R.layout.spinner_item, parent, false);
        }
        ((TextView) vi.findViewById(R.id.spinnerItem)).setText(this.tags.get(position).getTitle());
        return vi;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private Filter filter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // A chosen suggestion is written into the text field as the tag's title.
            return getTagTitle(resultValue);
        }

        public String getTagTitle(Object o) {
            return ((Tag) o).getTitle();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults;
            if (constraint != null) {
                filteredTags = new ArrayList<>();
                for (Tag tag : allTags) {
                    // Case-insensitive prefix test: the constraint "ja" keeps "Java" and
                    // "JavaScript" but not "Django".
                    if (tag.getTitle().toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                        filteredTags.add(tag);
                    }
                }
                filterResults = new FilterResults();
                // Each filtering run fills a new list, so a run that overlaps the publishing of an
                // earlier one leaves that earlier list as it was.
                filterResults.values = filteredTags;
                filterResults.count = filteredTags.size();
            } else {
                // A null constraint gives a count of 0, which publishResults treats as nothing to
                // change.
                filterResults = new FilterResults();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {
            ArrayList<Tag> filterArray = (ArrayList<Tag>) filterResults.values;
            // Only a non-empty result replaces the shown tags. A query with no matches leaves the
            // previous list showing.
            if (filterResults != null && filterResults.count > 0) {
                TagSpinnerAdapter.this.clear();
                for (Tag tag : filterArray) {
                    TagSpinnerAdapter.this.add(tag);
                }
                // Redraws once after the shown list has been rebuilt from the matches.
                TagSpinnerAdapter.this.notifyDataSetChanged();
            }
        }
    };
}
