package fr.welmevio.connectedpool.custom_views;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashMap;
import java.util.Map.Entry;
import java.util.UUID;

/**
 * An implementation of RecyclerView.Adapter that supports sections.
 *
 * Each section acts pretty much like a separate RecyclerView.Adapter.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Offsets within a section's block. The adapter-wide type adds the getViewTypeCount() of all
     * earlier sections, hidden ones included.
     */
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_FOOTER = 1;
    public static final int VIEW_TYPE_ITEM_LOADED = 2;
    public static final int VIEW_TYPE_LOADING = 3;
    public static final int VIEW_TYPE_FAILED = 4;

    // Sections keyed by tag, in insertion order.
    private LinkedHashMap<String, Section> sections = new LinkedHashMap<>();

    /**
     * Decodes viewType by stepping over each section's block. Example: two sections of 5 types
     * each and viewType 7 give the second section, whichView 2, the first item type. Returns null
     * when no block matches.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        int leap = 0;
        for (Entry<String, Section> entry : sections.entrySet()) {
            // Hidden sections are not skipped here, which keeps leap in step with getItemViewType.
            if (viewType >= leap && viewType < leap + entry.getValue().getViewTypeCount()) {
                Section section = sections.get(entry.getKey());
                int whichView = viewType - leap;

                switch (whichView) {
                    case 0: // header position
                        holder = getHeaderViewHolder(parent, section);
                        break;

                    case 1: // footer position
                        holder = getFooterViewHolder(parent, section);
                        break;

                    default: // item position
                        // Passes the section-relative item type, not an adapter position.
                        holder = getItemViewHolder(parent, section, whichView - 2);
                        break;
                }
                break;
            } else {
                leap += entry.getValue().getViewTypeCount();
            }
        }

        return holder;
    }

    private RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent, Section section, int positionInSection) {
        View view = LayoutInflater.from(parent.getContext()).inflate(section.getItemResourceId(positionInSection), parent, false);
        return section.getItemViewHolder(view, positionInSection);
    }

    private RecyclerView.ViewHolder getHeaderViewHolder(ViewGroup parent, Section section) {
        Integer headerResId = section.getHeaderResourceId();

        if (headerResId == null) {
            throw new NullPointerException("Missing 'header' resource id");
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(headerResId, parent, false);
        return section.getHeaderViewHolder(view);
    }

    private RecyclerView.ViewHolder getFooterViewHolder(ViewGroup parent, Section section) {
        Integer footerResId = section.getFooterResourceId();

        if (footerResId == null) {
            throw new NullPointerException("Missing 'footer' resource id");
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(footerResId, parent, false);
        return section.getFooterViewHolder(view);
    }

    /**
     * Add the section to the Adapter with a tag. 
     * To retrieve this section later you can get it back using its tag. 
     * @param tag the tag for this section.
     * @param section the section to be added.
     */
    public void addSection(String tag, Section section) {
        // Reusing a tag replaces the section but keeps its original place in the order. No
        // observer is notified by adding or removing sections.
        sections.put(tag, section);
    }

    /**
     * Add the section to the Adapter with a random tag.
     * @param section the section to be added.
     * @return returns the tag for this section
     */
    public String addSection(Section section) {
        // generate a new tag to the SectionedRecyclerViewAdapter
        String tag = UUID.randomUUID().toString();
        // A random UUID makes a collision with existing tags practically impossible.
        addSection(tag, section);
        return tag;
    }

    /**
     * Returns a section with the corresponding tag.
     * @param tag the tag of the section.
     */    
    public Section getSection(String tag) {
        return sections.get( tag );
    }

    /**
     * Removes a section with the corresponding tag.
     * @param tag the tag for the section to be removed.
     */
    public void removeSection(String tag) {
        sections.remove(tag);
    }

    /**
     * Removes all sections.
     */
    public void removeAllSections() {
        sections.clear();
    }

    /**
     * Visible sections are laid out in insertion order. Each takes getSectionItemsTotal() rows,
     * with the header first and the footer last.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int offset = 0;
        for (Entry<String, Section> entry : sections.entrySet()) {
            Section section = entry.getValue();

            if (!section.isVisible())
                continue;

            int nItems = section.getSectionItemsTotal();
            // A section owns rows offset to offset + nItems - 1. A section with 0 rows never
            // matches.
            if (position >= offset && position <= offset + nItems - 1) {
                if (section.hasHeader() && position == offset) {
                    // getSectionForPosition repeats the same walk, so it resolves to this same
                    // section.
                    getSectionForPosition(position).onBindHeaderViewHolder(holder);
                } else if (section.hasFooter() && position == (offset + nItems - 1)) {
                    getSectionForPosition(position).onBindFooterViewHolder(holder);
                } else {
                    getSectionForPosition(position).onBindContentViewHolder(holder, getPositionInSection(position));
                }
                return;
            } else {
                offset += nItems;
            }
        }

        // Reached for positions at or beyond getItemCount().
        throw new IndexOutOfBoundsException("Invalid position");
    }

    @Override
    public int getItemCount() {
        // Only visible sections contribute rows.
        int total = 0;
        for (Entry<String, Section> entry : sections.entrySet()) {
            Section section = entry.getValue();
            if (!section.isVisible())
                continue;

            int nItems = section.getSectionItemsTotal();
            total += nItems;
        }

        return total;
    }

    @Override
    public int getItemViewType(int position) {
        int offset = 0;
        int leap = 0;
        for (Entry<String, Section> entry : sections.entrySet()) {
            Section section = entry.getValue();
            // A hidden section still consumes its type block, so the numbering matches what
            // onCreateViewHolder decodes.
            if (!section.isVisible()) {
                leap += section.getViewTypeCount();
                continue;
            }

            int nItems = section.getSectionItemsTotal();
            if (position >= offset && position <= offset + nItems - 1) {
                if (section.hasHeader() && position == offset)
                    return leap + VIEW_TYPE_HEADER;
                else if (section.hasFooter() && position == (offset + nItems - 1))
                    return leap + VIEW_TYPE_FOOTER;
                else
                    return leap + section.getItemViewTypeForPosition(getPositionInSection(position)) + 2;
            } else {
                offset += nItems;
                leap += section.getViewTypeCount();
            }
        }

        throw new IndexOutOfBoundsException("Invalid position");
    }
    
    /**
     * Returns the view type, relative to its section, of the item at the given adapter position.
     */
    /**
     * Draws the divider after each laid-out row of this adapter's list, footers (view type 1)
     * excepted, as a DividerItemDecoration's onDraw would for every row.
     */
    public void drawDividers(Canvas c, RecyclerView parent, Drawable divider) {
        if (divider == null || !(parent.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }

        boolean vertical = ((LinearLayoutManager) parent.getLayoutManager()).getOrientation() == RecyclerView.VERTICAL;
        Rect bounds = new Rect();

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);

            if (position == RecyclerView.NO_POSITION || getSectionItemViewType(position) == VIEW_TYPE_FOOTER) {
                continue;
            }

            parent.getDecoratedBoundsWithMargins(child, bounds);

            if (vertical) {
                int bottom = bounds.bottom + Math.round(child.getTranslationY());
                divider.setBounds(parent.getPaddingLeft(), bottom - divider.getIntrinsicHeight(), parent.getWidth() - parent.getPaddingRight(), bottom);
            } else {
                int right = bounds.right + Math.round(child.getTranslationX());
                divider.setBounds(right - divider.getIntrinsicWidth(), parent.getPaddingTop(), right, parent.getHeight() - parent.getPaddingBottom());
            }

            divider.draw(c);
        }
    }

    public int getSectionItemViewType(int position) {
        // Unlike getItemViewType, no leap is added. Headers give 0, footers 1 and items 2 and up.
        int offset = 0;
        for (Entry<String, Section> entry : sections.entrySet()) {
            Section section = entry.getValue();
            if (!section.isVisible())
                continue;

            int nItems = section.getSectionItemsTotal();
            if (position >= offset && position <= offset + nItems - 1) {
                if (section.hasHeader() && position == offset)
                    return VIEW_TYPE_HEADER;
                else if (section.hasFooter() && position == (offset + nItems - 1))
                    return VIEW_TYPE_FOOTER;
                else
                    return section.getItemViewTypeForPosition(getPositionInSection(position)) + 2;
            } else {
                offset += nItems;
            }
        }

        throw new IndexOutOfBoundsException("Invalid position");
    }

    public Section getSectionForPosition(int position) {
        int offset = 0;
        for (Entry<String, Section> entry : sections.entrySet()) {
            Section section = entry.getValue();
            if (!section.isVisible())
                continue;

            int nItems = section.getSectionItemsTotal();
            if (position >= offset && position <= offset + nItems - 1)
                return section;
            else
                offset += nItems;
        }

        throw new IndexOutOfBoundsException("Invalid position");
    }    
    
    /**
     * Same as {@link #getPositionInSection(int)}.
     *
     * @deprecated use {@link #getPositionInSection(int)}
     */
    @Deprecated
    public int getSectionPosition( int position ) {
        return getPositionInSection( position );
    }

    /**
     * Returns the position in the section (minus header views)
     * @param position
     * @return
     */
    public int getPositionInSection( int position ) {
        //Firstly get the section for the given position
        int offset = 0;
        for (Entry <String, Section> entry: sections.entrySet()) {
            Section section = entry.getValue();
            if (!section.isVisible())
                continue;

            int nItems = section.getSectionItemsTotal();
            if( position >= offset && position <= offset + nItems - 1 ) {
                // Example: a section at offset 4 with a header maps position 6 to content index 1.
                int positionInSection = position - offset - (section.hasHeader() ? 1 : 0);
                return positionInSection;
            } else {
                offset += nItems;
            }
        }
        throw new IndexOutOfBoundsException( "Invalid position" );

    }


    /**
     * Notifies observers that a range of items, relative to the start of the section
     * identified by its tag, has changed, with the given payload.
     * @param tag
     * @param position 
     * @param itemCount
     * @param data
     */
    public void notifyItemRangeChangedInSection(String tag, int position, int itemCount, Object data){
        Section section = getValidSectionOrThrowException(tag);
        // The first row of the section plus its header row, so position counts content items only.
        int offset = getSectionPosition(tag) + (section.hasHeader() ? 1 : 0 );
        callSuperNotifyItemRangeChanged(offset + position, itemCount, data);
    }

    /**
     * The super notify calls sit in their own methods so tests can intercept them.
     */
    @VisibleForTesting void callSuperNotifyItemRangeChanged(int positionStart, int itemCount, Object payload){
        super.notifyItemRangeChanged(positionStart, itemCount, payload);
    }

    public void notifyItemMovedInSection(String tag, int fromPosition, int toPosition){
        Section section = getValidSectionOrThrowException(tag);
        int offset = getSectionPosition(tag) + (section.hasHeader() ? 1 : 0 );
        callSuperNotifyItemMoved(offset + fromPosition, offset + toPosition);
    }

    @VisibleForTesting void callSuperNotifyItemMoved(int fromPosition, int toPosition){
        super.notifyItemMoved(fromPosition, toPosition);
    }

    public void notifyItemInsertedInSection(String tag, int position){

        Section section = getValidSectionOrThrowException(tag);
        //Get the offset for the given tag section
        int offset = getSectionPosition(tag) + (section.hasHeader() ? 1 : 0 );
        callSuperNotifyItemInserted(offset+position);
    }

    @VisibleForTesting void callSuperNotifyItemInserted(int position){
        super.notifyItemInserted(position);
    }

    public void notifyItemRangeInsertedInSection(String tag, int positionStart, int itemCount){

        Section section = getValidSectionOrThrowException(tag);
        //Get the offset for the given tag section
        int offset = getSectionPosition(tag) + (section.hasHeader() ? 1 : 0 );
        callSuperNotifyItemRangeInserted(offset + positionStart, itemCount);
    }

    @VisibleForTesting void callSuperNotifyItemRangeInserted(int positionStart, int itemCount){
        super.notifyItemRangeInserted(positionStart, itemCount);
    }

    public void notifyItemRemovedFromSection(String tag, int position){

        Section section = getValidSectionOrThrowException(tag);
        //Get the offset for the given tag section
        int offset = getSectionPosition(tag) + (section.hasHeader() ? 1 : 0 );

        callSuperNotifyItemRemoved(offset+position);
    }

    @VisibleForTesting void callSuperNotifyItemRemoved(int position){
        super.notifyItemRemoved(position);
    }

    public void notifyItemRangeRemovedFromSection(String tag, int positionStart, int itemCount){

        Section section = getValidSectionOrThrowException(tag);
        //Get the offset for the given tag section
        int offset = getSectionPosition(tag) + (section.hasHeader() ? 1 : 0 );
        
        callSuperNotifyItemRangeRemoved(offset+positionStart, itemCount);
    }

    @VisibleForTesting void callSuperNotifyItemRangeRemoved(int positionStart, int itemCount){
        super.notifyItemRangeRemoved(positionStart, itemCount);
    }

    public void notifyItemChangedInSection(String tag, int position){

        Section section = getValidSectionOrThrowException(tag);
        //Get the offset for the given tag section
        int offset = getSectionPosition(tag) + (section.hasHeader() ? 1 : 0 );

        callSuperNotifyItemChanged(offset+position);
    }

    @VisibleForTesting void callSuperNotifyItemChanged(int position){
        super.notifyItemChanged(position);
    }

    public void notifyItemRangeChangedInSection(String tag, int positionStart, int itemCount){

        Section section = getValidSectionOrThrowException(tag);
        //Get the offset for the given tag section
        int offset = getSectionPosition(tag) + (section.hasHeader() ? 1 : 0 );

        callSuperNotifyItemRangeChanged(offset+positionStart, itemCount);
    }

    @VisibleForTesting void callSuperNotifyItemRangeChanged(int positionStart, int itemCount){
        super.notifyItemRangeChanged(positionStart, itemCount);
    }

    @NonNull
    private Section getValidSectionOrThrowException (String tag){
        Section section = getSection(tag);

        if(section == null){
            throw new IllegalArgumentException("Invalid tag: " + tag);
        }

        return section;
    }

    /**
     * Returns the offset of the given section identified by its unique tag.
     * @param tag the tag that identifies the section.
     * @return returns the offset of the section if it's found, throw an Exception otherwise.
     */
    public int getSectionPosition (String tag){

        // Hidden sections are skipped before the tag is compared, so asking for a hidden section's
        // tag throws IllegalArgumentException.
        int offset = 0;

        for (Entry <String, Section> entry: sections.entrySet()) {
            Section section = entry.getValue();
            if (!section.isVisible())
                continue;

            int nItems = section.getSectionItemsTotal();
            String currentTag = entry.getKey();
            // Tags are compared exactly here, as in the sections map.
            if(currentTag.equals(tag)){
                return offset;
            } else {
                offset += nItems;
            }
        }
        throw new IllegalArgumentException("Invalid tag: " + tag);
    }

    /**
     * Returns the live map; changes made through it act on this adapter directly.
     */
    public LinkedHashMap<String, Section> getSectionsMap() {
        return sections;
    }

    /**
     * Holder with nothing to bind, used by default for headers and footers.
     */
    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }
}
