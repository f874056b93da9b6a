/*
 * Shows a user's answers as answer_list_item2 rows. Each UserAnswerData supplies its related user,
 * category and tags. The item list is shared with the caller: addItems appends to it and redraws,
 * and clearItems empties it without redrawing. getView refills every part of a recycled row,
 * including a tag strip rebuilt from the answer's related tags.
 */
package ir.obrelin.doqa.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.obrelin.doqa.API.ApiClient;
import ir.obrelin.doqa.Modal.Tag;
import ir.obrelin.doqa.Modal.UserAnswerData;
import ir.obrelin.doqa.R;

import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

public class UserAnswerAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater = null;
    private List<UserAnswerData> items;

    public UserAnswerAdapter(Context context, List<UserAnswerData> items) {
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    public void clearItems(){
        this.items.clear();
    }
    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public void addItems(List<UserAnswerData> answers) {
        this.items.addAll(answers);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if(view == null) {
            view = this.inflater.inflate(R.layout.answer_list_item2, viewGroup, false);
        }
        UserAnswerData data = items.get(i);
        //Picture
        CircleImageView avatar = (CircleImageView) view.findViewById(R.id.avatar);
        // The avatar comes from the related user's avatar value under ApiClient.avatars, so the
        // doqa.api setting overrides the default host given here.
        Picasso.with(this.context).load(ApiClient.avatars("http://qa-host.example/") + data.getRelatedUser().getAvatar()).placeholder(R.drawable.loading).into(avatar);

        //Description
        ((TextView) view.findViewById(R.id.description)).setText(data.getDescription());

        //Category
        ((TextView) view.findViewById(R.id.category)).setText("دسته " + data.getRelatedCategory().getTitle());

        //Name
        ((TextView) view.findViewById(R.id.name)).setText(data.getRelatedUser().getFirst_name() + " " + data.getRelatedUser().getLast_name());

        //Reply_to
        ((TextView) view.findViewById(R.id.reply)).setText(data.getTitle());
        view.findViewById(R.id.replyHolder).setVisibility(View.VISIBLE);

        //Date
        String[] values = data.getCreatedAt().split("-");
        // createdAt is handled like the answer time in AnswerAdapter. It is split on '-', the
        // outer parentheses are stripped and the halves are swapped, so "(a - b)" is shown as "b -
        // a". A value with no '-' makes values[1] out of range.
        values[0] = values[0].replace("(", "").trim();
        values[1] = values[1].replace(")", "").trim();
        ((TextView)view.findViewById(R.id.datetime)).setText(values[1] + " - " + values[0]);

        //Best
        if(data.isBest()){
            view.findViewById(R.id.BestAnswer).setVisibility(View.VISIBLE);
        }else{
            view.findViewById(R.id.BestAnswer).setVisibility(View.GONE);
        }

        //Tags
        FlowLayout tagsPanel = (FlowLayout)view.findViewById(R.id.tagsPanel);

        // The old tag views are removed only when there are new tags to add. An empty tag list
        // just hides the panel and leaves the old views in it but hidden. Each tag inflates its
        // own tag_item view, so three tags add three views.
        if(data.getRelatedTags().size()>0){
            tagsPanel.removeAllViews();
            for (Tag tag:data.getRelatedTags()) {
                // The tag view is inflated with no parent, so it takes the layout params that
                // FlowLayout gives on addView.
                View tagItem = this.inflater.inflate(R.layout.tag_item,null);
                ((TextView)tagItem.findViewById(R.id.TagText)).setText(tag.getTitle());
                tagsPanel.addView(tagItem);
            }
            tagsPanel.setVisibility(View.VISIBLE);
        }else{
            tagsPanel.setVisibility(View.GONE);
        }

        return view;
    }
}
