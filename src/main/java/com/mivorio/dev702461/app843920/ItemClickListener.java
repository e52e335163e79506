package com.mivorio.dev702461.app843920;

/**
 * Told when an item of a grid is tapped.
 */
public interface ItemClickListener {

    /** The item at this adapter position (-1 when the cell is no longer bound) was tapped. */
    void onItemClick(int position);
}
