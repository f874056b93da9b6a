/*
 * Feeds a RecyclerView navigation drawer with a header row at position 0 followed by one row per
 * menu title. getItemViewType returns 0 for the header and 1 for menu rows. That type picks the
 * layout in onCreateViewHolder and the views NavigationViewHolder looks up, and onBindViewHolder
 * reads it back from the holder.
 */
package ir.obrelin.doqa.Adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ir.obrelin.doqa.R;

public class NavigationAdapter extends RecyclerView.Adapter<NavigationAdapter.NavigationViewHolder> {
    /**
     * titles and icons are parallel arrays that must stay the same length, because one position
     * indexes both. getItemCount adds one row for the header.
     */
    private String[] titles = {"صفحه اصلی", "دسته بندی ها", "کاربران", "جستجو", "شرایط و قوانین","درباره پرسا"};
    private int[] icons = {R.drawable.ic_home_grey600_24dp, R.drawable.ic_apps_grey600_24dp, R.drawable.ic_account_multiple_grey600_24dp, R.drawable.ic_magnify_grey600_24dp, R.drawable.ic_content_paste_grey600_24dp,R.drawable.ic_information_outline_grey600_24dp};
    @Override
    public int getItemCount() {
        // One extra row for the header
        return titles.length + 1;
    }

    @Override
    public NavigationViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        if (type == 1) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.navigationdrawer_item, viewGroup, false);
            return new NavigationViewHolder(view, type);
        } else if (type == 0) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.navigationdrawer_header, viewGroup, false);
            return new NavigationViewHolder(view, type);
        }
        // Only reached for a view type other than 0 or 1, which getItemViewType never returns.
        return null;
    }

    @Override
    public void onBindViewHolder(NavigationViewHolder navigationViewHolder, int position) {
        if (navigationViewHolder.type == 1) {
            navigationViewHolder.separatorView.setVisibility(View.GONE);
            // Menu rows are offset by the header, so position p uses index p-1. For example,
            // position 3 shows titles[2] with icons[2].
            navigationViewHolder.titleView.setText(titles[position - 1]);
            navigationViewHolder.iconView.setImageResource(icons[position-1]);
        } else if (navigationViewHolder.type == 0) {
            // The header always shows the same fixed text and hides the username view, whatever
            // holder was reused.
            navigationViewHolder.titleView.setText("ورود به حساب کاربری");
            navigationViewHolder.usernameView.setText("");
            navigationViewHolder.usernameView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position))
            return 0;
        return 1;
    }

    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    public static class NavigationViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView usernameView;
        ImageView iconView;
        View separatorView;
        int type;

        public NavigationViewHolder(View itemView, int type) {
            super(itemView);
            if (type == 1) {
                this.titleView = (TextView) itemView.findViewById(R.id.MenuText);
                this.iconView = (ImageView) itemView.findViewById(R.id.MenuIcon);
                this.separatorView = itemView.findViewById(R.id.Seperator);
                this.type = 1;
            } else if (type == 0) {
                this.titleView = (TextView) itemView.findViewById(R.id.Name);
                this.usernameView = (TextView) itemView.findViewById(R.id.Username);
                this.iconView = (ImageView) itemView.findViewById(R.id.ProfilePicure);
                this.type = 0;
            }
        }
    }
}
