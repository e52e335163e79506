/*
 * Builds one page of a photo screen from its arguments Bundle: the title and caption texts, the
 * caption panel's expanded state, and the photo. The photo is loaded through a BitmapLoader and is
 * guarded by the ImageView's tag, so only a load for the path still on the view shows its result.
 * setCaptionsVisible updates both the arguments and, while a view exists, the panel.
 */
package com.mivorio.dev702461.app843920;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of a photo screen: the photo, and its title and caption in a panel that can be shown
 * or hidden. What it shows is kept in its arguments, so the pager can recreate it.
 */
public class PhotoViewerFragment extends Fragment {

    /**
     * Keys of the arguments Bundle, which newInstance writes and onCreateView and
     * setCaptionsVisible read.
     */
    private static final String ASSET_PATH = "assetPath";
    private static final String TITLE = "title";
    private static final String CAPTION = "caption";
    private static final String CAPTIONS_VISIBLE = "captionsVisible";

    /** The host's loader; a page recreated from saved state has none and makes its own. */
    private BitmapLoader bitmapLoader;
    private SlidingPanel captionPanel;

    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
                                                  boolean captionsVisible, BitmapLoader bitmapLoader) {
        Bundle args = new Bundle();
        args.putString(ASSET_PATH, assetPath);
        args.putString(TITLE, title);
        args.putString(CAPTION, caption);
        args.putBoolean(CAPTIONS_VISIBLE, captionsVisible);
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        fragment.setArguments(args);
        // The loader is kept in a plain field, not in the arguments, so the page shares the host's
        // loader only while this instance lives.
        fragment.bitmapLoader = bitmapLoader;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.photo_page, container, false);
        ((TextView) view.findViewById(R.id.photo_title)).setText(args.getString(TITLE));
        ((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString(CAPTION));
        captionPanel = (SlidingPanel) view.findViewById(R.id.caption_panel);
        // The saved choice is applied without animation, since the view is being built for the
        // first time.
        captionPanel.setExpanded(args.getBoolean(CAPTIONS_VISIBLE), false);

        if (bitmapLoader == null) {
            bitmapLoader = BitmapLoader.create(getActivity());
        }
        ImageView photo = (ImageView) view.findViewById(R.id.photo);
        String assetPath = args.getString(ASSET_PATH);
        // The tag is set before the load starts so that ImageLoadCallback can match the result to
        // this path; a drawable returned at once is shown here and the tag cleared, so a later
        // callback for the same path is ignored.
        photo.setTag(assetPath);
        BitmapDrawable drawable = bitmapLoader.load(assetPath, new ImageLoadCallback(photo, assetPath));
        if (drawable != null) {
            photo.setImageDrawable(drawable);
            photo.setTag(null);
        }

        // The long-press menu belongs to the screen, which acts on its current photo.
        getActivity().registerForContextMenu(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference to the destroyed view's panel makes setCaptionsVisible only
        // record the flag until a new view exists.
        captionPanel = null;
    }

    public void setCaptionsVisible(boolean visible, boolean animate) {
        // Writing into the arguments makes a rebuilt view, or a page recreated by the pager, open
        // with the latest choice.
        getArguments().putBoolean(CAPTIONS_VISIBLE, visible);
        if (captionPanel != null) {
            captionPanel.setExpanded(visible, animate);
        }
    }
}
