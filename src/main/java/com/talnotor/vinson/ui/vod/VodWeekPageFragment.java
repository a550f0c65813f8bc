/*
 * Shows one video category as a page, like the plain week fragment, but the thumbnail is sized to
 * a fraction of the container width at a 16:9 ratio. The first video appears as the thumbnail with
 * its name, and the rest fill a list below it. The category and width fraction come from the
 * arguments. The width is computed in onCreateView, applied in onViewCreated, and the content is
 * filled in onActivityCreated, which needs both earlier steps. Clicks go through playItem. It
 * starts playback and shows the player on the event bus when the user has access, and offers an
 * upsell otherwise.
 */
package com.talnotor.vinson.ui.vod;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.talnotor.vinson.config.VinsonApp;
import com.talnotor.vinson.holders.ShowPlayerEvent;
import com.talnotor.vinson.holders.BusProvider;
import com.talnotor.vinson.managers.LanguageManager;
import com.talnotor.vinson.managers.PlaybackController;
import com.talnotor.vinson.managers.UserManager;
import com.talnotor.vinson.pojo.Video;
import com.talnotor.vinson.pojo.VideoCategory;
import com.talnotor.vinson.ui.adapters.VodListAdapter;
import com.talnotor.vinson.app.ConfigManager;
import com.talnotor.vinson.util.DrawableFactory;
import com.talnotor.vinson.util.MonthNames;
import com.talnotor.vinson.util.UiUtils;

import nl.sbs.sbs6.utopia.R;

