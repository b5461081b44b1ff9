package br.com.renrabex.taxifonecliente.valueobject;

import java.util.List;

/**
 * Reply of the HERE places autosuggest service: results[].
 */
public class HereAutoSuggestResult {
    private List<HereAutoSuggestResultItem> results;

    public List<HereAutoSuggestResultItem> getResults() {
        return results;
    }
}
