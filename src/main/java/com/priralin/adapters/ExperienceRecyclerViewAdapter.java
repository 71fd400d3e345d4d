/*
 * Builds a RecyclerView adapter that lays experiences out as a mosaic. Each constructor flattens
 * its input into a list of Row objects, optionally inserting a section-title row before each
 * group, and addRows packs experiences two or three to a row while rotating through four layouts.
 * getItemViewType reports each row's type, onCreateViewHolder builds a matching layout in code
 * sized from the screen width, and onBindViewHolder passes the row's title or experiences to it.
 * Each experience cell forwards taps to the Listener given at construction. rows is filled only in
 * the constructors, so the item count stays fixed afterwards.
 */
package com.priralin.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priralin.R;
import com.priralin.domain.Experience;
import com.priralin.domain.ExperienceGroup;
import com.priralin.utils.ImageHelper;
import com.priralin.utils.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ExperienceRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Receives the experience whose cell was tapped. Every cell's click handler calls it, so it
     * must be non-null whenever rows can be clicked.
     */
    public interface Listener {
        void onExperienceSelected(final Experience experience);
    }

    /**
     * View-type codes are 0 for section titles, 20 for separators and 30 to 33 for the four
     * experience layouts. The ranges are kept apart so that 30 plus a layout offset never equals
     * the other two codes.
     */
    private static final int ROW_TYPE_SECTION_TITLE         = 0;
    private static final int ROW_TYPE_SEPARATOR             = 20;
    private static final int ROW_TYPE_EXPERIENCE_DEFAULT    = 30;

    /**
     * Number of experience layouts, not a view type itself. addRows draws an offset in 0..3 from
     * it and adds that offset to ROW_TYPE_EXPERIENCE_DEFAULT.
     */
    private static final int ROW_TYPE_EXPERIENCE_MAX        = 4;
    /**
     * The two-panel layout shares code 30 with the default, so offset 0 in addRows selects it and
     * shrinks that row to two items.
     */
    private static final int ROW_TYPE_EXPERIENCE_2_DEFAULT = ROW_TYPE_EXPERIENCE_DEFAULT;
    private static final int ROW_TYPE_EXPERIENCE_3_DEFAULT = ROW_TYPE_EXPERIENCE_DEFAULT + 1;
    private static final int ROW_TYPE_EXPERIENCE_3_BIG_RIGHT = ROW_TYPE_EXPERIENCE_DEFAULT + 2;
    private static final int ROW_TYPE_EXPERIENCE_3_BIG_LEFT = ROW_TYPE_EXPERIENCE_DEFAULT + 3;

    /**
     * Position-indexed list read by getItemCount, getItemViewType and onBindViewHolder. The Row at
     * a position decides both the view type and the data that is bound.
     */
    private List<Row> rows = new ArrayList<>();
    private Listener listener;

    /**
     * Constructor for the case that everything is in one section (or not titles at all)
     * @param experiences
     */
    public ExperienceRecyclerViewAdapter(List<Experience> experiences, Listener listener) {
        // All experiences go through a single addRows call, so the layout rotation starts from one
        // random offset and no title rows appear.
        this.listener = listener;

        addRows(experiences);
    }

    /**
     * Constructor for a set of experience groups
     * @param experienceGroups
     * @param showTitleRow
     */
    public ExperienceRecyclerViewAdapter(List<ExperienceGroup> experienceGroups, boolean showTitleRow, Listener listener) {
        this.listener = listener;
        // Groups are emitted in list order. With showTitleRow, each group's name becomes a title
        // row just before its experiences. Each addRows call picks a fresh random starting layout
        // for that group.
        for (int g = 0; g < experienceGroups.size(); g++) {
            ExperienceGroup experienceGroup = experienceGroups.get(g);
            if (showTitleRow)
                rows.add(new Row(experienceGroup.getName()));

            addRows(experienceGroup.getExperiences());
        }
    }

    /**
     * Same flattening as the previous constructor with showTitleRow true: every group contributes
     * a title row followed by its packed experience rows.
     */
    public ExperienceRecyclerViewAdapter(Context context, List<ExperienceGroup> experienceGroups, Listener listener) {
        this.listener = listener;
        for (int g = 0; g < experienceGroups.size(); g++) {
            ExperienceGroup experienceGroup = experienceGroups.get(g);
            rows.add(new Row(experienceGroup.getName()));

            addRows(experienceGroup.getExperiences());
        }
    }

    /**
     * Packs experiences into rows in order. The layout offset starts at a random value and
     * advances by one modulo 4 per row, so successive rows cycle through codes 30, 31, 32 and 33.
     * Offset 0 takes two items and the others take three. When fewer than three items remain, the
     * two-panel layout is forced and takes the last one or two. Example: 7 items with random start
     * 1 give rows 31 (items 0-2), 32 (items 3-5), then 30 with item 6. An empty list adds no rows.
     */
    private void addRows(List<Experience> experiences) {
        int experienceType = new Random().nextInt(ROW_TYPE_EXPERIENCE_MAX);
        for (int i = 0; i < experiences.size(); ) {
            int thisType = ROW_TYPE_EXPERIENCE_DEFAULT + experienceType;
            experienceType = (experienceType + 1) % ROW_TYPE_EXPERIENCE_MAX;
            int itemsLeft = experiences.size() - i;
            int itemsCount = 3;

            // With fewer than three items left, the two-slot row takes all of them, so this is
            // always the last row of the call.
            if (itemsLeft < 3) {
                thisType = ROW_TYPE_EXPERIENCE_DEFAULT;
                experienceType = ROW_TYPE_EXPERIENCE_2_DEFAULT - 1;
            }
            if (thisType == ROW_TYPE_EXPERIENCE_2_DEFAULT)
                itemsCount = 2;

            List<Experience> experienceRow = new ArrayList<>();
            // The inner loop advances the shared index i, which is why the outer for has no update
            // clause. It also stops at the list end, so a forced two-slot row can carry a single
            // item.
            for (int r = 0; i < experiences.size() && r < itemsCount; r++, i++) {
                experienceRow.add(experiences.get(i));
            }
            if (experienceRow.size() > 0)
                rows.add(new Row(thisType, experienceRow));
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type gets a layout built in code for its arrangement. The experience layouts
        // measure the screen once, at creation, and keep those sizes when recycled.
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case ROW_TYPE_SECTION_TITLE:
                viewHolder = new SectionHeaderRowViewHolder(new SectionHeaderLayout(parent.getContext(), SECTION_TITLE_HEIGHT));
                break;
            case ROW_TYPE_SEPARATOR:
                viewHolder = new SeparatorViewHolder(new SeparatorView(parent.getContext()));
                break;
            case ROW_TYPE_EXPERIENCE_2_DEFAULT:
                viewHolder = new ExperienceRowViewHolder(new Experience2DefaultRowLayout(parent.getContext()));
                break;
            case ROW_TYPE_EXPERIENCE_3_DEFAULT:
                viewHolder = new ExperienceRowViewHolder(new Experience3DefaultRowLayout(parent.getContext()));
                break;
            case ROW_TYPE_EXPERIENCE_3_BIG_LEFT:
                viewHolder = new ExperienceRowViewHolder(new Experience3BigLeftRowLayout(parent.getContext()));
                break;
            case ROW_TYPE_EXPERIENCE_3_BIG_RIGHT:
                viewHolder = new ExperienceRowViewHolder(new Experience3BigRightRowLayout(parent.getContext()));
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's own view type. That type matches rows.get(position).getType()
        // because RecyclerView created the holder for it. Separator rows carry no data, so nothing
        // is bound for them.
        switch (holder.getItemViewType()) {
            case ROW_TYPE_SECTION_TITLE:
                ((SectionHeaderRowViewHolder)holder).configure(rows.get(position).getSectionTitle());
                break;
            case ROW_TYPE_SEPARATOR:
                break;
            case ROW_TYPE_EXPERIENCE_2_DEFAULT:
            case ROW_TYPE_EXPERIENCE_3_DEFAULT:
            case ROW_TYPE_EXPERIENCE_3_BIG_LEFT:
            case ROW_TYPE_EXPERIENCE_3_BIG_RIGHT:
                ((ExperienceRowViewHolder)holder).configure(rows.get(position).getExperiences());
                break;
        }
    }

    /**
     * Height in pixels, passed straight to the header's LayoutParams without conversion from dp.
     */
    private static final int SECTION_TITLE_HEIGHT = 60;
    private class SectionHeaderRowViewHolder extends RecyclerView.ViewHolder {

        private SectionHeaderLayout sectionHeaderLayout;

        SectionHeaderRowViewHolder(SectionHeaderLayout layout) {
            super(layout);
            sectionHeaderLayout = layout;
        }

        void configure(String sectionTitle) {
            sectionHeaderLayout.configure(sectionTitle);
        }
    }
    /**
     * Full-width row of fixed height holding one centred grey text view, set in a font loaded from
     * the app's assets each time a header is created.
     */
    private class SectionHeaderLayout extends LinearLayout {

        private TextView txtTitle;

        SectionHeaderLayout(Context context, int height) {
            super(context);
            setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            txtTitle = new TextView(context);
            txtTitle.setTextSize(10);
            txtTitle.setTextColor(Color.rgb(108, 108, 108));
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            titleParams.gravity = Gravity.CENTER;
            txtTitle.setLayoutParams(titleParams);
            txtTitle.setGravity(Gravity.CENTER);

            txtTitle.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/GothamRnd_Medium.otf"));
            addView(txtTitle);
        }

        void configure(String sectionTitle) {
            // Looks for a string resource named discover_section_title_ plus the lowercased group
            // name; for example, group "Nearby" is looked up as discover_section_title_nearby.
            // getIdentifier returns 0 when no such resource exists, and the raw name is then
            // shown. The title must be non-null because toLowerCase is called on it.
            int resourceId = getContext().getResources().getIdentifier("discover_section_title_" + sectionTitle.toLowerCase(), "string", getContext().getApplicationInfo().packageName);
            if (resourceId != 0)
                sectionTitle = getContext().getString(resourceId);
            // The text is upper-cased before StringHelper.simpleKerning, so both a localized
            // string and a raw name appear in capitals.
            txtTitle.setText(StringHelper.simpleKerning(sectionTitle.toUpperCase()));
        }
    }

    private class SeparatorViewHolder extends RecyclerView.ViewHolder {
        SeparatorViewHolder(SeparatorView view) {
            super(view);
        }
    }
    private class SeparatorView extends LinearLayout {

        SeparatorView(Context context) {
            super(context);
            View separator = new View(context);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
            separator.setLayoutParams(params);
            separator.setBackgroundColor(Color.rgb(219, 225, 225));
            addView(separator);
        }
    }

    private class ExperienceRowViewHolder extends RecyclerView.ViewHolder {

        private ExperienceRowLayout rowLayout;

        ExperienceRowViewHolder(ExperienceRowLayout layout) {
            super(layout);
            rowLayout = layout;
        }

        void configure(List<Experience> experiences) {
            rowLayout.configure(experiences);
        }
    }
    /**
     * Base for the four experience arrangements. Subclasses build their cells in their
     * constructors and register each one with addExperienceView. Registration order is the order
     * in which configure fills the cells from a row's list.
     */
    private abstract class ExperienceRowLayout extends RelativeLayout {

        /**
         * Cells in registration order; index e in configure maps to experiences.get(e).
         */
        private List<ExperienceView> experienceViews = new ArrayList<>();

        ExperienceRowLayout(Context context) {
            super(context);
        }

        /**
         * Returns the default display's width in pixels. Subclasses derive every panel size from
         * it.
         */
        int getScreenWidth() {
            WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            return size.x;
        }

        /**
         * Registers a cell and wires its tap to the adapter's listener. The handler reads the
         * cell's experience at click time, so after a recycled row is rebound, a tap reports the
         * newly bound experience.
         */
        void addExperienceView(final ExperienceView experienceView) {
            experienceViews.add(experienceView);
            experienceView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onExperienceSelected(experienceView.getExperience());
                }
            });
        }

        /**
         * Fills the first experiences.size() cells and hides the rest with INVISIBLE, which keeps
         * their space so the row's geometry does not change. Visibility is reset on every bind
         * because a recycled row may still have cells hidden from an earlier, shorter row. The
         * list must not be longer than the number of cells; addRows keeps it at two or fewer for
         * code 30 and exactly three otherwise.
         */
        void configure(List<Experience> experiences) {
            int e = 0;
            for (; e < experiences.size(); e++) {
                experienceViews.get(e).setVisibility(VISIBLE);
                experienceViews.get(e).configure(experiences.get(e));
            }
            for (; e < experienceViews.size(); e++)
                experienceViews.get(e).setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Two equal cells side by side, registered left then right. Each is half the screen wide and
     * width / THUMBNAIL_ASPECT tall, about 540 by 900 pixels on a 1080-pixel screen.
     */
    private class Experience2DefaultRowLayout extends ExperienceRowLayout {

        public Experience2DefaultRowLayout(Context context) {
            super(context);
            float screenOuterWidth = getScreenWidth();
            final float panelOuterWidth = screenOuterWidth / 2;
            float panelOuterHeight = panelOuterWidth / THUMBNAIL_ASPECT;

            FrameLayout outer = new FrameLayout(context);
            outer.setLayoutParams(new FrameLayout.LayoutParams((int)screenOuterWidth, (int)panelOuterHeight));
            addView(outer);

            ExperienceView leftExperience = new ExperienceView(context);
            FrameLayout.LayoutParams leftExperienceParams = new FrameLayout.LayoutParams((int)panelOuterWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            leftExperienceParams.gravity = Gravity.START;
            leftExperience.setLayoutParams(leftExperienceParams);
            // One-pixel padding goes on the inner edge only. Neighbouring cells therefore show a
            // 2-pixel gap, while the outer edges reach the screen sides.
            leftExperience.setPadding(0, 1, 1, 1);
            outer.addView(leftExperience);
            addExperienceView(leftExperience);

            ExperienceView rightExperience = new ExperienceView(context);
            FrameLayout.LayoutParams rightExperienceParams = new FrameLayout.LayoutParams((int)panelOuterWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            rightExperienceParams.gravity = Gravity.END;
            rightExperience.setLayoutParams(rightExperienceParams);
            rightExperience.setPadding(1, 1, 0, 1);
            outer.addView(rightExperience);
            addExperienceView(rightExperience);

        }
    }
    /**
     * Three equal cells placed left, centre and right by gravity, each a third of the screen wide;
     * about 360 by 600 pixels on a 1080-pixel screen.
     */
    private class Experience3DefaultRowLayout extends ExperienceRowLayout {

        public Experience3DefaultRowLayout(Context context) {
            super(context);
            float screenOuterWidth = getScreenWidth();
            final float panelOuterWidth = screenOuterWidth / 3;
            float panelOuterHeight = panelOuterWidth / THUMBNAIL_ASPECT;

            FrameLayout outer = new FrameLayout(context);
            outer.setLayoutParams(new FrameLayout.LayoutParams((int)screenOuterWidth, (int)panelOuterHeight));
            addView(outer);

            ExperienceView leftExperience = new ExperienceView(context);
            FrameLayout.LayoutParams leftExperienceParams = new FrameLayout.LayoutParams((int)panelOuterWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            leftExperienceParams.gravity = Gravity.START;
            leftExperience.setLayoutParams(leftExperienceParams);
            leftExperience.setPadding(0, 1, 1, 1);
            outer.addView(leftExperience);
            addExperienceView(leftExperience);

            ExperienceView centerExperience = new ExperienceView(context);
            FrameLayout.LayoutParams centerExperienceParams = new FrameLayout.LayoutParams((int)panelOuterWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            centerExperienceParams.gravity = Gravity.CENTER;
            centerExperience.setLayoutParams(centerExperienceParams);
            centerExperience.setPadding(1, 1, 1, 1);
            outer.addView(centerExperience);
            addExperienceView(centerExperience);

            ExperienceView rightExperience = new ExperienceView(context);
            FrameLayout.LayoutParams rightExperienceParams = new FrameLayout.LayoutParams((int)panelOuterWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            rightExperienceParams.gravity = Gravity.END;
            rightExperience.setLayoutParams(rightExperienceParams);
            rightExperience.setPadding(1, 1, 0, 1);
            outer.addView(rightExperience);
            addExperienceView(rightExperience);

        }
    }
    /**
     * Two small cells stacked on the left and one big cell on the right. The big cell is two
     * thirds of the screen wide and sets the row's height. Each small cell is a third wide with
     * the same aspect, so the two stack to the big cell's height. On 1080 pixels the big cell is
     * roughly 720 by 1200 and each small one roughly 360 by 600. Cells are filled top-left,
     * bottom-left, then right.
     */
    private class Experience3BigRightRowLayout extends ExperienceRowLayout {

        public Experience3BigRightRowLayout(Context context) {
            super(context);
            float screenOuterWidth = getScreenWidth();
            final float panelOuterWidth = screenOuterWidth / 3;
            final float panelOuterHeight;
            final float panelInnerWidth = screenOuterWidth * 2 / 3;
            final float panelInnerHeight = panelInnerWidth / THUMBNAIL_ASPECT;

            FrameLayout outer = new FrameLayout(context);
            panelOuterHeight = panelInnerHeight;
            outer.setLayoutParams(new FrameLayout.LayoutParams((int)screenOuterWidth, (int)panelOuterHeight));
            addView(outer);

            ExperienceView experienceTL = new ExperienceView(context);
            FrameLayout.LayoutParams experienceParamsTL = new FrameLayout.LayoutParams((int)panelOuterWidth, (int)(panelOuterWidth / THUMBNAIL_ASPECT));
            experienceParamsTL.gravity = Gravity.TOP | Gravity.START;
            experienceTL.setLayoutParams(experienceParamsTL);
            experienceTL.setPadding(0, 1, 1, 1);
            outer.addView(experienceTL);
            addExperienceView(experienceTL);

            ExperienceView experienceBL = new ExperienceView(context);
            FrameLayout.LayoutParams experienceParamsBL = new FrameLayout.LayoutParams((int)panelOuterWidth, (int)(panelOuterWidth / THUMBNAIL_ASPECT));
            experienceParamsBL.gravity = Gravity.BOTTOM | Gravity.START;
            experienceBL.setLayoutParams(experienceParamsBL);
            experienceBL.setPadding(0, 1, 1, 1);
            outer.addView(experienceBL);
            addExperienceView(experienceBL);

            ExperienceView experienceR = new ExperienceView(context);
            FrameLayout.LayoutParams experienceParamsR = new FrameLayout.LayoutParams((int)panelInnerWidth, (int)panelInnerHeight);
            experienceParamsR.gravity = Gravity.TOP | Gravity.END;
            experienceR.setLayoutParams(experienceParamsR);
            experienceR.setPadding(1, 1, 0, 1);
            outer.addView(experienceR);
            addExperienceView(experienceR);
        }
    }
    /**
     * Mirror of the big-right arrangement. The big cell at top-left is filled first, then the
     * small cells at top-right and bottom-right.
     */
    private class Experience3BigLeftRowLayout extends ExperienceRowLayout {

        public Experience3BigLeftRowLayout(Context context) {
            super(context);
            float screenOuterWidth = getScreenWidth();
            final float panelOuterWidth = screenOuterWidth / 3;
            final float panelOuterHeight;
            final float panelInnerWidth = screenOuterWidth * 2 / 3;
            final float panelInnerHeight = panelInnerWidth / THUMBNAIL_ASPECT;

            FrameLayout outer = new FrameLayout(context);
            panelOuterHeight = panelInnerHeight;
            outer.setLayoutParams(new FrameLayout.LayoutParams((int)screenOuterWidth, (int)panelOuterHeight));
            addView(outer);

            ExperienceView experienceL = new ExperienceView(context);
            FrameLayout.LayoutParams experienceParamsL = new FrameLayout.LayoutParams((int)panelInnerWidth, (int)panelInnerHeight);
            experienceParamsL.gravity = Gravity.TOP | Gravity.START;
            experienceL.setLayoutParams(experienceParamsL);
            experienceL.setPadding(0, 1, 1, 1);
            outer.addView(experienceL);
            addExperienceView(experienceL);

            ExperienceView experienceTR = new ExperienceView(context);
            FrameLayout.LayoutParams experienceParamsTR = new FrameLayout.LayoutParams((int)panelOuterWidth, (int)(panelOuterWidth / THUMBNAIL_ASPECT));
            experienceParamsTR.gravity = Gravity.TOP | Gravity.END;
            experienceTR.setLayoutParams(experienceParamsTR);
            experienceTR.setPadding(1, 1, 0, 1);
            outer.addView(experienceTR);
            addExperienceView(experienceTR);

            ExperienceView experienceBR = new ExperienceView(context);
            FrameLayout.LayoutParams experienceParamsBR = new FrameLayout.LayoutParams((int)panelOuterWidth, (int)(panelOuterWidth / THUMBNAIL_ASPECT));
            experienceParamsBR.gravity = Gravity.BOTTOM | Gravity.END;
            experienceBR.setLayoutParams(experienceParamsBR);
            experienceBR.setPadding(1, 1, 0, 1);
            outer.addView(experienceBR);
            addExperienceView(experienceBR);
        }
    }
    /**
     * One tappable cell whose children are layered in the order they are added. The thumbnail
     * comes first and starts with a placeholder image. A gradient at 90 percent opacity covers it,
     * then the title anchored bottom-start, then a 100-pixel draft flag at the top-left corner on
     * top.
     */
    private class ExperienceView extends FrameLayout {

        /**
         * Set by configure and read by the click handler; null until the first bind.
         */
        private Experience experience;

        private ImageView imgThumbnail;
        private TextView txtTitle;
        private ImageView imgDraftFlag;

        ExperienceView(Context context) {
            super(context);

            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            this.setLayoutParams(params);

            View view = LayoutInflater.from(context).inflate(R.layout.cardview_experience_item_thumbnail, this, false);
            imgThumbnail = view.findViewById(R.id.ivThumbnail);
            imgThumbnail.setImageResource(R.drawable.thumb_experience_placeholder);
            view.setLayoutParams(params);
            addView(view);

            ImageView gradient = new ImageView(context);
            gradient.setLayoutParams(params);
            gradient.setImageResource(R.drawable.experience_thumbnail_gradient);
            gradient.setAlpha(.9f);
            addView(gradient);

            txtTitle = new TextView(context);
            txtTitle.setTextColor(Color.parseColor("#FFFFFF"));
            txtTitle.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            txtTitle.setGravity(Gravity.BOTTOM | Gravity.START);
            txtTitle.setPadding(10, 10, 10, 10);
            txtTitle.setTextSize(12);
            txtTitle.setShadowLayer(1, 1.5f, 1.5f, Color.parseColor("black"));

            txtTitle.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/GothamRnd_Medium.otf"));

            addView(txtTitle);

            imgDraftFlag = new ImageView(context);
            imgDraftFlag.setLayoutParams(new LayoutParams(100, 100));
            imgDraftFlag.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imgDraftFlag.setImageResource(R.drawable.ic_draft_flag);
            addView(imgDraftFlag);

        }

        Experience getExperience() {
            return experience;
        }

        /**
         * The title is upper-cased and, when a subtitle exists, followed by it on a second line in
         * its own case. For example, title "Old Town" with subtitle "Walk" shows OLD TOWN, then
         * Walk. The draft flag is switched between VISIBLE and GONE on every bind, so recycled
         * cells do not keep a previous flag. The thumbnail is then loaded through ImageHelper from
         * the experience's URL.
         */
        void configure(Experience experience) {
            this.experience = experience;

            String title = this.experience.getTitle().toUpperCase();
            String subtitle = this.experience.getSubtitle();
            if (subtitle != null)
                title += "\n" + subtitle;
            txtTitle.setText(title);

            imgDraftFlag.setVisibility(experience.isDraft() ? VISIBLE : GONE);

            ImageHelper.loadImage(getContext(), imgThumbnail, this.experience.getThumbnailUrl());
        }
    }
    /**
     * Cell width divided by cell height. Heights are computed as width / 0.6, so every cell is
     * taller than it is wide, in the ratio 5 to 3.
     */
    private static final float THUMBNAIL_ASPECT = 0.6f;

    /**
     * One adapter position. A title row carries only sectionTitle; an experience row carries its
     * type and the one to three experiences for its cells. Fields that a row's type does not use
     * stay null.
     */
    private class Row {

        private int type;
        private String sectionTitle;
        private List<Experience> experiences;

        Row(int type) {
            this.type = type;
        }
        Row(String sectionTitle) {
            this.type = ROW_TYPE_SECTION_TITLE;
            this.sectionTitle = sectionTitle;
        }
        Row(int type, String sectionTitle) {
            this.type = type;
            this.sectionTitle = sectionTitle;
        }
        Row(int type, List<Experience> experiences) {
            this.type = type;
            this.experiences = experiences;
        }

        int getType() {
            return type;
        }
        String getSectionTitle() {
            return sectionTitle;
        }
        List<Experience> getExperiences() {
            return experiences;
        }

    }

    private static final int BORDER_OUTSIDE = 0;
    private static final int BORDER_INSIDE  = 1;

}
