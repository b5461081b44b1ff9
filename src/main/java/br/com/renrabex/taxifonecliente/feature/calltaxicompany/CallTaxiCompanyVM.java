/*
 * Holds, as observable fields for data binding, the lists and current picks of a company and its
 * nested levels: level 1, level 2, unit, department and cost center. Each spinner callback reads
 * the picked item by position from its list, stores it and replaces the next level's list with
 * that item's children, so choices cascade downward; companySelect instead loads every child list
 * straight from the company. Visibility helpers turn a list into View.VISIBLE or View.GONE, and
 * the company code set by the activity changes how listSectionVisibility treats one-item lists.
 */
package br.com.renrabex.taxifonecliente.feature.calltaxicompany;

import android.view.View;
import android.widget.AdapterView;

import androidx.databinding.ObservableField;

import br.com.renrabex.taxifonecliente.model.Company;
import br.com.renrabex.taxifonecliente.model.Department;
import br.com.renrabex.taxifonecliente.model.Level1;
import br.com.renrabex.taxifonecliente.model.Level2;
import br.com.renrabex.taxifonecliente.model.Unit;
import br.com.renrabex.taxifonecliente.util.LangUtil;

import java.util.List;

/**
 * ViewModel of layout
 */
public class CallTaxiCompanyVM {

    private static String TAG = CallTaxiCompanyVM.class.getSimpleName();

    /**
     * Each level pairs a list of choices with the current pick, and the bound layout observes
     * both.
     */
    public final ObservableField<List<Company>> companyListObservable = new ObservableField<>();
    public final ObservableField<Company> companyObservable = new ObservableField<>();

    public final ObservableField<List<Level1>> level1ListObservable = new ObservableField<>();
    public final ObservableField<Level1> level1Observable = new ObservableField<>();

    public final ObservableField<List<Level2>> level2ListObservable = new ObservableField<>();
    public final ObservableField<Level2> level2Observable = new ObservableField<>();

    public final ObservableField<List<Unit>> unitListObservable = new ObservableField<>();
    public final ObservableField<Unit> unitObservable = new ObservableField<>();

    public final ObservableField<List<Department>> departmentListObservable = new ObservableField<>();
    public final ObservableField<Department> departmentObservable = new ObservableField<>();

    public final ObservableField<List<String>> costCenterListObservable = new ObservableField<>();
    public final ObservableField<String> costCenterObservable = new ObservableField<>();

    /**
     * Set through setCompanyCode; only listSectionVisibility reads it.
     */
    private String companyCode;

    /**
     * Hides the company section when there is nothing to choose: a null, empty or one-company list
     * gives GONE, and two or more companies give VISIBLE.
     */
    public int companySectionVisibility(List companyList) {
        if (LangUtil.isNullOrEmpty(companyList) || companyList.size() == 1) {
            return View.GONE;
        } else {
            return View.VISIBLE;
        }
    }

    public int listSectionVisibility(List list) {
        // When the company code is "0081", a one-item list is hidden just as for companies; any
        // other code, including null, hides only null or empty lists. Example: a one-element list
        // gives GONE under "0081" and VISIBLE otherwise.
        if ("0081".equals(companyCode)) {
            if (LangUtil.isNullOrEmpty(list) || list.size() == 1) {
                return View.GONE;
            } else {
                return View.VISIBLE;
            }
        } else {
            if (LangUtil.isNullOrEmpty(list)) {
                return View.GONE;
            } else {
                return View.VISIBLE;
            }
        }

    }

    //*************** COMPANY

    public void companyOnItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the list currently held in companyListObservable, so that list has to
        // be set before the spinner fires.
        Company company = companyListObservable.get().get(position);
        companySelect(company);
    }

    /**
     * Resets all five child lists to the company's own lists rather than to the children of any
     * earlier pick; the level picks already stored are left as they were.
     */
    public void companySelect(Company company) {
        companyObservable.set(company);
        level1ListObservable.set(company.getLevel1List());
        level2ListObservable.set(company.getLevel2List());
        unitListObservable.set(company.getUnits());
        departmentListObservable.set(company.getDepartmentList());
        costCenterListObservable.set(company.getCostCenters());
    }

    //*************** LEVEL 1

    public void level1OnItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Level1 level1 = level1ListObservable.get().get(position);
        level1Observable.set(level1);
        // Replaces only the level 2 list; units, departments and cost centers keep what they held
        // until their own parent is picked.
        level2ListObservable.set(level1.level2List);
    }

    //*************** LEVEL 2

    public void level2OnItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Level2 level2 = level2ListObservable.get().get(position);
        level2Observable.set(level2);
        unitListObservable.set(level2.unitList);
    }

    //*************** UNIT

    public void unitOnItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Unit unit = unitListObservable.get().get(position);
        unitObservable.set(unit);
        departmentListObservable.set(unit.departments);
    }

    public void departmentOnItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Department department = departmentListObservable.get().get(position);
        departmentObservable.set(department);
        costCenterListObservable.set(department.costCenters);
    }

    /**
     * Last level in the chain, so no further list is set.
     */
    public void costCenterOnItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String costCenter = costCenterListObservable.get().get(position);
        costCenterObservable.set(costCenter);
    }

    public boolean isExtra1ListEmpty(Company company){

        // Null and empty extra1 lists both count as empty.
        if(company.getExtra1List() == null || company.getExtra1List().isEmpty())
            return true;

        return false;
    }

    public void setCompanyCode(String companyCode){

        this.companyCode = companyCode;

    }

}
