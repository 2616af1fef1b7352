/*
 * Binds a list of forum posts to rows, one row per Post in the in-memory posts list, and wires
 * each row to sharing, opening, deleting and external web links. getView inflates a row once,
 * caches its views in a ViewHolder and fixes its click listeners; on each bind it refreshes the
 * row's position tags and fills the row from the post. Rows whose first attachment is type 3 show
 * an embedded WebView; all other types show the post card with thumbnail, author, counters and
 * relative time. Callers change the list with addPost, removePostAt and clearPosts and must
 * refresh the view themselves, and setShareView and setCarLifeView must be called before rows are
 * clicked.
 */
package com.car.control.carlife;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.car.control.ControlUtils;
import com.car.control.R;
import com.car.control.cloud.CloudConfig;
import com.car.control.share.Attachment;
import com.car.control.share.ForumApi;
import com.car.control.share.Post;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PostListAdapter extends BaseAdapter {
    //日志TAG
    private static final String TAG = "e";
    static String getTag(){
        return TAG;
    }

    private LayoutInflater inflater;
    /**
     * Sole data source: getCount, getItem and getView all index straight into this list, and none
     * of the mutators below notify observers.
     */
    private ArrayList<Post> posts = new ArrayList<Post>();

    private ShareView shareView;

    /**
     * Written while binding a non-web row and read right after for the thumbnail load; it is not
     * cleared between rows.
     */
    private String imageUrl="";

    private Context context;
    private ForumApi shareManager;
    private CloudConfig.AccountSettings userInfo;

    /**
     * Used by the share and thumbnail click handlers without a null check, so setCarLifeView has
     * to be called before any row is tapped.
     */
    private CarLifeView carLifeView = null;

    private CarLifeView rootView;

    public PostListAdapter(Context context, ForumApi shareManager, CarLifeView rootView) {
        this.context = context;
        this.rootView = rootView;
        this.inflater = LayoutInflater.from(this.context);
        this.shareManager = shareManager;
        // Read once here; the owner check that shows the delete controls compares against this
        // instance's authorId.
        userInfo = CloudConfig.getAccountSettings();
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public Object getItem(int i) {
        return posts.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the list position, not postId, so ids of later rows shift by one after a
        // removal.
        return i;
    }

    public void setShareView(ShareView view){
        this.shareView = view;
    }

    public void setCarLifeView(CarLifeView view){
        carLifeView = view;
    }

    /**
     * Renders any drawable at its intrinsic size into a new bitmap: an opaque drawable gets
     * RGB_565 (2 bytes per pixel), anything else ARGB_8888 (4 bytes); a 640x360 opaque image takes
     * 460,800 bytes instead of 921,600. A drawable with no positive intrinsic size makes
     * createBitmap throw.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();    // 取drawable的长宽
        int height = drawable.getIntrinsicHeight();
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565;                    // 取drawable的颜色格式
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);        // 建立对应的bitmap
        Canvas canvas = new Canvas(bitmap);         // 建立对应的bitmap的画布
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);                      // 把drawable内容画到画布中
        return bitmap;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        final Post post = posts.get(i);
        final ViewHolder holder;
        // Fresh row: views are looked up once into the holder and the click listeners are created
        // once, so a recycled row keeps the same listener objects.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.forum_postitem, null);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
            holder.videoFlag = (ImageView) convertView.findViewById(R.id.post_video_flag);
            holder.authorImage = (ImageView) convertView.findViewById(R.id.authorimg);
            holder.author = (TextView) convertView.findViewById(R.id.author);
            holder.subject = (TextView) convertView.findViewById(R.id.subject);
            holder.views = (TextView) convertView.findViewById(R.id.views);
            holder.location = (TextView) convertView.findViewById(R.id.location);
            holder.shareImage = (ImageView) convertView.findViewById(R.id.image_share);
            holder.share = (TextView) convertView.findViewById(R.id.share);
            holder.postTime = (TextView) convertView.findViewById(R.id.posttime);
            holder.comment = (TextView) convertView.findViewById(R.id.comment);
            holder.postUp = (TextView) convertView.findViewById(R.id.postup);
            holder.postContainer = convertView.findViewById(R.id.post_container);
            holder.webContainer = convertView.findViewById(R.id.webview_container);
            holder.webView = (WebView) convertView.findViewById(R.id.post_webview);
            convertView.setTag(holder);
            // The position is stored under these two ids and rewritten on every bind, so the tags
            // always hold the row's current index.
            convertView.setTag(R.id.image_share, i);
            convertView.setTag(R.id.thumbnail, i);

            ImageView delete = (ImageView) convertView.findViewById(R.id.image_share);
            TextView share = (TextView) convertView.findViewById(R.id.share);
            PositionClickListener deleteListen = new PositionClickListener(convertView, R.id.image_share){
                @Override
                public void onPositionClick(View v, int... positions) {
                    // Credentials are read afresh on each tap, so a login made after the adapter
                    // was built is honored here.
                    if (!CloudConfig.getAccountSettings().hasCredentials()) {
                        Toast.makeText(context,
                                context.getString(R.string.msg_operation_need_login),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The post is looked up from the position given by the listener, not from the
                    // post captured when the row was created, because the row may have been
                    // recycled since.
                    Post post = posts.get(positions[0]);
                    if(post == null || post.attachments == null || post.attachments.size() <= 0){
                        Log.e(TAG, "no attachment");
                        return;
                    }

                    // The holder belongs to this row view, so the thumbnail read here is whatever
                    // the last bind loaded, or the placeholder if loading has not finished.
                    Drawable dw = holder.thumbnail.getDrawable();
                    Bitmap bp = null;
                    if(dw instanceof BitmapDrawable){
                        bp = ((BitmapDrawable) dw).getBitmap();
                    }else if(dw instanceof LayerDrawable){
                        LayerDrawable dw_v2 = (LayerDrawable) dw;
                        bp = Bitmap.createBitmap(dw_v2.getIntrinsicWidth(), dw_v2.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        dw_v2.setBounds(0, 0, dw_v2.getIntrinsicWidth(), dw_v2.getIntrinsicHeight());
                        dw_v2.draw(new Canvas(bp));
                    }else{
                        bp = drawableToBitmap(dw);
                    }

                    // Without a share view the tap does nothing; otherwise the post and bitmap are
                    // handed over and the share view is made the current CarLife view.
                    if(shareView != null){
                        shareView.setShareMsg(post, bp);
                        shareView.setVisibility(View.VISIBLE);
                        carLifeView.setCurCarLifeView(shareView);
                    }
                }
            };
            delete.setOnClickListener(deleteListen);
            share.setOnClickListener(deleteListen);

            delete = (ImageView) convertView.findViewById(R.id.thumbnail);
            // A thumbnail tap opens the post at the row's current position through carLifeView.
            PositionClickListener longListen = new PositionClickListener(convertView, R.id.image_share){
                @Override
                public void onPositionClick(View v, int... positions) {
                    carLifeView.openPost(positions[0]);
                }
            };
            delete.setOnClickListener(longListen);
        } else {
            // Reused row: the cached holder and listeners stay, and only the position tags are
            // updated to the new index.
            holder = (ViewHolder) convertView.getTag();
            convertView.setTag(R.id.image_share, i);
            convertView.setTag(R.id.thumbnail, i);
        }

        // Each post bound here needs at least one attachment, because get(0) throws on an empty
        // list; only the first attachment's type and URL decide how the row looks.
        Attachment attachment = post.attachments.get(0);
        int type = attachment.type;
        // type 3 is shown as a web page in the embedded WebView
        if(type == 3){
            holder.postContainer.setVisibility(View.GONE);
            holder.webContainer.setVisibility(View.VISIBLE);
            WebSettings webSetting = holder.webView.getSettings();
            webSetting.setSaveFormData(false);
            webSetting.setSupportZoom(false);
            webSetting.setJavaScriptEnabled(true);
            // JavaScript is enabled for the page, and links it follows are passed to
            // ExternalUrlClient, which hands them to an outside activity.
            holder.webView.setWebViewClient(new ExternalUrlClient());
            // The page is loaded again on every bind, including when a recycled row shows the same
            // post.
            holder.webView.loadUrl(attachment.url);
        }else {
            holder.postContainer.setVisibility(View.VISIBLE);
            holder.webContainer.setVisibility(View.GONE);
            holder.author.setText(post.author);
            holder.subject.setText(post.subject);
            holder.views.setText(String.valueOf(post.views) + context.getString(R.string.post_image_video_view));
            holder.comment.setText(String.format(context.getString(R.string.post_image_video_comment) , post.commentCount));
            holder.postUp.setText(String.format(context.getString(R.string.post_image_video_up), post.upCount));

            // The delete controls are not cached in the holder, so they are looked up and their
            // listener is replaced on every bind; they are shown only when the signed-in author's
            // id equals the post's authorId.
            ImageView delete = (ImageView) convertView.findViewById(R.id.image_delete);
            TextView text = (TextView) convertView.findViewById(R.id.delete);
            if(userInfo.authorId == post.authorId){
                PositionClickListener deleteListen = new PositionClickListener(convertView, R.id.image_share){
                    @Override
                    public void onPositionClick(View v, int... positions) {
                        // The postId and position are read at tap time from the list, then
                        // confirmed through a dialog before any request is sent.
                        confirmDelete(posts.get(positions[0]).postId, positions[0]);
                    }
                };
                delete.setOnClickListener(deleteListen);
                text.setOnClickListener(deleteListen);
                delete.setVisibility(View.VISIBLE);
                text.setVisibility(View.VISIBLE);
            }else{
                delete.setVisibility(View.GONE);
                text.setVisibility(View.GONE);
            }

            // Age in seconds, chosen by range: 30 s shows the "just now" text, 600 s shows 600/60
            // = 10 followed by the minutes text, and older posts show the today or yesterday
            // prefix with HH:mm, else the full date and time.
            long timeDiff = System.currentTimeMillis()/1000 - post.time;
            if(timeDiff < 120){
                holder.postTime.setText(context.getString(R.string.post_view_time_inside2));
            }else if(timeDiff > 120 && timeDiff < 3600){
                holder.postTime.setText(timeDiff/60 + context.getString(R.string.post_view_time_inside60));
            }else if(post.time > TimeUtils.todayStartSeconds()){
                holder.postTime.setText(context.getString(R.string.post_view_time_insidetoday) + formatTimeOfDay(post.time));
            }else if(post.time > TimeUtils.yesterdayStartSeconds()){
                holder.postTime.setText(context.getString(R.string.post_view_time_insideyesterday) + formatTimeOfDay(post.time));
            }else{
                holder.postTime.setText(formatDateTime(post.time));
            }
            holder.location.setText(post.location);
            // A non-empty thumbUrl wins; otherwise the attachment URL is used for types 1 and 2,
            // and for other types imageUrl keeps its previous value.
            if(post.thumbUrl != null && post.thumbUrl.length() > 0){
                imageUrl = post.thumbUrl;
            }else{
                if(type == 2){
                    imageUrl = attachment.url;
                }else if(type == 1){
                    imageUrl = attachment.url;
                }
            }
            // Glide shows the default thumbnail while loading and on failure and scales the image
            // to 640x360.
            Glide.with(context).load(imageUrl)
                    .placeholder(R.drawable.thumbnail_default).error( R.drawable.thumbnail_default)
                    .override(640, 360).into(holder.thumbnail);

            // type 1 is a video post
            if(type == 1){
                holder.videoFlag.setVisibility(View.VISIBLE);
            }else{
                holder.videoFlag.setVisibility(View.GONE);
            }
            // The author avatar loads the same way, scaled to 200x200 with the head image as
            // placeholder and error image.
            Glide.with(context).load(post.authorImage)
                    .placeholder(R.drawable.head_img).error(R.drawable.head_img)
                    .override(200, 200).into(holder.authorImage);
        }

        return convertView;
    }

    /**
     * Per-row cache of child views, stored as the row's default tag so a recycled row skips the
     * findViewById lookups.
     */
    public final class ViewHolder {
        ImageView thumbnail;
        ImageView videoFlag;
        ImageView authorImage;
        TextView author;
        TextView subject;
        TextView views;
        TextView postTime;
        TextView location;
        ImageView shareImage;
        TextView share;
        TextView comment;
        TextView postUp;
        View postContainer;
        View webContainer;
        WebView webView;
    }

    /**
     * Asks for confirmation; only OK sends the delete request through the forum API, passing the
     * position along, and the list itself is not changed here.
     */
    public void confirmDelete(final int postId, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.quit_title);
        builder.setMessage(R.string.delete_postitem_confirm);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                shareManager.requestPostDelete(userInfo.unionId, postId, position);
            }
        });
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        ControlUtils.styleDialog(dialog);
    }

    /**
     * post.time is in seconds and is multiplied by 1000 for Date; the result uses the default time
     * zone and US locale digits, as in "09:05".
     */
    public static String formatTimeOfDay(long timeSeconds) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
        return sdf.format(new Date(timeSeconds * 1000l));
    }

    /**
     * Same seconds-to-milliseconds conversion as above, with the date added in front.
     */
    public static String formatDateTime(long timeSeconds) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        return sdf.format(new Date(timeSeconds * 1000l));
    }

    /**
     * Any post with the same postId is removed first, so the list never holds duplicates. append
     * adds it at the end; otherwise index must be within 0..size after that removal. Callers must
     * refresh the view themselves.
     */
    public void addPost(Post post, boolean append, int index){
        // Example: with posts [A, B, C], adding B with append false at index 0 first removes B to
        // give [A, C], then inserts it to give [B, A, C].
        removePost(post);
        if(append){
            posts.add(post);
        }else {
            posts.add(index, post);
        }
    }
    /**
     * Matches by postId only; returning right after the first removal keeps the for-each loop from
     * going on over a list it has just changed.
     */
    private Post removePost(Post post){
        for(Post item : posts){
            if(item.postId == post.postId){
                posts.remove(item);
                return item;
            }
        }
        return null;
    }

    public void clearPosts(){
        posts.clear();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0..size-1.
     */
    public Post removePostAt(int index){
        return posts.remove(index);
    }

    /**
     * Each URL the page tries to follow is opened in an outside activity through ACTION_VIEW;
     * NEW_TASK is set because the adapter's context may not be an activity.
     */
    class ExternalUrlClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i(TAG, "shouldOverrideUrlLoading:url = "+url);

            Intent intent= new Intent("android.intent.action.VIEW");
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // Returning true stops the WebView from loading the URL itself, so the embedded page
            // stays put.
            return true;
        }
    }

}
