/*
 * Feeds a list of Category objects to a spinner, using spinner_item for both the closed view and
 * the drop-down rows. The same list goes to ArrayAdapter's constructor and is kept here as well,
 * and the overridden count, item and view methods read only this field.
 */
package ir.obrelin.doqa.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ir.obrelin.doqa.Modal.Category;
import ir.obrelin.doqa.R;

import java.util.List;

public class CategoryAdapter2 extends ArrayAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<Category> categories;

    public CategoryAdapter2(Context context, int resourceId, List categories) {
        super(context, resourceId, categories);
        this.context = context;
        this.categories = categories;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public Object getItem(int position) {
        return getCategory(position);
    }
    public int getCount() {
        return categories.size();
    }
    public Category getCategory(int position) {
        return categories.get(position);
    }
    public long getItemId(int i) {
        return i;
    }
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = this.inflater.inflate(R.layout.spinner_item, parent, false);
        }
        ((TextView) view.findViewById(R.id.spinnerItem)).setText(categories.get(position).getTitle());
        return view;
    }
    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = this.inflater.inflate(R.layout.spinner_item, parent, false);
        }
        ((TextView) view.findViewById(R.id.spinnerItem)).setText(categories.get(position).getTitle());
        return view;
    }

    /**
     * Matches titles case-insensitively and returns the first matching index. A title that is not
     * found also returns 0, so a miss selects the same entry as a match on the first category. For
     * example, "news" finds "News" at index 2 and returns 2.
     */
    public int findCategoryPosition(String title) {
        int position = 0;
        for (Category category : categories) {
            if (category.getTitle().equalsIgnoreCase(title)) {
                return position;
            }
            position++;
        }
        return 0;
    }
}
