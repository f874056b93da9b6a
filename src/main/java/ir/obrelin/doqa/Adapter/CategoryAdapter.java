package ir.obrelin.doqa.Adapter;

import android.content.Context;

import ir.obrelin.doqa.Modal.Category;
import ir.obrelin.doqa.R;

import java.util.List;

/**
 * CategoryAdapter2 with its row layout fixed to spinner_item, for the categories list screen.
 */
public class CategoryAdapter extends CategoryAdapter2 {

    public CategoryAdapter(Context context, List<Category> categories) {
        super(context, R.layout.spinner_item, categories);
    }
}
