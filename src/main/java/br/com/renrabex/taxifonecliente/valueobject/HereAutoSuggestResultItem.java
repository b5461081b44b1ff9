package br.com.renrabex.taxifonecliente.valueobject;

/**
 * One autosuggest result: title, vicinity (lines joined by "<br/>") and the href of the place's
 * details.
 */
public class HereAutoSuggestResultItem {
    private String title;
    private String vicinity;
    private String href;

    public String getTitle() {
        return title;
    }

    public String getVicinity() {
        return vicinity;
    }

    public String getHref() {
        return href;
    }

    /**
     * The vicinity on one line, its "<br/>" breaks turned into ", ".
     */
    public String getVicinityNormalized() {
        return vicinity == null ? null : vicinity.replaceAll("\\s*<br\\s*/?>\\s*", ", ");
    }
}
