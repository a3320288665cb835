// Stand-in for the RecyclerView fast-scroll library's SectionTitleProvider (com.futuremind.
// recyclerviewfastscroll, not served), under the shrunk name b with g(int) for getSectionTitle: the
// title a fast scroller shows for the item at a position. The app's adapter implements it.
package com.futuremind.recyclerviewfastscroll;

public interface b {
    String g(int position);
}
