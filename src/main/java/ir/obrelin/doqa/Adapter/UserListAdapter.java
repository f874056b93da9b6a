/*
 * Binds User objects to user_list_item rows in the same way as the question list. It wraps the
 * caller's list, clear and addUsers change that list and then notify the view, and getView reuses
 * recycled rows. Each row shows an avatar loaded through Picasso, the full name, an education line
 * that is hidden when empty, and a role badge.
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
import ir.obrelin.doqa.Modal.User;
import ir.obrelin.doqa.R;
import ir.obrelin.doqa.Utility.StringUtils;

import java.util.List;

public class UserListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater = null;
    private List<User> users;

    public UserListAdapter(Context context, List<User> users) {
        this.context = context;
        // Kept by reference, so changes the caller makes appear after the next notify.
        this.users = users;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Empties the list and tells the view at once, so it never sees a count that changed unnoticed.
     */
    public void clear() {
        this.users.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.users.size();
    }

    @Override
    public Object getItem(int position) {
        return this.users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    public void addUsers(List<User> newItems){
        this.users.addAll(newItems);
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        if (vi == null)
            vi = this.inflater.inflate(R.layout.user_list_item, parent, false);

        User user = users.get(position);
        CircleImageView avatar = (CircleImageView) vi.findViewById(R.id.avatar);
        // The avatar path is appended to the prefix from ApiClient.avatars. Picasso drops any
        // earlier load aimed at this recycled image view.
        Picasso.with(this.context)
                .load(ApiClient.avatars("http://app.example/") + user.getAvatar())
                .placeholder(R.drawable.loading)
                .into(avatar);
        ((TextView) vi.findViewById(R.id.name)).setText(user.getFirst_name() + " " + user.getLast_name());
        // When education is empty the line is only hidden; any stale text stays out of sight.
        if (!StringUtils.isEmpty(user.getEducation())) {
            ((TextView) vi.findViewById(R.id.education)).setText(user.getEducation());
            vi.findViewById(R.id.education).setVisibility(View.VISIBLE);
        } else {
            vi.findViewById(R.id.education).setVisibility(View.GONE);
        }
        // "profession" and "admin" each show their own Persian label, and any other type hides the
        // badge. getType must not be null, since equals is called on it.
        if (user.getType().equals("profession")) {
            ((TextView) vi.findViewById(R.id.pro)).setText("متخصص");
            vi.findViewById(R.id.pro).setVisibility(View.VISIBLE);
        } else if (user.getType().equals("admin")) {
            ((TextView) vi.findViewById(R.id.pro)).setText("مدیر");
            vi.findViewById(R.id.pro).setVisibility(View.VISIBLE);
        } else {
            vi.findViewById(R.id.pro).setVisibility(View.GONE);
        }

        return vi;
    }
}
