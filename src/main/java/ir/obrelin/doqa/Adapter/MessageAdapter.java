/*
 * Binds a shared list of Message objects to message_list_item rows. labelMode, fixed in the
 * constructor, picks the wording of the label shown on messages with visited == 0. The avatar URL
 * is built with ApiClient.avatars, so the doqa.api setting overrides the default host given here.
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
import ir.obrelin.doqa.Modal.Message;
import ir.obrelin.doqa.R;
import ir.obrelin.doqa.Utility.StringUtils;

import java.util.List;

public class MessageAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater = null;
    private List<Message> messages;
    private int labelMode;
    public MessageAdapter(Context context, List<Message> messages,int labelMode) {
        this.context = context;
        this.messages = messages;
        this.labelMode = labelMode;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    public void clearMessages(){
        this.messages.clear();
    }
    @Override
    public int getCount() {
        return this.messages.size();
    }

    @Override
    public Object getItem(int i) {
        return this.messages.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public void addMessages(List<Message> messages) {
        this.messages.addAll(messages);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if(view == null) {
            view = this.inflater.inflate(R.layout.message_list_item, viewGroup, false);
        }

        // The date line below reads created_at twice: once through StringUtils.formatDate, then
        // for the part after its first space. A created_at with no space makes index 1 out of
        // range.
        Message message = messages.get(i);

        //Picture
        CircleImageView avatar = (CircleImageView) view.findViewById(R.id.avatar);
        // The avatar address is the avatars folder followed by the message's avatar value, and the
        // loading drawable shows until Picasso finishes.
        Picasso.with(this.context).load(ApiClient.avatars("http://qa-host.example/") + message.getAvatar()).placeholder(R.drawable.loading).into(avatar);

        //Title
        ((TextView)view.findViewById(R.id.reply)).setText(message.getTitle());
        view.findViewById(R.id.replyHolder).setVisibility(View.VISIBLE);

        //Description
        ((TextView)view.findViewById(R.id.description)).setText(message.getDescription());

        //Name
        ((TextView)view.findViewById(R.id.name)).setText(message.getFirst_name() + " " + message.getLast_name());

        //Date
        ((TextView)view.findViewById(R.id.datetime)).setText(StringUtils.formatDate(message.getCreated_at()) + " - " + message.getCreated_at().split(" ")[1]);

        //New
        if(message.getVisited()==0){
            // Only visited == 0 counts as new, and any other value hides the label. labelMode 0
            // gives one label text, and every other mode gives the second.
            view.findViewById(R.id.New).setVisibility(View.VISIBLE);
            if(this.labelMode == 0){
                ((TextView)view.findViewById(R.id.New)).setText("جدید");
            }else{
                ((TextView)view.findViewById(R.id.New)).setText("خوانده نشده");
            }
        }else{
            view.findViewById(R.id.New).setVisibility(View.GONE);
        }

        return view;
    }
}
