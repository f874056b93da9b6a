/*
 * Binds a shared list of Answer objects to recycled answer_list_item rows. addAnswers,
 * removeAnswer and resetBestAnswers change the caller's own list in place. getView decides which
 * controls a row shows from currentUser and the question's owner, and a null currentUser hides the
 * voting and control panels. Each control is tagged so the row it belongs to can be read back from
 * the clicked view.
 */
package ir.obrelin.doqa.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.obrelin.doqa.Modal.Answer;
import ir.obrelin.doqa.Modal.DatabaseUser;
import ir.obrelin.doqa.Modal.Question;
import ir.obrelin.doqa.R;
import ir.obrelin.doqa.Utility.StringUtils;

import java.util.List;

public class AnswerAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater = null;
    private DatabaseUser currentUser;
    private List<Answer> answers;
    private Question question;

    public AnswerAdapter(Context context, List<Answer> answers, Question question, DatabaseUser currentUser) {
        this.context = context;
        this.answers = answers;
        this.question = question;
        this.currentUser = currentUser;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    /**
     * Clears the best flag on every answer without calling notifyDataSetChanged, so the rows keep
     * their old marks until the caller redraws the list.
     */
    public void resetBestAnswers(){
        for (Answer answer:answers) {
            answer.setBest(false);
        }
    }
    /**
     * Removes by list index and does not notify. An index outside 0..size-1 throws from the list.
     */
    public void removeAnswer(int pos){
        this.answers.remove(pos);
    }
    @Override
    public int getCount() {
        return this.answers.size();
    }

    @Override
    public Object getItem(int i) {
        return this.answers.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public void addAnswers(List<Answer> answers) {
        this.answers.addAll(answers);
        notifyDataSetChanged();
    }

    /**
     * A linear search by answer id that returns the index plus one. An answer at index 0 gives 1,
     * one at index 4 gives 5, and an id not in the list gives -1.
     */
    public int findAnswerPosition(int answerID) {
        for (int i = 0; i < this.answers.size(); i++) {
            if (this.answers.get(i).getId() == answerID) {
                return i + 1;
            }
        }
        return -1;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Rows are recycled, so every branch below sets both the shown and the hidden state.
        // Otherwise a reused row could keep the previous answer's controls.
        if (view == null) {
            view = this.inflater.inflate(R.layout.answer_list_item, viewGroup, false);
        }
        Answer answer = answers.get(i);
        //Picture
        CircleImageView avatar = (CircleImageView) view.findViewById(R.id.avatar);
        Picasso.with(this.context).load(answer.getUser().getAvatar()).placeholder(R.drawable.loading).into(avatar);

        //Description
        ((TextView) view.findViewById(R.id.description)).setText(answer.getDescription());

        //LikeCount
        ((TextView) view.findViewById(R.id.likesCount)).setText(answer.getLikesCount() + "");

        //Name
        ((TextView) view.findViewById(R.id.name)).setText(answer.getUser().getName());

        //Reply_to
        if (StringUtils.isEmpty(answer.getReply_to_text())) {
            ((TextView) view.findViewById(R.id.reply)).setText("");
            // An empty reply text clears the label and hides its holder. Otherwise the holder is
            // shown and tagged with the getReply_to value.
            view.findViewById(R.id.replyHolder).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.reply)).setText(answer.getReply_to_text());
            view.findViewById(R.id.replyHolder).setVisibility(View.VISIBLE);
            view.findViewById(R.id.replyHolder).setTag(answer.getReply_to());
        }

        //Date
        String[] values = answer.getTime().split("-");
        // The time is split on '-', the outer parentheses are stripped and the halves are swapped.
        // For example, "(a - b)" gives "(a " and " b)", then "a" and "b", and is shown as "b - a".
        // The time needs at least one '-', and any later pieces are ignored.
        values[0] = values[0].replace("(", "").trim();
        values[1] = values[1].replace(")", "").trim();
        ((TextView) view.findViewById(R.id.datetime)).setText(values[1] + " - " + values[0]);

        //Best
        if (answer.isBest()) {
            view.findViewById(R.id.BestAnswer).setVisibility(View.VISIBLE);
            ((ImageView) view.findViewById(R.id.BestAnswerImage)).setImageResource(R.drawable.btn_check_on);
        } else {
            // For an answer that is not best, the signed-in owner of the question sees the mark in
            // grey. Everyone else, including a signed-out viewer, sees no mark.
            if (currentUser != null && question.getUser().getId() == currentUser.getId()) {
                view.findViewById(R.id.BestAnswer).setVisibility(View.VISIBLE);
                ((ImageView) view.findViewById(R.id.BestAnswerImage)).setImageResource(R.drawable.ic_checkbox_marked_grey600_24dp);
            } else {
                view.findViewById(R.id.BestAnswer).setVisibility(View.GONE);
            }
        }

        //User Type
        if (answer.getUser().getType().equals("profession")) {
            ((TextView) view.findViewById(R.id.pro)).setText("متخصص");
            view.findViewById(R.id.pro).setVisibility(View.VISIBLE);
        } else if (answer.getUser().getType().equals("admin")) {
            ((TextView) view.findViewById(R.id.pro)).setText("مدیر");
            view.findViewById(R.id.pro).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.pro).setVisibility(View.GONE);
        }

        //Show or Hide Panels
        if (currentUser != null) {
            // Signed-in viewers get both panels, but edit and delete appear only on their own
            // answers. The vote icons turn plus green for liked == 1 and minus red for -1, and
            // stay grey for any other value.
            view.findViewById(R.id.ControlPanel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.VotingPanel).setVisibility(View.VISIBLE);

            //Edit & Delete
            if (currentUser.getId() == answer.getUser().getId()) {
                view.findViewById(R.id.editPanel).setVisibility(View.VISIBLE);
                view.findViewById(R.id.deletePanel).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.editPanel).setVisibility(View.GONE);
                view.findViewById(R.id.deletePanel).setVisibility(View.GONE);
            }

            //Vote
            if (answer.getLiked() == 1) {
                ((ImageView) view.findViewById(R.id.VoteUp)).setImageResource(R.drawable.ic_plus_circle_outline_green600_24dp);
                ((ImageView) view.findViewById(R.id.VoteDown)).setImageResource(R.drawable.ic_minus_circle_outline_grey600_24dp);
            } else if (answer.getLiked() == -1) {
                ((ImageView) view.findViewById(R.id.VoteUp)).setImageResource(R.drawable.ic_plus_circle_outline_grey600_24dp);
                ((ImageView) view.findViewById(R.id.VoteDown)).setImageResource(R.drawable.ic_minus_circle_outline_red600_24dp);
            } else {
                ((ImageView) view.findViewById(R.id.VoteUp)).setImageResource(R.drawable.ic_plus_circle_outline_grey600_24dp);
                ((ImageView) view.findViewById(R.id.VoteDown)).setImageResource(R.drawable.ic_minus_circle_outline_grey600_24dp);
            }
        } else {
            view.findViewById(R.id.ControlPanel).setVisibility(View.GONE);
            view.findViewById(R.id.VotingPanel).setVisibility(View.GONE);
        }

        //Tag
        view.findViewById(R.id.name).setTag(new Integer(answer.getUser().getId()));
        // Tags are set on every bind because views are recycled. The name view carries the
        // author's user id, and the other controls carry the row position i, which shifts once
        // earlier answers are removed.
        view.findViewById(R.id.BestAnswer).setTag(new Integer(i));
        view.findViewById(R.id.reportPanel).setTag(new Integer(i));
        view.findViewById(R.id.deletePanel).setTag(new Integer(i));
        view.findViewById(R.id.editPanel).setTag(new Integer(i));
        view.findViewById(R.id.replyPanel).setTag(new Integer(i));
        view.findViewById(R.id.VoteUp).setTag(new Integer(i));
        view.findViewById(R.id.VoteDown).setTag(new Integer(i));

        return view;
    }
}
