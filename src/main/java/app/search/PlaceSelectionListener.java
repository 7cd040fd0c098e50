/*
 * Callback that receives the business-load parameters when a place is selected.
 */
package app.search;

import com.pelbevik.offlinenavigator.search.SearchDetailActivityPortrait;

public interface PlaceSelectionListener {
    public void onSelected(SearchDetailActivityPortrait.BusinessLoadTask.BusinessLoadParams params);
}
