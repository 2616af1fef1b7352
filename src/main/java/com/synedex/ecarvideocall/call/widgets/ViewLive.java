/*
 * A frame that holds one TextureView for the Zego engine to render into, plus a text tag that
 * records which slot and stream it shows. The getters parse the tag at its first "&". toFullScreen
 * swaps the tag and quality with another tile and then rebinds the engine to whichever views now
 * carry each stream.
 */
package com.synedex.ecarvideocall.call.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.synedex.ecarvideocall.call.utils.ZegoAVKitUtil;
import com.zego.zegoavkit2.ZegoAVKit;

/**
 * One video tile of the call screen: a TextureView the engine renders a stream into, and a tag
 * saying which stream it shows. The tag is "ordinal&streamId", where ordinal 0-2 is the remote view
 * slot of a played stream and 100 the local preview; an empty tag means the tile is free.
 */
public class ViewLive extends FrameLayout {

    private static final String SEPARATOR = "&";
    private static final int LOCAL_ORDINAL = 100;

    private final TextureView textureView;
    private String liveTag = "";
    /**
     * Only stored and swapped together with the tag, never interpreted here; setFree resets it to
     * 0.
     */
    private int liveQuality;

    public ViewLive(Context context) {
        this(context, null);
    }

    public ViewLive(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewLive(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textureView = new TextureView(context);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public TextureView getTextureView() {
        return textureView;
    }

    public void setLiveTag(int streamOrdinal, String streamID) {
        // streamID is not checked for "&". The parsers split at the first one, so an id that
        // contains it still reads back whole.
        liveTag = streamOrdinal + SEPARATOR + streamID;
    }

    public void setLiveTag(String liveTag) {
        this.liveTag = liveTag == null ? "" : liveTag;
    }

    public String getLiveTag() {
        return liveTag;
    }

    public void setLiveQuality(int liveQuality) {
        this.liveQuality = liveQuality;
    }

    public int getLiveQuality() {
        return liveQuality;
    }

    /** The stream shown, "" when free. */
    public String getStreamID() {
        int at = liveTag.indexOf(SEPARATOR);
        // For the tag "1&abc" the separator is at index 1, giving "abc". A non-empty tag without a
        // separator also gives "".
        return at < 0 ? "" : liveTag.substring(at + 1);
    }

    /** The slot of the stream shown (0-2 remote, 100 local), -1 when free. */
    public int getStreamOrdinal() {
        int at = liveTag.indexOf(SEPARATOR);
        if (at < 0) {
            return -1;
        }
        try {
            return Integer.parseInt(liveTag.substring(0, at));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public boolean isFree() {
        return liveTag.isEmpty();
    }

    /** Empties the tile and hides it. */
    public void setFree() {
        liveTag = "";
        liveQuality = 0;
        // INVISIBLE rather than GONE keeps the tile's space in the layout.
        setVisibility(INVISIBLE);
    }

    /** Swaps what this tile and the big one show, and points the engine at the swapped views. */
    public void toFullScreen(ViewLive bigView, ZegoAVKit zegoAVKit) {
        // A free tile has nothing to move to the big view, and swapping a tile with itself would
        // change nothing.
        if (isFree() || bigView == null || bigView == this) {
            return;
        }
        String tag = bigView.getLiveTag();
        int quality = bigView.getLiveQuality();
        bigView.setLiveTag(liveTag);
        bigView.setLiveQuality(liveQuality);
        setLiveTag(tag);
        setLiveQuality(quality);
        // The big tile now holds this tile's non-empty tag, so it is always rebound. For example,
        // a small tile "0&s1" and a big tile "100&me" leave the big tile on remote slot 0 and this
        // tile on the local preview.
        bigView.bindTo(zegoAVKit);
        // If the big tile was free, this tile takes its empty tag and is hidden instead of bound.
        if (isFree()) {
            setVisibility(INVISIBLE);
        } else {
            bindTo(zegoAVKit);
        }
    }

    private void bindTo(ZegoAVKit zegoAVKit) {
        if (zegoAVKit == null) {
            return;
        }
        int ordinal = getStreamOrdinal();
        // The local ordinal 100 is checked before the remote lookup, so the preview goes through
        // setLocalView.
        if (ordinal == LOCAL_ORDINAL) {
            zegoAVKit.setLocalView(textureView);
        } else if (ZegoAVKitUtil.getZegoRemoteViewIndexByOrdinal(ordinal) != null) {
            // Ordinals without a matching remote index leave the engine's views unchanged.
            zegoAVKit.setRemoteView(ZegoAVKitUtil.getZegoRemoteViewIndexByOrdinal(ordinal), textureView);
        }
    }
}
