/*
 * Supplies a RecyclerView with twelve fixed cards, each an image resource, a title string and a
 * text string, and reports taps by adapter position. The constructor takes the caller's list,
 * empties it and refills it, so the adapter and the caller share one list. onCreateViewHolder
 * inflates a row and hands it the adapter's click listener. onBindViewHolder copies the card at a
 * position into that row's three views, and a tap on the row calls the listener with the row's
 * current position.
 */
package dordelia.vikkynsnorth.noticias.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import dordelia.vikkynsnorth.noticias.MAplication;
import dordelia.vikkynsnorth.noticias.R;
import dordelia.vikkynsnorth.noticias.model.FeedCard;

/**
 * Populates RecyclerView's items with a fixed list of app cards (image, title and text).
 * Viewholders are recycled by the LayoutManager when new items need to be displayed.
 *
 */
public class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.ViewHolder> {
    private List<FeedCard> items = new ArrayList<FeedCard>();

    /**
     * Holds the three views of one inflated item_list row and forwards taps on the whole row to
     * the listener it was built with.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView image;
        public TextView title;
        public TextView text;
        OnItemClickListener listener;

        public ViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            image = itemView.findViewById(R.id.imageview);
            title = itemView.findViewById(R.id.tituloapps);
            text = itemView.findViewById(R.id.textoapps);
            this.listener = listener;
            // The holder handles clicks on the entire row view, not only on the image or the
            // texts.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's position at tap time, which is
            // RecyclerView.NO_POSITION (-1) when the holder has no adapter position, for example
            // during a pending removal.
            listener.onItemClick(getAdapterPosition());
        }
    }
    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids follow positions rather than particular cards.
        return i;
    }

    @Override
    public int getItemCount() {
        if(items.isEmpty()){
            return 0;
        }else{
            return items.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView reuses a holder only at the position
        // it was created for; with twelve cards there are at most twelve types.
        return position;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }


    private OnItemClickListener listener;

    /**
     * Clears the list passed in before adding the cards, so anything the caller put in it is lost
     * and the caller's reference ends up holding the same twelve cards. Titles and texts are read
     * from string resources once here, not on each bind.
     */
    public AppsAdapter(List<FeedCard> items, OnItemClickListener listener){
        this.items = items;
        this.listener = listener;
        this.items.clear();
        FeedCard card00 =new FeedCard(R.drawable.im_link_00,
                MAplication.getInstance().getString(R.string.maisapps00),MAplication.getInstance().getString(R.string.maisappstexto00));
        FeedCard card01 =new FeedCard(R.drawable.im_link_01,
                MAplication.getInstance().getString(R.string.maisapps01),MAplication.getInstance().getString(R.string.maisappstexto01));
        FeedCard card02 =new FeedCard(R.drawable.im_link_02,
                MAplication.getInstance().getString(R.string.maisapps02),MAplication.getInstance().getString(R.string.maisappstexto02));
        FeedCard card03 =new FeedCard(R.drawable.im_link_03,
                MAplication.getInstance().getString(R.string.maisapps03),MAplication.getInstance().getString(R.string.maisappstexto03));
        FeedCard card04 =new FeedCard(R.drawable.im_link_04,
                MAplication.getInstance().getString(R.string.maisapps04),MAplication.getInstance().getString(R.string.maisappstexto04));
        FeedCard card05 =new FeedCard(R.drawable.im_link_05,
                MAplication.getInstance().getString(R.string.maisapps05),MAplication.getInstance().getString(R.string.maisappstexto05));
        FeedCard card06 =new FeedCard(R.drawable.im_link_06,
                MAplication.getInstance().getString(R.string.maisapps06),MAplication.getInstance().getString(R.string.maisappstexto06));
        FeedCard card07 =new FeedCard(R.drawable.im_link_07,
                MAplication.getInstance().getString(R.string.maisapps07),MAplication.getInstance().getString(R.string.maisappstexto07));
        FeedCard card08 =new FeedCard(R.drawable.im_link_08,
                MAplication.getInstance().getString(R.string.maisapps08),MAplication.getInstance().getString(R.string.maisappstexto08));
        FeedCard card09 =new FeedCard(R.drawable.im_link_09,
                MAplication.getInstance().getString(R.string.maisapps09),MAplication.getInstance().getString(R.string.maisappstexto09));
        FeedCard card10 =new FeedCard(R.drawable.im_link_10,
                MAplication.getInstance().getString(R.string.maisapps10),MAplication.getInstance().getString(R.string.maisappstexto10));
        FeedCard card11 =new FeedCard(R.drawable.im_link_11,
                MAplication.getInstance().getString(R.string.maisapps11),MAplication.getInstance().getString(R.string.maisappstexto11));
        // The add order fixes the positions: card00 is position 0 and card11 is position 11, which
        // is the number the click listener receives.
        this.items.add(card00);
        this.items.add(card01);
        this.items.add(card02);
        this.items.add(card03);
        this.items.add(card04);
        this.items.add(card05);
        this.items.add(card06);
        this.items.add(card07);
        this.items.add(card08);
        this.items.add(card09);
        this.items.add(card10);
        this.items.add(card11);

    }


    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        FeedCard item = items.get(i);
        viewHolder.image.setImageResource(item.getImageResId());
        viewHolder.title.setText(item.getTitle());
        viewHolder.text.setText(item.getText());
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the row's layout parameters come from it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false);
        return new ViewHolder(view, listener);
    }
}
