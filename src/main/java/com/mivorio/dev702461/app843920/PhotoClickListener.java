package com.mivorio.dev702461.app843920;

/**
 * Told when a photo of a gallery grid is tapped.
 */
public interface PhotoClickListener {

    /** Opens the photo at this adapter position (-1 when the cell is no longer bound). */
    void openPhotoDetail(int position);
}
