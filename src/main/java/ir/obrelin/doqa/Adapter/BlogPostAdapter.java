/*
 * Shows a list of BlogPost items as blog_list_item rows, with each row built from the title and
 * the content. The list passed in is shared with the caller: addPosts appends to it and redraws,
 * and clearPosts empties it.
 */
package ir.obrelin.doqa.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ir.obrelin.doqa.Modal.BlogPost;
import ir.obrelin.doqa.R;
import ir.obrelin.doqa.Utility.StringUtils;

import java.util.List;

public class BlogPostAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater = null;
    private List<BlogPost> posts;

    public BlogPostAdapter(Context context, List<BlogPost> posts) {
        this.context = context;
        this.posts = posts;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    /**
     * Empties the shared list without calling notifyDataSetChanged, so the caller must trigger the
     * redraw.
     */
    public void clearPosts(){
        this.posts.clear();
    }

    @Override
    public int getCount() {
        return this.posts.size();
    }

    @Override
    public Object getItem(int i) {
        return this.posts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public void addPosts(List<BlogPost> posts) {
        this.posts.addAll(posts);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = this.inflater.inflate(R.layout.blog_list_item, viewGroup, false);
        }
        BlogPost post = posts.get(i);

        //Title
        ((TextView) view.findViewById(R.id.title)).setText(post.getTitle());

        //Content
        if (StringUtils.isEmpty(post.getContent())) {
            ((TextView) view.findViewById(R.id.description)).setText("");
            // Rows are recycled, so empty content both clears the text and hides its holder.
            // Otherwise a reused row would keep the previous post's description.
            view.findViewById(R.id.descriptionHolder).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.description)).setText(post.getContent());
            view.findViewById(R.id.descriptionHolder).setVisibility(View.VISIBLE);
        }

        return view;
    }

}
