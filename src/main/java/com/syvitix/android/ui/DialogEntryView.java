/*
 * Draws one row of a conversation list directly on a Canvas: an avatar, the profile's full name
 * with an online marker, the date of the last message and a one- or two-line preview of it.
 * setData stores the entry, formats the date and calls updateText, which builds the preview text
 * and a StaticLayout sized from the current view width. onLayout rebuilds both when the size
 * changes, because updateText returns early while the width is still too small. onDraw only reads
 * the prepared text, time and textLayout fields, and setBitmap supplies the avatar and a second
 * small picture and triggers a redraw.
 */
package com.syvitix.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;

import com.syvitix.android.Attachment;
import com.syvitix.android.AudioAttachment;
import com.syvitix.android.DialogEntry;
import com.syvitix.android.DocumentAttachment;
import com.syvitix.android.GeoAttachment;
import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.PhotoAttachment;
import com.syvitix.android.PostAttachment;
import com.syvitix.android.R;
import com.syvitix.android.UserProfile;
import com.syvitix.android.VideoAttachment;
import com.syvitix.android.data.Friends;

import java.util.ArrayList;
import java.util.List;

public class DialogEntryView extends View{
    /**
     * Read once in the constructor; when true, clearPaint and overPaint get Porter-Duff transfer
     * modes, otherwise they draw as plain paints.
     */
    private boolean isAccelerated=false;
    private boolean textIsAttach=false;
    private Paint titlePaint, textPaint, clearPaint, overPaint, timePaint, onlinePaint, unreadPaint;
    private Drawable onlineIcon, onlineMobileIcon;
    /**
     * photo is the main avatar and photo2 the small picture drawn beside the preview, both set
     * through setBitmap; placeholder is drawn whenever photo is null.
     */
    private Bitmap placeholder, photo, photo2;
    /**
     * When non-null, its intrinsic width plus 5 scaled pixels is taken from the preview width in
     * updateText and added to the preview's left offset in onDraw.
     */
    private Drawable attachIcon;
    private DialogEntry entry;
    private long lastPressed;
    private boolean search;
    private String dir;
    private Paint dirPaint;
    /**
     * Preview after processing by updateText; it is also appended to the content description.
     */
    private CharSequence text;
    private String time;
    /**
     * Built by updateText and read by onDraw, which divides its height by its line count to get
     * the vertical text offset.
     */
    private Layout textLayout;

    /**
     * Every paint is created here once, so onDraw allocates no paints; all sizes go through
     * Global.scale, like the offsets used in drawing.
     */
    public DialogEntryView(Context context){
        super(context);
        isAccelerated = Global.isHardwareAccelerated(this);
        titlePaint=new Paint();
        titlePaint.setTextSize(Global.scale(17));
        titlePaint.setAntiAlias(true);
        titlePaint.setColor(0xff000000);
        textPaint=new Paint();
        textPaint.setTypeface(Global.regFont);
        textPaint.setTextSize(Global.scale(15));
        textPaint.setColor(0xff888888);
        textPaint.setAntiAlias(true);
        clearPaint=new Paint();
        if(isAccelerated)
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setColor(0xff000000);
        clearPaint.setAntiAlias(true);
        overPaint=new Paint();
        if(isAccelerated)
            overPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        overPaint.setFilterBitmap(true);
        timePaint=new Paint();
        timePaint.setColor(0xffa2a2a2);
        timePaint.setTextSize(Global.scale(13));
        timePaint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        timePaint.setAntiAlias(true);
        placeholder=Global.getResBitmap(getResources(), R.drawable.user_placeholder);

        onlinePaint=new Paint();
        onlinePaint.setColor(0xff3f9fe0);
        onlinePaint.setAntiAlias(true);
        onlinePaint.setTextSize(Global.scale(12));

        unreadPaint = new Paint();
        unreadPaint.setColor(0x218fa9c7);
        unreadPaint.setAntiAlias(true);

        onlineIcon = context.getResources().getDrawable(R.drawable.ic_online);
        onlineMobileIcon = context.getResources().getDrawable(R.drawable.ic_online_mobile);
    }


