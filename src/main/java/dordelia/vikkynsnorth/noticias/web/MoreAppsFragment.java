/*
 * Inflates a page with a vertical RecyclerView backed by AppsAdapter and turns a tap on a card
 * into a store search for that card's title. The adapter and the click listener share one list, so
 * the tapped position indexes the same card in both.
 */
package dordelia.vikkynsnorth.noticias.web;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import dordelia.vikkynsnorth.noticias.R;
import dordelia.vikkynsnorth.noticias.adapter.AppsAdapter;
import dordelia.vikkynsnorth.noticias.model.FeedCard;

/**
 * The more-apps page: the app cards of AppsAdapter. A tap opens the store's search for that
 * card's title, or the web store's search when no store app answers.
 */
public class MoreAppsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.not_06_fragment, container, false);

        // Declared final so the anonymous listener below can read the same list the adapter gets.
        final List<FeedCard> cards = new ArrayList<FeedCard>();
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new AppsAdapter(cards, new AppsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Uri.encode escapes spaces and symbols, so a title such as "News App" is sent as
                // News%20App inside the q parameter.
                String title = Uri.encode(cards.get(position).getTitle());
                try {
                    // The store app's market scheme is tried first; with no app to handle it,
                    // startActivity throws ActivityNotFoundException and the web search runs
                    // instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + title)));
                } catch (ActivityNotFoundException e) {
                    // The web search gets the same encoded query; if nothing handles it either,
                    // this second startActivity throws out of the click.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/search?q=" + title)));
                }
            }
        }));
        return view;
    }
}
