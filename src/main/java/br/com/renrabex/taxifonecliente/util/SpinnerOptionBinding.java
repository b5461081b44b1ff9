/*
 * Fills a Spinner from a list through an ArrayAdapter with the platform simple layouts, and
 * selects an option by equality.
 */
package br.com.renrabex.taxifonecliente.util;

import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * Utilidades para o uso de binding em Spinner.
 *
 */
public class SpinnerOptionBinding {


    public static void setspinnerOptionList(Spinner spinner, List optionList) {
        // A null or empty list gives the spinner an adapter with no items.
        optionList = LangUtil.isNullOrEmpty(optionList) ? new ArrayList() : optionList;
        ArrayAdapter<Object> adapter = new ArrayAdapter<>(spinner.getContext(), android.R.layout.simple_spinner_item, optionList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    public static void setspinnerOption(Spinner spinner,Object value) {
        // The unchecked cast expects the adapter set by setspinnerOptionList; any other adapter
        // type throws ClassCastException.
        ArrayAdapter<Object> adapter = (ArrayAdapter<Object>)spinner.getAdapter();
        if(adapter!=null){
            // A null value selects position 0 unless the adapter is empty or its first item is
            // null, in which case the selection is left as it is.
            if(value==null){
                if(adapter.isEmpty()||adapter.getItem(0)==null) {
                    return;
                }
                else{
                    spinner.setSelection(0);
                    return;
                }

            }
            // A value not found among the items leaves the current selection unchanged.
            for(int i=0;i<adapter.getCount();i++){
                Object option = adapter.getItem(i);
                if(option==null){
                    continue;
                }
                // Matching uses equals, and the first match wins.
                if(option.equals(value)){
                    spinner.setSelection(i);
                    break;
                }
            }
        }
    }
}
