/*
 * Binds Question objects to question_list_item rows of a list view. It keeps the caller's list
 * itself, so clear and addQuestions change that list and then notify the view. getView reuses a
 * recycled row when one is given, so every part whose text or visibility depends on the data is
 * set again on each call. Avatars load asynchronously through Picasso, showing a loading
 * placeholder until the image arrives.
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

import ir.obrelin.doqa.Modal.Question;
import ir.obrelin.doqa.Modal.Tag;
import ir.obrelin.doqa.R;
import ir.obrelin.doqa.Utility.StringUtils;

import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

public class QuestionAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater = null;
    /**
     * The list passed in, not a copy, so the caller and this adapter edit the same list.
     */
    private List<Question> questions;

    public QuestionAdapter(Context context, List<Question> questions) {
        this.context = context;
        this.questions = questions;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Empties the list and tells the view at once, so it never sees a count that changed unnoticed.
     */
    public void clear() {
        this.questions.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.questions.size();
    }

    @Override
    public Object getItem(int position) {
        return this.questions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever items are inserted or removed.
        return position;
    }

    /**
     * Appends new items after the current ones: 10 rows plus 10 new items gives getCount 20.
     */
    public void addQuestions(List<Question> newItems) {
        this.questions.addAll(newItems);
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        // Inflated against the parent but not attached, so the list view adds the row itself.
        if (vi == null) {
            vi = inflater.inflate(R.layout.question_list_item, parent, false);
        }
        Question question = questions.get(position);
        CircleImageView avatar = (CircleImageView) vi.findViewById(R.id.avatar);
        Picasso.with(context)
                .load(question.getUser().getAvatar())
                .placeholder(R.drawable.loading)
                .into(avatar);
        ((TextView) vi.findViewById(R.id.title)).setText(question.getTitle());
        ((TextView) vi.findViewById(R.id.viewsCount)).setText(question.getViews_count() + "");
        ((TextView) vi.findViewById(R.id.likesCount)).setText(question.getLikes_count() + "");
        ((TextView) vi.findViewById(R.id.answersCount)).setText(question.getAnswers_count() + "");
        ((TextView) vi.findViewById(R.id.name)).setText(question.getUser().getName());
        // The text is emptied as well as hidden, so a recycled row cannot show the previous
        // question's description.
        if (StringUtils.isEmpty(question.getDescription())) {
            ((TextView) vi.findViewById(R.id.description)).setText("");
            vi.findViewById(R.id.descriptionHolder).setVisibility(View.GONE);
        } else {
            ((TextView) vi.findViewById(R.id.description)).setText(question.getDescription());
            vi.findViewById(R.id.descriptionHolder).setVisibility(View.VISIBLE);
        }
        ((TextView) vi.findViewById(R.id.category)).setText("دسته " + question.getCategory().getTitle());
        // created_at is split on the first space and the second part is taken as the time. For "d
        // 14:05:33" this gives "14:05:33", and cutting at the last colon leaves "14:05". A value
        // with no space throws.
        String time = question.getCreated_at().split(" ")[1];
        String shortTime = time.substring(0, time.lastIndexOf(":"));
        ((TextView) vi.findViewById(R.id.datetime)).setText(
                StringUtils.formatDate(question.getCreated_at())
                        + " - " + shortTime
        );
        // A best_answer of 0 means no answer is marked best; any other value shows the badge.
        if (question.getBest_answer() != 0) {
            vi.findViewById(R.id.BestAnswer).setVisibility(View.VISIBLE);
        } else {
            vi.findViewById(R.id.BestAnswer).setVisibility(View.GONE);
        }
        FlowLayout tagsPanel = (FlowLayout) vi.findViewById(R.id.tagsPanel);
        // Chips from a recycled row are removed before the new ones are added. When there are no
        // tags the panel is only hidden, which keeps stale chips out of sight.
        if (question.getTags().size() > 0) {
            tagsPanel.removeAllViews();
            for (Tag tag : question.getTags()) {

                // Inflated with no parent, so addView gives the chip its layout params.
                View tagItem = inflater.inflate(R.layout.tag_item, null);
                TextView tagItemText = (TextView) tagItem.findViewById(R.id.TagText);
                tagItemText.setText(tag.getTitle());
                tagsPanel.addView(tagItem);
            }
            tagsPanel.setVisibility(View.VISIBLE);
        } else {
            tagsPanel.setVisibility(View.GONE);
        }
        return vi;
    }
}
