/*
 * Binds a list of New posts into rows that all use one layout, filling text, optional route stats,
 * like and unlike counters, images and a photo pager. onBindViewHolder reads the post at the row's
 * position, resets views a recycled holder may carry over, and wires click handlers that report to
 * the single NewItemClickListener, with boolean flags saying which target was tapped. The like and
 * unlike handlers first change the post object and the on-screen counters, then notify. In the new
 * design, makeTextViewResizable waits for a layout pass, cuts the description and appends a
 * clickable label whose click restores the full text and re-enters the method in the opposite
 * state. The photo pager needs a fragment manager: the one passed in, or else the hosting
 * activity's.
 */
package com.quamefen.quamefen.Presentation.ui.home;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.quamefen.quamefen.Domain.New;
import com.quamefen.quamefen.Domain.NewStats;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.PhotosFragmentAdapter;
import com.quamefen.quamefen.Presentation.ui.utilities.Utilities;
import com.quamefen.quamefen.Presentation.ui.video.VideoActivity;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> {
    /**
     * Optional; the four-argument constructor leaves it null and setUpViewPagerPhotos then falls
     * back to the activity's manager.
     */
    private FragmentManager fragmentManager;

    private Context mContext;
    /**
     * True gives the truncated description with a view more toggle; false gives a description that
     * scrolls inside its own box.
     */
    private boolean newDesign;
    /**
     * Caches the row's view lookups once per inflated view; binding calls these fields without
     * null checks, so the ids it uses must exist in new_new_view_group.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title_tv, tv_username,
                tv_date, tv_description, tv_likes, tv_unlikes, comments_tv, followers_tv, tv_distance,
                tv_desnivel, tv_time,tv_av_speed;
        ImageView iv_new, likes_iv, unlikes_iv, shares_iv, iv_image;
        LinearLayout likes_ll, comments_ll;
        FrameLayout play_fl, stats_fl;
        ViewPager vp_photos;
        CirclePageIndicator cpi_photos;

        ViewHolder(View v) {
            super(v);
            title_tv = v.findViewById(R.id.tv_name);
            tv_username = v.findViewById(R.id.tv_username);
            tv_date = v.findViewById(R.id.tv_date);
            tv_description = v.findViewById(R.id.tv_description);
            tv_likes = v.findViewById(R.id.tv_likes);
            tv_unlikes = v.findViewById(R.id.tv_unnlikes);
            iv_image = v.findViewById(R.id.iv_image);
            iv_new = v.findViewById(R.id.iv_new);
            likes_iv = v.findViewById(R.id.likes_iv);
            unlikes_iv = v.findViewById(R.id.unlikes_iv);
            shares_iv = v.findViewById(R.id.shares_iv);
            comments_tv = v.findViewById(R.id.comments_tv);
            play_fl = v.findViewById(R.id.play_fl);

            likes_ll = v.findViewById(R.id.likes_ll);
            comments_ll = v.findViewById(R.id.comments_ll);
            followers_tv = v.findViewById(R.id.followers_tv);

            stats_fl = v.findViewById(R.id.stats_fl);
            tv_time = v.findViewById(R.id.tv_time);
            tv_desnivel = v.findViewById(R.id.tv_desnivel);
            tv_distance = v.findViewById(R.id.tv_distance);
            tv_av_speed = v.findViewById(R.id.tv_av_speed);

            vp_photos = v.findViewById(R.id.vp_photos);
            cpi_photos = v.findViewById(R.id.cpi_photos);
        }
    }

    /**
     * The caller's own list object, not a copy; binding and getItemCount read it live, so the
     * caller must notify the adapter after changing it.
     */
    private ArrayList<New> mDataset;
    /**
     * Receives every row tap except video pages in the photo pager; a null interaction with all
     * flags false means a tap on the row itself.
     */
    NewItemClickListener listener;
    /**
     * Supplies an explicit fragment manager for the photo pagers instead of the activity's.
     */
    public NewsAdapter(boolean newDesign, Context context, FragmentManager fragmentManager, ArrayList<New> mDataset, NewItemClickListener listener) {
        this.mDataset = mDataset;
        this.mContext = context;
        this.fragmentManager = fragmentManager;
        this.newDesign = newDesign;
        this.listener = listener;
    }
    /**
     * Leaves fragmentManager null, so the photo pager always uses the manager of mContext, which
     * has to be a BaseActivity.
     */
    public NewsAdapter(boolean newDesign, Context context, ArrayList<New> mDataset, NewItemClickListener listener) {
        this.mDataset = mDataset;
        this.mContext = context;
        this.newDesign = newDesign;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The viewType is ignored; attachToRoot is false because RecyclerView attaches the row
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_new_view_group, parent, false);
        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // The handlers below keep this same object and change its counts and user action directly,
        // so the changes persist in the list across rebinds.
        New news_item = mDataset.get(position);


        // Hidden first so a holder reused from a video post does not keep the play overlay.
        holder.play_fl.setVisibility(View.GONE);
        if (news_item.isVideo()) {
            holder.play_fl.setVisibility(View.VISIBLE);
            holder.play_fl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the video flag is true.
                    listener.onItemClick(view,position,null,false,false,false,false, true, false);
                }
            });
        }

        // Hidden unless the route has a positive time, for the same reuse reason as the play
        // overlay.
        holder.stats_fl.setVisibility(View.GONE);
        NewStats rs = news_item.getRouteStats();
        if (rs!=null){
            if (rs.getTime()>0){
                // Unformatted fallback that stays only if the one-decimal formatting below throws.
                holder.tv_distance.setText(rs.getDistance() + " Km");
                try{
                    float distance = rs.getDistance();
                    // '#.0' keeps one decimal and no leading zero, with the default locale's
                    // separator: 12.35 shows as 12.3 (half-even rounding), 0.5 as .5.
                    DecimalFormat df = new DecimalFormat("#.0");
                    holder.tv_distance.setText(df.format(distance) + " Km");
                }catch (Exception e){

                }
                holder.stats_fl.setVisibility(View.VISIBLE);
                holder.tv_desnivel.setText("" + rs.getSlope() + " m");
                // Placeholder, replaced below by the hh:mm:ss form.
                holder.tv_time.setText(rs.getTime() + "");
                // Truncates the average speed toward zero through a string round trip: 23.8
                // becomes 23.
                double speed = (int) Double.parseDouble(rs.getSpeedAverage() + "");
                holder.tv_av_speed.setText((int)speed + " km/h");



                // The time is treated as seconds: 3725 gives 1 hour, 2 minutes and 5 seconds,
                // shown as 01:02:05; more than 99 hours prints extra hour digits.
                int secondsTotal = (int) rs.getTime();

                int hours = secondsTotal / 3600;
                int minutes = (secondsTotal % 3600) / 60;
                int seconds = secondsTotal % 60;

                String timeString = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                holder.tv_time.setText(timeString);
            }
        }

        holder.title_tv.setText(news_item.getTitulo());
        holder.tv_description.setText(news_item.getDescripcion());
        if (!newDesign) {
            // Only the old design scrolls the description in place; the new one truncates it
            // instead.
            holder.tv_description.setMovementMethod(new ScrollingMovementMethod());
        }
        // Preformatted text that shows unless a nonzero timestamp replaces it below.
        holder.tv_date.setText(news_item.getFecha());
        //get date from UTC
        if (news_item.getTimestamp()!=0){
            // The underscore is a slot for the localized R.string.at text; hh with a gives a
            // 12-hour clock with an AM/PM marker.
            String dateStr = getDateFromUTCTimestamp(news_item.getTimestamp(),"dd/MM/yy _ hh:mm a");
             // Null only when getDateFromUTCTimestamp caught an exception, in which case the
             // preformatted text stays.
             if (dateStr!=null){
                 String dateStringTo = null;
                 // The pattern's separator is the only underscore the formatted result can
                 // contain, so replace swaps just that slot.
                 dateStringTo = dateStr.replace("_", mContext.getResources().getString(R.string.at));
                 holder.tv_date.setText(dateStringTo);

             }

        }

        holder.tv_username.setText(news_item.getUsername());

        //followers
        if (news_item.getUser()!=null){
            if (news_item.getUser().getFollowers()!=null){
                String followers = mContext.getResources().getString(R.string.followers);
                holder.followers_tv.setText(news_item.getUser().getFollowers() + " " + followers);
            }
        }

        //comments
        if (news_item.getNumComments()!=null){
            String comments = mContext.getResources().getString(R.string.comments);
            if (newDesign){
                holder.comments_tv.setText(news_item.getNumComments());
            }else{
                holder.comments_tv.setText(news_item.getNumComments());
            }
        }

        //last comment
        if (news_item.getComentario()!=null && !news_item.getComentario().equals("")){
            holder.tv_description.setText(news_item.getComentario());
        }

        String viewmore = mContext.getResources().getString(R.string.viewMore);
        if (newDesign){
            // A recycled holder may still carry the previous post's full text in its tag.
            holder.tv_description.setTag(null);
            // Collapses to MAX_LINES and appends a clickable "view more" when, after layout, the
            // text has more lines than that.
            makeTextViewResizable(mContext, holder.tv_description,  MAX_LINES, viewmore, true);
        }

        // Reset to the unchecked icon for reused holders; only a stored like action switches it to
        // the filled one.
        holder.likes_iv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.like_unchecked));
        holder.tv_likes.setText(news_item.getLikes() + "");
        holder.tv_unlikes.setText(news_item.getUnlikes() + "");

        if (news_item.getUserAction()!=null){
            if (news_item.getUserAction() == New.Interaccion.like){
                holder.likes_iv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.like));
            }else if (news_item.getUserAction() == New.Interaccion.unlike){

            }else{
            }
        }

        // Cancels any pending Glide load into this view so a late image from the previous post
        // cannot land in it.
        Glide.with(mContext).clear(holder.iv_new);
        if (news_item.getImagen()!=null){
            if (!news_item.getImagen().equals("")){
                Glide.with(mContext).load(news_item.getImagen()).into(holder.iv_new);
            }else{
                // An empty image string is handled like a null one: both show the placeholder
                // drawable.
                Picasso.with(mContext).load(R.drawable.empty_img).centerInside().fit().into(holder.iv_new);
            }

        }else{
            Picasso.with(mContext).load(R.drawable.empty_img).centerInside().fit().into(holder.iv_new);
        }

        // Without a user the avatar is neither cleared nor reloaded and keeps the previous post's
        // image.
        if (news_item.getUser()!=null){
            NewUser newUser = news_item.getUser();
            Glide.with(mContext).clear(holder.iv_image);
            if (newUser.getImagen()!=null){
                Glide.with(mContext).load(newUser.getImagen()).into(holder.iv_image);
            }else{
                Picasso.with(mContext).load(R.drawable.empty_img).centerInside().fit().into(holder.iv_image);
            }
        }


        holder.comments_ll.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Only the comments flag is true.
                listener.onItemClick(v,position,null,false,false,false,true,false,false);
            }
        });


        // Toggles the like locally and then reports the new state. From like: likes minus one,
        // action none, report none and stop. From unlike: likes plus one, unlikes minus one,
        // action like. From none or null: likes plus one. Example: 10 likes and 3 unlikes with a
        // stored unlike become 11 and 2, reported as like.
        holder.likes_ll.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.d("testing", "share button pressed");
                int likes = news_item.getLikes();
                int unlikes = news_item.getUnlikes();


                // Filled at once; only the branch that removes a like switches it back.
                holder.likes_iv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.like));

                if (news_item.getUserAction()!=null){
                    if (news_item.getUserAction() == New.Interaccion.like){
                        likes-=1;
                        holder.tv_likes.setText(likes + "");
                        news_item.setLikes(likes);
                        news_item.setUserAction(New.Interaccion.none);
                        holder.likes_iv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.like_unchecked));
                        listener.onItemClick(v,position,New.Interaccion.none,false,false,false,false,false,false);
                        // Returns early so the like report at the end is not sent as well.
                        return;
                    }else if (news_item.getUserAction() == New.Interaccion.unlike){
                        likes+=1;
                        unlikes-=1;
                        news_item.setLikes(likes);
                        news_item.setUnlikes(unlikes);
                        news_item.setUserAction(New.Interaccion.like);
                        holder.tv_likes.setText(likes + "");
                        holder.tv_unlikes.setText(unlikes + "");
                    }else{
                        likes+=1;
                        news_item.setLikes(likes);
                        news_item.setUserAction(New.Interaccion.like);
                        holder.tv_likes.setText(likes + "");
                        holder.tv_unlikes.setText(unlikes + "");
                    }
                }else{
                    likes+=1;
                    news_item.setLikes(likes);
                    news_item.setUserAction(New.Interaccion.like);
                    holder.tv_likes.setText(likes + "");
                    holder.tv_unlikes.setText(unlikes + "");
                }

                listener.onItemClick(v,position,New.Interaccion.like,false,false,false,false,false,false);

            }
        });

        // Mirror of the like toggle. From like: likes minus one, unlikes plus one, action unlike.
        // From unlike: unlikes minus one, action none, report none and stop. From none or null:
        // unlikes plus one.
        holder.unlikes_iv.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                int likes = news_item.getLikes();
                int unlikes = news_item.getUnlikes();
                // Every unlike tap ends with the like icon unchecked, whichever branch runs.
                holder.likes_iv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.like_unchecked));

                if (news_item.getUserAction()!=null){
                    if (news_item.getUserAction() == New.Interaccion.like){
                        likes-=1;
                        unlikes+=1;
                        news_item.setLikes(likes);
                        news_item.setUnlikes(unlikes);
                        news_item.setUserAction(New.Interaccion.unlike);
                        holder.tv_likes.setText(likes + "");
                        holder.tv_unlikes.setText(unlikes + "");

                    }else if (news_item.getUserAction() == New.Interaccion.unlike){
                        unlikes-=1;
                        news_item.setUnlikes(unlikes);
                        holder.tv_unlikes.setText(unlikes + "");
                        news_item.setUserAction(New.Interaccion.none);
                        holder.likes_iv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.like_unchecked));
                        listener.onItemClick(v,position,New.Interaccion.none,false,false,false,false,false,false);
                        // Returns early so the unlike report at the end is not sent as well.
                        return;
                    }else{
                        news_item.setUserAction(New.Interaccion.unlike);
                        unlikes+=1;
                        news_item.setUnlikes(unlikes);
                        holder.tv_likes.setText(likes + "");
                        holder.tv_unlikes.setText(unlikes + "");
                    }
                }else{
                    news_item.setUserAction(New.Interaccion.unlike);
                    unlikes+=1;
                    news_item.setUnlikes(unlikes);
                    holder.tv_likes.setText(likes + "");
                    holder.tv_unlikes.setText(unlikes + "");
                }

                Log.d("testing", "share button pressed");
                listener.onItemClick(v,position,New.Interaccion.unlike,false,false,false,false,false,false);

            }
        });



        holder.followers_tv.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.d("testing", "share button pressed");
                // Only the followers flag is true.
                listener.onItemClick(v,position,null,false,false,true,false,false,false);
            }
        });

        holder.shares_iv.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.d("testing", "share button pressed");
                // Only the shares flag is true.
                listener.onItemClick(v,position,null,true,false,false,false,false,false);
            }
        });

        holder.tv_username.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.d("testing", "share button pressed");
                // The name, the avatar and the photo pager all report the same user flag.
                listener.onItemClick(v,position,null,false,true,false,false,false,false);
            }
        });

        holder.iv_image.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.d("testing", "share button pressed");
                listener.onItemClick(v,position,null,false,true,false,false,false,false);
            }
        });

        holder.vp_photos.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.d("testing", "share button pressed");
                listener.onItemClick(v,position,null,false,true,false,false,false,false);
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("testing", "share button pressed");
                // All flags false and no interaction mark a tap on the row itself.
                listener.onItemClick(view,position,null,false,false,false,false,false,false);

            }
        });

        //SHOW ROUTE STATS
        holder.stats_fl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("testing", "share button pressed");
                // Only the last flag, stats, is true.
                listener.onItemClick(view,position,null,false,false,false,false,false,true);

            }
        });


        //SHOW PHOTOS
        List<String> photoUrls = new ArrayList<>();
        // The main image comes first, then every non-empty extra image; with neither, the pager
        // gets an empty list.
        if (news_item.getImagen()!=null && !news_item.getImagen().equals("")){
            if (news_item.getType().equals("ruta")){
                news_item.hasPlaceholder();
            }
            photoUrls.add(news_item.getImagen());

        }
        if (news_item.getImagenes()!=null){
            List<String> imgList = news_item.getImagenes();
            for (String url:imgList){
                // Empty entries are dropped so the pager shows no blank pages.
                if (!url.equals("")){
                    photoUrls.add(url);
                }

            }
        }
        // Gives each bound pager a new view id, the current time in milliseconds plus position
        // cast to int, which can wrap negative; pagers in different rows then do not share a
        // container id when a fragment manager looks up their pages.
        int viewpagerId = (int) System.currentTimeMillis() + position;
        holder.vp_photos.setId(viewpagerId);
        setUpViewPagerPhotos(photoUrls, news_item, holder, position);

    }

    /**
     * Builds a new pager adapter on every bind. The cast to BaseActivity runs before the null
     * check, so mContext must be a BaseActivity even when a fragment manager was passed in.
     */
    protected void setUpViewPagerPhotos(List<String> photoUrls, New news_item, ViewHolder holder, int position) {
        FragmentManager fm = ((BaseActivity) mContext).getSupportFragmentManager();
        if (fragmentManager!=null){
            fm = fragmentManager;
        }
        PhotosFragmentAdapter photosFragmentAdapter = new PhotosFragmentAdapter(fm, null, news_item);
        // The callback gets the tapped page index into photoUrls: a URL that Utilities.isVideoUrl
        // accepts opens VideoActivity with it as the url extra; any other page reports a plain row
        // tap.
        photosFragmentAdapter.setup(photoUrls, index -> {
            String url = photoUrls.get(index);
            if (Utilities.isVideoUrl(url)) {
                Intent intent = new Intent(mContext, VideoActivity.class);
                intent.putExtra("url", url);
                mContext.startActivity(intent);
                return;
            }
            listener.onItemClick(holder.itemView, position, null, false, false, false, false, false, false);

        });

        holder.vp_photos.setAdapter(null);

        holder.vp_photos.setAdapter(photosFragmentAdapter);
        // The dots show only for two or more photos; INVISIBLE, unlike GONE, keeps their space in
        // the layout.
        holder.cpi_photos.setVisibility(photoUrls.size() > 1 ? View.VISIBLE : View.INVISIBLE);

        holder.cpi_photos.setViewPager(holder.vp_photos);
    }

    /**
     * Takes a Unix time in seconds and returns it formatted in the device's time zone with
     * Android's DateFormat, or null if an exception is caught.
     */
    public String getDateFromUTCTimestamp(long timestamp, String format) {
        String date = null;
        try {

            int offset = TimeZone.getDefault().getRawOffset() + TimeZone.getDefault().getDSTSavings();
            // Seconds to milliseconds: 1700 becomes 1700000.
            timestamp*=1000;

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timestamp-offset);
            date = DateFormat.format(format, cal.getTimeInMillis()).toString();

            date = DateFormat.format(format, new Date(timestamp)).toString();

        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Collapsed line count for the new design; the view less click collapses back to a literal 2,
     * not to this field.
     */
    private int MAX_LINES = 2;
    /**
     * After the next layout pass, when line counts are known, rebuilds the text once so it ends in
     * expandText with a clickable span. With viewMore true and no more than maxLine lines it
     * leaves the text as it is. A maxLine of 0 cuts after the first line, a positive maxLine cuts
     * after that many lines when there are enough, and any other case (the expanded -1) keeps all
     * lines and appends the label.
     */
    public static void makeTextViewResizable(final Context context,
                                             final TextView tv,
                                             final int maxLine,
                                             final String expandText,
                                             final boolean viewMore) {

        // Only the first call stores the text, so later toggles keep restoring the full original
        // rather than a cut version; binding clears the tag first so a reused holder takes the new
        // post's text.
        if (tv.getTag() == null){
            tv.setTag(tv.getText());
        }

        ViewTreeObserver vto = tv.getViewTreeObserver();
        vto.addOnGlobalLayoutListener
                (new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        ViewTreeObserver obs = tv.getViewTreeObserver();
                        // Removed at once so the text changes below, which cause another layout,
                        // do not run this listener again.
                        obs.removeGlobalOnLayoutListener(this);
                        if (viewMore && tv.getLineCount() <= maxLine) {
                            return;
                        }
                        // Room for the label and the space before it; an empty label reserves
                        // nothing, a 9-character label reserves 10.
                        int expandTextLength = expandText.length();
                        if (!expandText.equals("")){
                            expandTextLength = expandText.length() + 1;
                        }

                            String text;
                            int lineEndIndex;
                            if(maxLine == 0){
                                lineEndIndex = tv.getLayout().getLineEnd(0);
                                text = tv.getText().subSequence(0, Math.max(0, lineEndIndex - expandTextLength)) + " " + expandText;
                            } else if(maxLine > 0 && tv.getLineCount() >= maxLine){
                                // Keeps the text up to where the maxLine-th line ends, minus that
                                // room: if the second line ends at index 80 and the label has 9
                                // characters, characters 0 to 69 are kept, then a space and the
                                // label. Math.max stops a short line giving a negative end.
                                lineEndIndex = tv.getLayout().getLineEnd(maxLine - 1);
                                text = tv.getText().subSequence(0, Math.max(0, lineEndIndex - expandTextLength)) + " " + expandText;
                            } else {
                                lineEndIndex = tv.getLayout().getLineEnd(tv.getLayout().getLineCount() - 1);
                                // The expanded state keeps every line and appends the label after
                                // a space.
                                text = tv.getText().subSequence(0, lineEndIndex) + " " + expandText;
                            }

                            // The result is parsed as HTML next, which would fold plain newlines
                            // into spaces, so they become br tags.
                            text = text.replace("\n", "<br>");

                            // Set first only so the next call can read it back through getText.
                            tv.setText(text);
                            // Without LinkMovementMethod the ClickableSpan would not respond to
                            // taps.
                            tv.setMovementMethod(LinkMovementMethod.getInstance());
                            tv.setText(
                                    addClickablePartTextViewResizable(context, Html.fromHtml(tv.getText().toString()), tv, lineEndIndex, expandText,
                                            viewMore), TextView.BufferType.SPANNABLE);

                    }
                });

    }
    /**
     * Makes the first occurrence of the label clickable and colors the final characters, as many
     * as the label has. Because indexOf finds the first occurrence, a post whose text already
     * contains the label gets the clickable span at that earlier spot. The click restores the full
     * text from the tag and calls makeTextViewResizable with the opposite state.
     */
    private static SpannableStringBuilder addClickablePartTextViewResizable(final Context context,
                                                                            final Spanned strSpanned, final TextView tv,
                                                                            final int maxLine, final String spanableText, final boolean viewMore) {
        String str = strSpanned.toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder(strSpanned);

        if (str.contains(spanableText)) {
            ssb.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {

                    // Setting the same params again requests a new layout, which the listener
                    // registered by the next makeTextViewResizable call needs.
                    tv.setLayoutParams(tv.getLayoutParams());
                    // Restores the full text kept in the tag before it is cut again.
                    tv.setText(tv.getTag().toString(), TextView.BufferType.SPANNABLE);
                    tv.invalidate();
                    String viewLess = context.getResources().getString(R.string.viewLess);
                    String viewMoreS = context.getResources().getString(R.string.viewMore);

                    // Expanded mode uses -1 and viewMore false, so it skips the line check and
                    // always appends the view less label.
                    if (viewMore) {
                        //no more lines
                        makeTextViewResizable(context, tv,-1, viewLess, false);
                    } else {
                        //less lines
                        makeTextViewResizable(context, tv, 2, viewMoreS, true);

                    }

                }
            }, str.indexOf(spanableText), str.indexOf(spanableText) + spanableText.length(), 0);

        }
        // Colors only when the text is longer than the label, keeping the span's start index
        // positive.
        if (strSpanned.length() > spanableText.length()){
            ssb.setSpan(
                    new ForegroundColorSpan(context.getResources().getColor(R.color.color_text_item_menu)),
                    strSpanned.length() - spanableText.length(),
                    strSpanned.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return ssb;

    }
}
