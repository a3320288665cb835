// Stand-in for the RecyclerView fast-scroll library's SectionTitleProvider (com.futuremind.
// recyclerviewfastscroll, not served): the title a fast scroller shows for the item at a position. The
// app's adapter implements it.
package com.futuremind.recyclerviewfastscroll;

public interface SectionTitleProvider {
    String getSectionTitle(int position);
}
