/*
 * Feeds a RecyclerView navigation drawer. Position 0 is a header showing the user's avatar, name
 * and username, and positions 1 to 11 are menu rows drawn from the parallel title and icon arrays.
 * getItemViewType returns 0 for the header and 1 for the others, onCreateViewHolder inflates the
 * matching layout, and DrawerViewHolder looks up only that layout's views. The holder records its
 * type so onBindViewHolder knows which fields are set. A static new-message count, shared by all
 * instances, puts a badge on one menu row.
 */
package ir.obrelin.doqa.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ir.obrelin.doqa.API.ApiClient;
import ir.obrelin.doqa.Modal.DatabaseUser;
import ir.obrelin.doqa.R;

public class UserDrawerAdapter extends RecyclerView.Adapter<UserDrawerAdapter.DrawerViewHolder> {

    /**
     * Static, so it is shared across adapters and outlives any one drawer; 0 hides the badge.
     */
    public static int newMessageCount = 0;
    /**
     * Must match menuIcons in length and order, because index i fills adapter position i + 1.
     */
    private String[] menuTitles = {"صفحه اصلی", "دسته بندی ها", "کاربران",
            "جستجو",
            "سوال های من", "پاسخ های من",
            "پیام های من",
            "پروفایل کاربری", "شرایط و قوانین", "درباره پرسا", "خروج"};
    private int[] menuIcons = {R.drawable.ic_home_grey600_24dp, R.drawable.ic_apps_grey600_24dp, R.drawable.ic_account_multiple_grey600_24dp,
            R.drawable.ic_magnify_grey600_24dp,
            R.drawable.ic_comment_question_outline_grey600_24dp, R.drawable.ic_comment_text_outline_grey600_24dp,
            R.drawable.ic_email_outline_grey600_24dp,
            R.drawable.ic_account_grey600_24dp, R.drawable.ic_content_paste_grey600_24dp, R.drawable.ic_information_outline_grey600_24dp,
            R.drawable.ic_logout_variant_grey600_24dp};
    private DatabaseUser user;
    private Context context;

    public UserDrawerAdapter(Context context, DatabaseUser user) {
        this.user = user;
        this.context = context;
    }

    @Override
    public UserDrawerAdapter.DrawerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Any view type other than 0 or 1 returns null, but getItemViewType produces only those
        // two.
        DrawerViewHolder vhItem = null;
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigationdrawer_item, parent, false);
            vhItem = new DrawerViewHolder(v, viewType);
        } else if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigationdrawer_header, parent, false);
            vhItem = new DrawerViewHolder(v, viewType);
        }
        return vhItem;
    }

    @Override
    public void onBindViewHolder(DrawerViewHolder holder, int position) {
        // Any exception while binding is caught and dropped, so that row keeps whatever the
        // recycled holder last showed.
        try {
            if (holder.type == 1) {
                // Separators show only on the rows at positions 4 and 8, which hold menuTitles[3]
                // and menuTitles[7]. Every other row hides its separator again because holders are
                // recycled.
                if (position == 4 || position == 8) {
                    holder.separator.setVisibility(View.VISIBLE);
                } else {
                    holder.separator.setVisibility(View.GONE);
                }

                // The badge sits on position 7, which holds menuTitles[6]. With a count of 3 it
                // reads "3" followed by a Persian suffix.
                if (position == 7 && newMessageCount != 0) {
                    holder.newMessageText.setText(newMessageCount + " جدید");
                    holder.newMessageText.setVisibility(View.VISIBLE);
                } else {
                    holder.newMessageText.setVisibility(View.GONE);
                }
                // position 0 is the header, so menu entries are shifted by one
                holder.title.setText(menuTitles[position - 1]);
                holder.icon.setImageResource(menuIcons[position - 1]);
            } else if (holder.type == 0) {
                // The avatar path is appended to the prefix returned by ApiClient.avatars. When
                // the path is null or empty, no load starts and the header keeps its layout image.
                if (user.getAvatar() != null && !user.getAvatar().isEmpty()) {
                    Picasso.with(context)
                            .load(ApiClient.avatars("http://app.example/") + user.getAvatar())
                            .placeholder(R.drawable.loading)
                            .into(holder.icon);
                }
                holder.title.setText(user.getFirst_name() + " " + user.getLast_name());
                holder.username.setText(user.getUsername());
            }
        } catch (Exception ex) {
        }

    }

    @Override
    public int getItemCount() {
        // Eleven menu titles plus the header make 12 rows.
        return menuTitles.length + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeaderPosition(position) ? 0 : 1;
    }

    /**
     * Does nothing at zero, so the count never goes negative. Otherwise every row is redrawn so
     * the badge updates.
     */
    public void decrementNewMessages() {
        if (newMessageCount > 0) {
            newMessageCount--;
            notifyDataSetChanged();
        }
    }

    private boolean isHeaderPosition(int pos) {
        return pos == 0;
    }

    /**
     * Fields a layout lacks stay null: username is set only for the header, and separator and
     * newMessageText only for menu rows.
     */
    public static class DrawerViewHolder extends RecyclerView.ViewHolder {
        TextView title, username;
        TextView newMessageText;
        View separator;
        ImageView icon;
        /**
         * Copied from viewType so binding can branch on it without asking the adapter again.
         */
        int type;

        public DrawerViewHolder(View itemView, int viewType) {
            super(itemView);
            if (viewType == 1) {
                title = (TextView) itemView.findViewById(R.id.MenuText);
                icon = (ImageView) itemView.findViewById(R.id.MenuIcon);
                separator = itemView.findViewById(R.id.Seperator);
                newMessageText = (TextView) itemView.findViewById(R.id.NewMessageText);
                type = 1;
            } else if (viewType == 0) {
                title = (TextView) itemView.findViewById(R.id.Name);
                username = (TextView) itemView.findViewById(R.id.Username);
                icon = (ImageView) itemView.findViewById(R.id.ProfilePicure);
                type = 0;
            }
        }
    }
}