    /**
     * Drawing order: clipped name, unread highlight, preview text, small second picture, time,
     * online marker, and the avatar last.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onDraw(Canvas canvas) {
        canvas.save();
        int dateLen = (int)timePaint.measureText(time);
        // Right edge of the name's clip: view width minus the measured time, 10 and 8 scaled
        // pixels of margin, and 10 more when the online marker is shown (online above 0 and uid
        // below 2000000000). E.g. width 480, time 40 wide, scale 1, online: 480-40-10-8-10 = 412.
        int dateW = getWidth()-dateLen-Global.scale(10)-Global.scale(8)-(entry.profile.online>0 && entry.profile.uid<2000000000 ? Global.scale(10) : 0);
        // The clip stops a long name from running under the time; save and restore confine it to
        // the name.
        canvas.clipRect(new Rect(0, 0, dateW, getHeight()));
        canvas.drawText(entry.profile.fullName, Global.scale(78), titlePaint.descent()-titlePaint.ascent()+Global.scale(5), titlePaint);
        canvas.restore();

        // An attachment-only preview draws in blue and ordinary text in translucent black; this
        // colour is copied into the layout's paint below.
        textPaint.setColor(textIsAttach ? 0xff4e75a4: 0x77000000);
        canvas.save();

        if(text instanceof Spannable && ((Spannable) text).getSpans(0, text.length(), ImageSpan.class).length>0){
        }
        int spadd;
        // spadd reserves room left of the preview for the 33-pixel second picture: 45 scaled
        // pixels for an outgoing unread message, 40 for any other outgoing message or a uid above
        // 2000000000, else 0. updateText computes the same value, so both must change together.
        if(entry.lastMessage.out || entry.profile.uid>2000000000)
            spadd = Global.scale(entry.lastMessage.out && !entry.lastMessage.readState ? 45 : 40);
        else
            spadd=0;
        // An unread outgoing message tints only the strip to the right of the small picture (35 to
        // 68 scaled pixels down), while an unread incoming one tints the whole row.
        if (!entry.lastMessage.readState) {
            if (entry.lastMessage.out) {
                RectF rectF = new RectF(spadd - Global.scale(7) + Global.scale(78), Global.scale(35), getWidth() - Global.scale(5), Global.scale(35) + Global.scale(33));
                canvas.drawRect(rectF, unreadPaint);
            } else {
                Rect rectA = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
                canvas.drawRect(rectA, unreadPaint);
            }
        }
        // The vertical offset is the title height plus one average line height (layout height over
        // line count), plus 6 scaled pixels when the text is shifted right, minus 5 otherwise.
        if (spadd > 0 || attachIcon!=null) {
            int ts = Global.scale(78);
            ts += attachIcon!=null ? (Global.scale(5)+attachIcon.getIntrinsicWidth()) : 0;
            canvas.translate(ts+spadd, titlePaint.descent()-titlePaint.ascent()+textLayout.getHeight()/textLayout.getLineCount()+Global.scale(6));
        }
        else{
            canvas.translate(Global.scale(78), titlePaint.descent()-titlePaint.ascent()+textLayout.getHeight()/textLayout.getLineCount()*1f-Global.scale(5));
        }
        // The layout was built with its own copy of textPaint, so the colour chosen above must be
        // copied into it before each draw.
        textLayout.getPaint().set(textPaint);
        textLayout.draw(canvas);
        canvas.restore();

        // The second picture sits at the start of the spadd gap, 33 scaled pixels square, and is
        // drawn only when that gap exists.
        if(spadd>0 && photo2!=null)
            canvas.drawBitmap(photo2, null, new Rect(Global.scale(78), Global.scale(35), Global.scale(78)+Global.scale(33), Global.scale(35)+Global.scale(33)), null);

        // Replaces the constructor's colour on every draw.
        timePaint.setColor(0x55000000);
        Rect tb=new Rect();
        timePaint.getTextBounds(time, 0, time.length(), tb);
        // Right-aligned from the measured bounds with a 10-pixel margin; the baseline is the text
        // height plus 8.
        canvas.drawText(time, getWidth()-tb.width()-Global.scale(10), timePaint.descent()-timePaint.ascent()+Global.scale(8), timePaint);
        int titleWidth = dateW - Global.scale(78);

        if(entry.profile.online>0 && entry.profile.uid<2000000000){
            titlePaint.getTextBounds(entry.profile.fullName, 0, entry.profile.fullName.length(), tb);
            Drawable d = entry.profile.online==1 ? onlineIcon : onlineMobileIcon;
            // The marker is centred 10 scaled pixels past the name's end, capped at the clip width
            // so a clipped name cannot push it under the time; online 1 picks the plain icon, any
            // other positive value the mobile one.
            int cx = Global.scale(88)+Math.min(tb.width(), titleWidth);
            int cy = Global.scale(18);
            // Centres the drawable's intrinsic size on (cx, cy).
            d.setBounds(cx-d.getIntrinsicWidth()/2, cy-d.getIntrinsicHeight()/2, cx-d.getIntrinsicWidth()/2+d.getIntrinsicWidth(), cy-d.getIntrinsicHeight()/2+d.getIntrinsicHeight());
            d.draw(canvas);
        }

        Bitmap ph=photo==null ? placeholder : photo;
        // overPaint uses DST_OVER under hardware acceleration, so the avatar is drawn beneath
        // anything already painted in its box.
        canvas.drawBitmap(ph, null, new Rect(Global.scale(8), Global.scale(8), Global.scale(68), Global.scale(68)), overPaint);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // The text layout depends on getWidth, so a size change rebuilds the preview and its
        // spoken description; with no entry there is nothing to rebuild.
        if(changed && entry!=null){
            updateText();
            updateContentDescription();
        }
        super.onLayout(changed, l, t, r, b);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the parent's spec; height is always 76 scaled pixels, fitting the 60-pixel
        // avatar with 8-pixel margins.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), Global.scale(76));
    }

    public void setBitmap(Bitmap bmp, int num){
        // num 0 sets the avatar and any other value the small second picture; passing null brings
        // back the placeholder only for the avatar.
        if(num==0)
            photo=bmp;
        else
            photo2=bmp;
        invalidate();
    }
    public void setData(DialogEntry entry, boolean search){
        // A change of search mode requests a new layout; otherwise the row is only redrawn.
        if(this.search!=search)
            requestLayout();
        this.entry=entry;
        this.search=search;
        time=Global.langDateShort(entry.lastMessage.time);
        attachIcon=null;
        if(this.search)
            dir=getResources().getString(entry.lastMessage.out ? R.string.msg_out : R.string.msg_in);
        // updateText runs before updateContentDescription because the description reads text.
        updateText();
        invalidate();
        updateContentDescription();
    }
    /**
     * The description is the name, full date and preview; for a uid above 2000000000 the name is
     * wrapped in the notification_in_chat_summary string.
     */
    private void updateContentDescription(){
        if(entry.profile.uid>2000000000)
            setContentDescription(getResources().getString(R.string.notification_in_chat_summary, entry.profile.fullName)+" ("+Global.langDate(getResources(), entry.lastMessage.time)+"): "+text);
        else
            setContentDescription(entry.profile.fullName+" ("+Global.langDate(getResources(), entry.lastMessage.time)+"): "+text);
    }
    @SuppressWarnings({ "deprecation" })
    public void updateText(){
        try {
            int spadd;
            if (entry.lastMessage.out || entry.profile.uid > 2000000000)
                spadd = Global.scale(entry.lastMessage.out && !entry.lastMessage.readState ? 45 : 40);
            else
                spadd = 0;
            // Preview width: view width minus 83 scaled pixels (the 78 left offset plus 5), the
            // icon and the spadd gap. E.g. 480 wide, scale 1, outgoing read message: 480-83-40 =
            // 357.
            int w = getWidth() - Global.scale(83)-(attachIcon!=null ? (Global.scale(5)+attachIcon.getIntrinsicWidth()) : 0)-spadd;
            // Before the first layout getWidth is 0, w is negative and the method returns, leaving
            // text and textLayout unchanged until onLayout calls it again.
            if (w<0 || entry.lastMessage.displayableText == null) return;
            CharSequence txt = entry.lastMessage.displayableText;
            // Raw text starting with "%act" is split on ':' and the second field picks a
            // photo-updated or photo-removed sentence, worded by the sender's p.f flag. Any other
            // action or an unknown sender gives an empty preview that an attachment label may
            // fill; text without ':' throws on act[1] and ends in the catch block.
            if (entry.lastMessage.isServiceMessage && entry.lastMessage.text != null && entry.lastMessage.text.startsWith("%act")) {
                String[] act = entry.lastMessage.text.split(":");
                UserProfile p = Friends.getFromAll(entry.lastMessage.sender);
                if ("chat_photo_update".equals(act[1]) && p != null)
                    txt = getResources().getString(p.f ? R.string.chat_photo_updated_f : R.string.chat_photo_updated_m, p.fullName);
                else if("chat_photo_remove".equals(act[1]) && p!=null)
                    txt=getResources().getString(p.f ? R.string.chat_photo_removed_f : R.string.chat_photo_removed_m, p.fullName);
                else
                    txt="";

            }
            String attachStr = null;
            // Only the first attachment is labelled, and a document with a null or empty url is
            // labelled as a gift; with no attachments, forwarded messages give a plural count
            // label.
            if (entry.lastMessage.attachments.size() > 0) {
                Attachment at = entry.lastMessage.attachments.get(0);
                if (at instanceof PhotoAttachment) {
                    attachStr = getResources().getString(R.string.photo);
                } else if (at instanceof VideoAttachment) {
                    attachStr = getResources().getString(R.string.video);
                } else if (at instanceof AudioAttachment) {
                    attachStr = getResources().getString(R.string.audio);
                } else if (at instanceof DocumentAttachment) {
                    DocumentAttachment da = (DocumentAttachment) at;
                    attachStr = getResources().getString(da.url == null || da.url.length() == 0 ? R.string.gift : R.string.doc);
                } else if(at instanceof PostAttachment){
                    attachStr=getResources().getString(R.string.attach_wall_post);
                }else if(at instanceof GeoAttachment){
                    attachStr=getResources().getString(R.string.place);
                }
            }else{
                if(entry.lastMessage.fwdMessages!=null && entry.lastMessage.fwdMessages.size()>0)
                    attachStr=Global.langPlural(R.array.num_attach_fwd_message, entry.lastMessage.fwdMessages.size(), getResources());
            }
            // Empty text plus a label shows the label alone and sets textIsAttach, which onDraw
            // uses to choose the blue colour.
            if (txt.length() == 0 && attachStr != null) {
                textIsAttach = true;
                txt = attachStr;
            } else
                textIsAttach = false;
            int lines = 2;
            Object[] spans;
            if(spadd>0 || (attachStr!=null && !textIsAttach)){
                txt=new SpannableStringBuilder(txt);
                // Each newline becomes a space so the ellipsized text stays on one line; the
                // replacement keeps the length, so the index stays valid.
                for(int i=0;i<txt.length();i++)
                    if(txt.charAt(i)=='\n')
                        ((SpannableStringBuilder) txt).replace(i, i+1, " ");

                text=TextUtils.ellipsize(txt, new TextPaint(textPaint), w, TextUtils.TruncateAt.END);
                if(text instanceof Spannable){
                    spans=((Spannable) text).getSpans(0, text.length()-1, URLSpan.class);
                    for(Object span:spans)
                        ((Spannable) text).removeSpan(span);
                }
                // The coloured label goes on a second line only when there is no spadd gap; the
                // layout uses the full view width because the text is already cut to w.
                if(spadd==0 && attachStr!=null){
                    SpannableStringBuilder ref=new SpannableStringBuilder();
                    ref.append(text);

                    SpannableString attrstr=new SpannableString(attachStr);
                    attrstr.setSpan(new ForegroundColorSpan(0xff4e75a4), 0, attrstr.length(), 0);
                    ref.append("\n");
                    ref.append(attrstr);
                    text=ref;
                }
                textLayout=new StaticLayout(text, new TextPaint(textPaint), getWidth(), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
            }else{
                txt = new SpannableStringBuilder(txt);
                // keep the first line break, fold later ones into a space (or drop repeated ones)
                int breaks=0;
                int run=0;
                // E.g. "a\n\nb\nc": the first break is kept, the second directly follows it and is
                // dropped with i stepped back, and the third becomes a space, giving "a\nb c".
                for(int i=0;i<txt.length();i++){
                    if(txt.charAt(i)=='\n'){
                        if(breaks>0){
                            ((SpannableStringBuilder) txt).replace(i, i+1, run==0 ? " " : "");
                            if(run>0)
                                i--;
                        }
                        breaks++;
                        run++;
                    }else
                        run=0;
                }
                // Link spans are removed so the preview draws without link styling.
                spans=((SpannableStringBuilder) txt).getSpans(0, txt.length()-1, URLSpan.class);
                for(Object span:spans)
                    ((SpannableStringBuilder) txt).removeSpan(span);

                text=txt;
                // A trial layout at width w finds the line breaks; the first line is copied as is
                // and the second is ellipsized to w minus 12 scaled pixels, leaving room for the
                // dots added when more than two lines existed.
                StaticLayout textLayout2=new StaticLayout(text, new TextPaint(textPaint), w, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
                SpannableStringBuilder cropped=new SpannableStringBuilder();
                for(int i=0;i<Math.min(lines, textLayout2.getLineCount());i++){
                    CharSequence src=txt.subSequence(textLayout2.getLineStart(i), textLayout2.getLineEnd(i));
                    if(i==1)
                        cropped.append(TextUtils.ellipsize(src, new TextPaint(textPaint), w-Global.scale(12), TextUtils.TruncateAt.END));
                    else
                        cropped.append(src);
                }
                if(textLayout2.getLineCount()>2 && !cropped.toString().endsWith("..."))
                    cropped.append("...");
                textLayout=new StaticLayout(cropped, new TextPaint(textPaint), w, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
            }
        }catch(Exception x){
            // Logs the failure and swaps in an empty layout so onDraw still has a layout to draw.
            Log.w("vk", x);
            textLayout=new StaticLayout("", new TextPaint(textPaint), 20, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        }
    }

    /**
     * Splits a string into [start, end] index pairs with end inclusive, measuring one character at
     * a time, and can reserve room for two ellipsis strings on the last allowed line.
     */
    @SuppressWarnings("unused")
    private static class LineBreaker {

        private ArrayList<int[]> mLines;
        private float mLengthEllipsis, mLengthEllipsisMore, mLengthLastLine;
        private boolean mRequiredEllipsis = false;

        public LineBreaker() {
            mLines = new ArrayList<int[]>();
        }

        public int breakText(String text, int maxWidth, TextPaint paint) {
            return breakText(text, null, null, -1, maxWidth, paint);
        }

        public int breakText(String text, String preEllipsis, String postEllipsis, int maxLines,
                             int maxWidth, TextPaint paint) {

            mLines.clear();
            mRequiredEllipsis = false;
            mLengthLastLine = 0;
            mLengthEllipsis = 0;
            mLengthEllipsisMore = 0;

            // A maxWidth of -1 means no wrapping: one line spanning the whole text, and the result
            // is its rounded width.
            if (maxWidth == -1)  {

                mLines.add(new int[] {0, text.length()});
                return (int)(paint.measureText(text) + 0.5f);
            }

            if (preEllipsis != null)
                mLengthEllipsis = paint.measureText(preEllipsis);
            if (postEllipsis != null)
                mLengthEllipsisMore = paint.measureText(postEllipsis);

            int lineStart=-1;
            float lineW=0;
            boolean b=true;

            for (int i = 0; i < text.length(); i++) {

                if (lineStart==-1) lineStart=i;

                // Reaching maxLines before the text ends marks the result as needing an ellipsis;
                // with maxLines -1 this never matches.
                if (mLines.size() == maxLines) {
                    mRequiredEllipsis = true;
                    break;
                }

                float charW = paint.measureText(text.charAt(i)+"");
                boolean br=false;

                // A newline closes the line just before it and belongs to no line itself.
                if (text.charAt(i) == '\n') {
                    br=true;
                    mLines.add(new int[] {lineStart, i-1});
                }
                else if((lineW + charW) >= maxWidth){
                    br=true;
                    if(text.charAt(i)==' ' || !b){
                        // the current character starts the next line
                        i--;
                        mLines.add(new int[] {lineStart, i});
                    }
                    else{
                        int ii=i;
                        while(ii>=0){
                            if(text.charAt(ii)==' '){
                                i=ii;
                                break;
                            }
                            ii--;
                        }
                        if(ii<0)
                            return 0;
                        mLines.add(new int[] {lineStart, i});
                    }
                }

                if (br) {
                    lineStart=-1;
                    lineW=0;
                    // After the line before the last allowed one is finished, later lines break
                    // mid-word and the width shrinks by both ellipsis widths. E.g. with maxLines
                    // 3, the third line gets maxWidth minus the two ellipsis widths.
                    if(mLines.size()==maxLines-1){
                        b=false;
                        maxWidth-=(mLengthEllipsis+mLengthEllipsisMore);
                    }

                } else {
                    lineW += charW;

                    // The final character closes the last open line.
                    if (i == text.length()-1)
                        mLines.add(new int[] {lineStart, i});
                }
            }

            // The width of the last kept line is stored so callers can place the ellipsis after
            // it.
            if (mRequiredEllipsis) {
                int[] line = mLines.get(mLines.size() - 1);
                String lastLine = text.substring(line[0], line[1] + 1);
                mLengthLastLine = paint.measureText(lastLine);
            }

            // Returns 0 for no lines, the full text width for one line, and otherwise maxWidth,
            // which may already be reduced by the ellipsis widths.
            return mLines.size() == 0 ? 0 : (mLines.size() == 1 ? (int)(paint.measureText(text)+0.5f) : maxWidth);
        }

        public float getLengthEllipsis() {
            return mLengthEllipsis;
        }

        public float getLengthEllipsisMore() {
            return mLengthEllipsisMore;
        }

        public float getLengthLastEllipsizedLine() {
            return mLengthLastLine;
        }

        public float getLengthLastEllipsizedLinePlusEllipsis() {
            return mLengthLastLine + mLengthEllipsis;
        }

        public List<int[]> getLines() {
            return mLines;
        }

        public boolean getRequiredEllipsis() {
            return mRequiredEllipsis;
        }

    }
}
