/*
 * Describes one block of rows for SectionedRecyclerViewAdapter: an optional header layout, content
 * rows supplied by a subclass, and an optional footer layout. The adapter sums
 * getSectionItemsTotal across visible sections to map adapter positions to a section. It inflates
 * the resource ids held here, asks for holders, and calls the bind methods with positions counted
 * from the first content row. A section with visible set to false is skipped when counting, typing
 * and binding.
 */
package fr.welmevio.connectedpool.custom_views;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * An abstraction for 1 section in the recyclerview.
 */
public abstract class Section {
    int itemResourceId;
    boolean visible = true;
    boolean hasHeader = false;
    boolean hasFooter = false;
    /**
     * Header and footer ids are Integer, so an absent one is null. If hasHeader or hasFooter is
     * set without an id, the adapter throws NullPointerException when it creates that view.
     */
    Integer headerResourceId;
    Integer footerResourceId;

    /**
     * Leaves itemResourceId at 0, with no header and no footer.
     */
    Section() {}

    /**
     * Section without header nor footer.
     * @param itemResourceId layout used for the items.
     */
    public Section(int itemResourceId) {
        this.itemResourceId = itemResourceId;
    }

    public Section(int headerResourceId, int itemResourceId) {
        this(itemResourceId);
        this.headerResourceId = headerResourceId;
        hasHeader = true;
    }

    /**
     * The constructors chain, so this one sets all three ids and both flags.
     */
    public Section(int headerResourceId, int footerResourceId, int itemResourceId) {
        this(headerResourceId, itemResourceId);
        this.footerResourceId = footerResourceId;
        hasFooter = true;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean hasHeader() {
        return hasHeader;
    }

    public final void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
    }

    public final boolean hasFooter() {
        return hasFooter;
    }

    public final void setHasFooter(boolean hasFooter) {
        this.hasFooter = hasFooter;
    }

    public final Integer getHeaderResourceId() {
        return headerResourceId;
    }

    public final Integer getFooterResourceId() {
        return footerResourceId;
    }

    public int getItemResourceId(int position) {
        return itemResourceId;
    }

    public abstract int getContentItemsTotal();

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new SectionedRecyclerViewAdapter.EmptyViewHolder(view);
    }

    public RecyclerView.ViewHolder getFooterViewHolder(View view) {
        return new SectionedRecyclerViewAdapter.EmptyViewHolder(view);
    }

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view, int positionInSection);

    public abstract int getItemViewTypeForPosition(int positionInSection);

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder itemHolder) {
        // Nothing to bind by default
    }

    public void onBindFooterViewHolder(RecyclerView.ViewHolder itemHolder) {
        // Nothing to bind by default
    }

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder itemHolder, int positionInSection);

    /**
     * This is the entry point the adapter uses for content rows; subclasses supply
     * onBindItemViewHolder instead.
     */
    public final void onBindContentViewHolder(RecyclerView.ViewHolder itemHolder, int positionInSection) {
        onBindItemViewHolder(itemHolder, positionInSection);
    }

    /**
     * Counts the adapter rows the section occupies; for example, 3 content items with a header and
     * a footer give 5.
     */
    public final int getSectionItemsTotal() {
        return getContentItemsTotal()
                + (hasHeader ? 1 : 0)
                + (hasFooter ? 1 : 0);
    }

    /**
     * Override this method to provide a new view type. SectionedRecyclerViewAdapter has defined 5 values.
     * @return the number of view types reserved for this section
     */
    public int getViewTypeCount() {
        // The adapter gives each section a block of this many view types: 0 for the header, 1 for
        // the footer, and item types from getItemViewTypeForPosition shifted by 2. With 5, item
        // types 0 to 2 fit inside the block, while a 3 would land on the next section's header
        // type.
        return 5;
    }
}
