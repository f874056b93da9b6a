/*
 * Fetches the category list from the API with a bearer token, shows it in a ListView and opens
 * ResultActivity for the tapped category. loadCategories picks the token, then either posts a
 * delayed retry on the shared Handler or calls GetCategories sorted by alphabet. The callback
 * fills the list, shows a nothing-found view, or shows a no-internet view whose tap calls
 * loadCategories again. A token_expired error triggers refreshToken and a retry.
 */
package ir.obrelin.doqa;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import ir.obrelin.doqa.API.ApiClient;
import ir.obrelin.doqa.Adapter.CategoryAdapter2;
import ir.obrelin.doqa.Modal.Category;
import ir.obrelin.doqa.Modal.Error;
import ir.obrelin.doqa.Utility.SessionHelper;
import ir.obrelin.doqa.Utility.StringUtils;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class CategriesActivity extends BaseActivity {

    private ListView categoryList;
    private LinearLayout loadingLayout, contentLayout;
    /**
     * Stays null until the first non-empty result arrives. The callbacks treat null as meaning no
     * list is on screen yet.
     */
    private CategoryAdapter2 categoryAdapter;
    /**
     * Holds the activity itself, since inside the anonymous listeners and callbacks this refers to
     * those objects instead.
     */
    private Context context;
    /** Posts the delayed retries; what it still holds is dropped when the screen is destroyed. */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_list);

        categoryList = (ListView) findViewById(R.id.CategoryList);
        loadingLayout = (LinearLayout) findViewById(R.id.Loading);
        contentLayout = (LinearLayout) findViewById(R.id.contentHolder);
        context = this;

        categoryList.setSmoothScrollbarEnabled(true);
        navigationType = 2;

        // Tapping the no-internet message swaps it for the loading spinner and starts a new
        // request.
        loadingLayout.findViewById(R.id.NoInternet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingLayout.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                loadingLayout.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                loadCategories();
            }
        });

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/BYekan.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        setupToolbar();

        loadCategories();
    }

    /**
     * The token comes from the logged-in user if present, otherwise from the saved session. An
     * empty token retries every 2000 ms until one appears or the screen is destroyed.
     */
    private void loadCategories(){
        String token;
        if(currentUser == null){
            token = SessionHelper.getToken();
        }
        else{
            token = currentUser.getToken();
        }
        if(StringUtils.isEmpty(token)){
            // No token yet; try again shortly
            // The activity's Handler was made on the main thread, so the retry runs there too.
            handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadCategories();
                                    }
                                }
                    , 2000);
        }
        else {
            // Retrofit runs the request in the background and delivers success or failure here on
            // the main thread, which is why both branches can touch views directly.
            ApiClient.getServices().GetCategories("Bearer " + token, "alphabet", new Callback<List<Category>>() {
                @Override
                public void success(List<Category> categories, final Response response) {
                    onCategoriesLoaded(categories,response);
                }

                public void onCategoriesLoaded(List<Category> categories, final Response response) {
                    // Empty or null results with no adapter show NothingFound, for example a first
                    // load returning zero categories. With an adapter already set, they only hide
                    // the loading view and the old list stays.
                    if (categories != null && categories.size() > 0) {
                        // Later non-empty loads keep the existing adapter and its original list,
                        // and only hide the loading view and redraw.
                        if(categoryAdapter == null) {
                            contentLayout.setVisibility(View.VISIBLE);
                            categoryAdapter = new CategoryAdapter2(context, R.layout.spinner_item, categories);
                            categoryList.setAdapter(categoryAdapter);
                            categoryList.setOnItemClickListener(itemClickListener);
                        }
                        loadingLayout.setVisibility(View.GONE);
                        categoryList.invalidateViews();
                    } else {
                        if (categoryAdapter == null) {
                            contentLayout.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);
                            findViewById(R.id.NothingFound).setVisibility(View.VISIBLE);
                        } else loadingLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // The catch repeats the generic failure branch, so an error body that cannot
                    // be parsed as Error is handled like any other failure.
                    try {
                        Error err = (Error) error.getBodyAs(Error.class);
                        if(err != null && !StringUtils.isEmpty(err.getError())
                                && err.getError().trim().equals("token_expired")){
                            // The retry does not wait for refreshToken to finish. It simply reruns
                            // loadCategories after 2000 ms, and that call reads the token again.
                            refreshToken();
                            handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        loadCategories();
                                                    }
                                                }
                                    , 2000);
                        }
                        else{
                            // When a list is already shown, a failure only hides the spinner so
                            // the old categories stay visible. Otherwise the screen falls back to
                            // the no-internet view.
                            if(categoryAdapter != null) loadingLayout.setVisibility(View.GONE);
                            else {
                                contentLayout.setVisibility(View.GONE);
                                loadingLayout.setVisibility(View.VISIBLE);
                                loadingLayout.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                                loadingLayout.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                            }
                            categoryList.invalidateViews();
                        }
                    }
                    catch (Exception ex){
                        if(categoryAdapter != null) loadingLayout.setVisibility(View.GONE);
                        else {
                            contentLayout.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.VISIBLE);
                            loadingLayout.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                            loadingLayout.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                        }
                        categoryList.invalidateViews();
                    }
                }
            });
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item comes from the list's current adapter, and a null item is ignored.
            Category category = (Category) categoryList.getAdapter().getItem(position);
            if(category != null) {
                Intent intent = new Intent(context, ResultActivity.class);
                // ResultActivity receives the category id, the sort key "category" and a title
                // made of a fixed prefix plus the category title.
                intent.putExtra("ID", category.getId());
                intent.putExtra("Sort", "category");
                intent.putExtra("Title", "\u062f\u0633\u062a\u0647 " + category.getTitle());
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Clearing the handler first drops any pending retry, so loadCategories never runs against
        // views of a destroyed screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
