/*
 * Tests company selection. Company.parseCompanies turns a JSON list into Company objects.
 * CallTaxiCompanyVM keeps an observable list and an observable choice for each level: company, the
 * two levels, unit, department and cost centre. Selecting at one level through its item-selected
 * handler refills the lists below it, so the handlers are called from the top down. Other tests
 * cover companies without units, section visibility and the spinner binding.
 */
package br.com.renrabex.taxifonecliente.feature.calltaxicompany;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import br.com.renrabex.taxifonecliente.model.Company;
import br.com.renrabex.taxifonecliente.model.Unit;
import br.com.renrabex.taxifonecliente.util.SpinnerOptionBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallTaxiCompanyVMTest {

    /** The shape of the login's "empresas": single quotes, numeric ids, a null list. */
    public static final String COMPANIES = "[{'nome': 'Empresa 1','id': 1,'extra1': 'Extra 1.1','extra1List': ['val 1', 'val 2'],"
            + "'extra2': '','extra2List': null,'niveis1': [{'id': 1, 'nome': 'Nível 1 1', 'niveis2': [{'id': 1, 'nome': 'Nível 2 1',"
            + " 'unidades': [{'id': 1, 'nome': 'Unidade 1', 'departamentos': [{'id': 1, 'nome': 'Departamento 1', 'centrosDeCusto': ['A', 'B']}]},"
            + "{'id': 2, 'nome': 'Unidade 2', 'departamentos': [{'id': 3, 'nome': 'Departamento 3', 'centrosDeCusto': ['C']},"
            + "{'id': 4, 'nome': 'Departamento 4', 'centrosDeCusto': ['D','E']}]}]}]}]},"
            + "{'nome': 'Empresa 2','id': 2,'centrosDeCusto': ['X']}]";

    @Test
    public void eachChoiceNarrowsTheNextList() {
        List<Company> companies = Company.parseCompanies(COMPANIES);
        CallTaxiCompanyVM vm = new CallTaxiCompanyVM();
        vm.companyListObservable.set(companies);

        // The handlers are called with null views and id 0; the position alone picks the entry,
        // here Empresa 1.
        vm.companyOnItemSelected(null, null, 0, 0);
        Company company = vm.companyObservable.get();
        // The numeric JSON id 1 is read back as the string "1".
        assertEquals("1", company.getId());
        assertEquals("Empresa 1", company.toString());
        // extra1 has a value and extra2 is empty, so only the first extra field shows.
        assertTrue(company.isShowExtra1());
        assertTrue(!company.isShowExtra2());
        // Before a level is chosen, each list holds all of the company's entries.
        assertEquals(2, vm.unitListObservable.get().size());
        assertEquals(3, vm.departmentListObservable.get().size());

        vm.level1OnItemSelected(null, null, 0, 0);
        vm.level2OnItemSelected(null, null, 0, 0);
        // Position 1 is the unit with id 2, whose departments 3 and 4 leave 2 entries.
        vm.unitOnItemSelected(null, null, 1, 0);
        assertEquals(Long.valueOf(2), vm.unitObservable.get().id);
        assertEquals(2, vm.departmentListObservable.get().size());
        vm.departmentOnItemSelected(null, null, 1, 0);
        // Department 4 at position 1 brings its cost centres D and E, and position 1 then picks E.
        assertEquals(List.of("D", "E"), vm.costCenterListObservable.get());
        vm.costCenterOnItemSelected(null, null, 1, 0);
        assertEquals("E", vm.costCenterObservable.get());

        // A unit is found by its id alone.
        assertEquals(1, company.getUnits().indexOf(new Unit(2L)));
    }

    @Test
    public void aCompanyWithoutUnitsHasItsOwnCostCentres() {
        Company company = Company.parseCompanies(COMPANIES).get(1);
        // Empresa 2 has no levels, so its unit section is hidden and its own cost centres, just X,
        // are used; parsing null gives an empty list.
        assertTrue(!company.isShowUnits());
        assertEquals(List.of("X"), company.getCostCenters());
        assertTrue(Company.parseCompanies(null).isEmpty());
    }

    @Test
    public void aSingleCompanyOrAnEmptyListHidesItsSection() {
        CallTaxiCompanyVM vm = new CallTaxiCompanyVM();
        List<Company> companies = Company.parseCompanies(COMPANIES);
        // Two companies show the company section; a single company hides it.
        assertEquals(View.VISIBLE, vm.companySectionVisibility(companies));
        assertEquals(View.GONE, vm.companySectionVisibility(companies.subList(0, 1)));
        assertEquals(View.VISIBLE, vm.listSectionVisibility(companies.subList(0, 1)));
        // Once a company code is set, the list section is hidden even for a single company.
        vm.setCompanyCode("0081");
        assertEquals(View.GONE, vm.listSectionVisibility(companies.subList(0, 1)));
    }

    @Test
    public void theSpinnerShowsTheBoundValueReadAgain() {
        Spinner spinner = new Spinner(RuntimeEnvironment.getApplication());
        SpinnerOptionBinding.setspinnerOptionList(spinner, Company.parseCompanies(COMPANIES).get(0).getExtra1List());
        // the same value from another reading of the companies
        SpinnerOptionBinding.setspinnerOption(spinner, Company.parseCompanies(COMPANIES).get(0).getExtra1List().get(1));
        // Position 1 is found although the bound value is a different String object than the
        // list's entry.
        assertEquals(1, spinner.getSelectedItemPosition());
    }
}