public class VodWeekPageFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private VideoCategory category;
    private View rootView;
    private TextView nameView;
    private NetworkImageView thumbView;
    private TextView titleView;
    private ListView videoList;
    private View playButton;
    private VodListAdapter adapter;
    private View playlistIndicator;
    private View vodIndicator;
    private View playlistIndicatorBg;
    private View vodIndicatorBg;
    private ImageLoader imageLoader;
    private TextView noContentView;
    private int thumbWidth;
    
    /**
     * thumbWidthMultiplier is a fraction of the container width, not pixels, and is stored under
     * "pagewidth".
     */
    public static VodWeekPageFragment newInstance(VideoCategory category, float thumbWidthMultiplier) {
        // Both values go into the arguments bundle, so they are still there when the fragment is
        // re-created.
        VodWeekPageFragment fragment = new VodWeekPageFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("category", category);
        bundle.putFloat("pagewidth", thumbWidthMultiplier);
        fragment.setArguments(bundle);
        return fragment;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The shared image loader is kept for loading the thumbnail URL in onActivityCreated.
        imageLoader = VinsonApp.getInstance().getImageLoader();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        category = getArguments().getParcelable("category");
    }
    
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container nothing is inflated and thumbWidth stays 0. onViewCreated then never
        // runs and onActivityCreated skips filling the page because rootView is null.
        if (container == null) {
            return null;
        } else {
            // A missing "pagewidth" falls back to 0.8.
            float thumbWidthMultiplier = getArguments().getFloat("pagewidth", 0.8f);
            // Uses the container's width at inflation time, so a container not yet laid out
            // reports 0 and gives a zero width. With width 1000 and 0.8 the thumbnail is 800 wide.
            thumbWidth = (int) (container.getWidth() * thumbWidthMultiplier);
            return layoutInflater.inflate(R.layout.vod_week, container, false);
        }
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        rootView = view;
        rootView.setBackgroundColor(ConfigManager.getColor("epg_background"));
        nameView = (TextView) rootView.findViewById(R.id.vod_week_name);
        thumbView = (NetworkImageView) rootView.findViewById(R.id.vod_week_thumb);
        thumbView.setOnClickListener(this);
        // thumbWidth is already set here because onCreateView runs before this method.
        thumbView.getLayoutParams().width = thumbWidth;
        // Dividing before multiplying truncates: 800 gives 50 × 9 = 450, and 810 also gives 450.
        thumbView.getLayoutParams().height = (thumbWidth / 16) * 9;
        titleView = (TextView) rootView.findViewById(R.id.vod_week_title);
        videoList = (ListView) rootView.findViewById(R.id.vod_week_videos);
        playButton = rootView.findViewById(R.id.vod_week_play);
        playlistIndicator = rootView.findViewById(R.id.vod_week_playlist_indicator);
        vodIndicator = rootView.findViewById(R.id.vod_week_vod_indicator);
        playlistIndicatorBg = rootView.findViewById(R.id.vod_week_playlist_indicator_bg);
        vodIndicatorBg = rootView.findViewById(R.id.vod_week_vod_indicator_bg);
        videoList.setSelector(DrawableFactory.createLoaderSelector());
        videoList.setOnItemClickListener(this);
        noContentView = (TextView) rootView.findViewById(R.id.vod_week_nocontent);
        noContentView.setText(LanguageManager.getInstance().getValue("utopia_noclips_day"));
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // rootView is null only when onCreateView returned no view, and then nothing is filled in.
        if (rootView != null) {
            if (category.isPlaylist()) {
                vodIndicator.setVisibility(View.GONE);
                playlistIndicator.setVisibility(View.VISIBLE);
                playlistIndicatorBg.setVisibility(View.VISIBLE);
                vodIndicatorBg.setVisibility(View.GONE);

            } else {
                vodIndicator.setVisibility(View.VISIBLE);
                playlistIndicator.setVisibility(View.GONE);
                vodIndicatorBg.setVisibility(View.VISIBLE);
                playlistIndicatorBg.setVisibility(View.GONE);

            }
            
            // Without a day the title shows the item count in the localized pattern, for example
            // the name, a dash and the pattern filled with "3" for three videos.
            if (category.Day == null) {
                titleView.setText(category.Name + " - " + String.format(LanguageManager.getInstance().getValue("utopia_playlist_items"), String.valueOf(category.Videos.size())));
            } else {
                // Day is formatted as yyyyMMdd
                String day = category.Day;
                // Day needs at least eight characters with digits at positions 4-5, or substring
                // or parseInt throws. The month text "03" becomes 3 for MonthNames.
                titleView.setText(category.Name + " - " + day.substring(6, 8) + " " + MonthNames.getMonthName(Integer.parseInt(day.substring(4, 6))) + " " + day.substring(0, 4));
            }
            
            if (!category.Videos.isEmpty()) {
                Video firstVideo = category.Videos.get(0);
                nameView.setText(firstVideo.DisplayName);
                thumbView.setImageUrl(firstVideo.LandscapeImage, imageLoader);
                // The list holds every video after the first, so row n matches video n + 1. A
                // single-video category gets an empty list.
                adapter = new VodListAdapter(getActivity(), category.Videos.subList(1, category.Videos.size()));
                videoList.setAdapter(adapter);
            } else {
                // Empty category: the thumbnail click is removed, the name and play button are
                // hidden, and the no-content text is shown.
                thumbView.setOnClickListener(null);
                // No image URL is set, so this stretches whatever drawable the thumbnail already
                // holds to fill its fixed 16:9 box.
                thumbView.setScaleType(ImageView.ScaleType.FIT_XY);
                nameView.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
                noContentView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Adds one to undo the list's offset, so row 0 plays index 1 of the category.
        playItem(adapter.getItem(position), position + 1);
    }
    
    @Override
    public void onClick(View view) {
        // The size check keeps get(0) from running on an empty category.
        if (view == thumbView && category.Videos.size() > 0) {
            playItem(category.Videos.get(0), 0);
        }
    }
    
    private void playItem(Video video, int index) {
        // Only play when the video is available to the current user
        if (UserManager.getInstance().hasAvailability(video.Availability)) {
            // Playlists play the whole category from the index. Otherwise only this video plays
            // and the index is not used.
            if (category.isPlaylist()) {
                PlaybackController.getInstance().playPlaylist(category, index);
            } else {
                PlaybackController.getInstance().playVideo(video, null);
            }
            // The player is shown only after playback has been requested, and never when access is
            // missing.
            BusProvider.getBus().post(new ShowPlayerEvent());
        } else {
            UiUtils.showUpsellDialog(getActivity(), video.Availability);
        }
    }
}
