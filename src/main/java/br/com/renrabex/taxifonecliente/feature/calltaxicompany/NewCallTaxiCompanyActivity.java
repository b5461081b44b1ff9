/*
 * Lets the user pick the company and its nested levels for a taxi ride, then returns the edited
 * ride request to the caller. onCreate reads the request from the launching intent, loads the
 * user's companies from stored account data and preselects each level by walking setCompany,
 * setLevel1, setLevel2, setUnit, setDepartment and setCostCenter. Each step takes an id from the
 * request or, when the request has none, from the login defaults. Selections live in the shared
 * CallTaxiCompanyVM, whose observables the bound layout shows as spinners. The OK button, the
 * toolbar home button and the back key all run save, which copies the visible selections and
 * extras into the request and sets it as the result before the activity closes.
 */
package br.com.renrabex.taxifonecliente.feature.calltaxicompany;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;

import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.databinding.NewCallTaxiCompanyActivityBinding;
import br.com.renrabex.taxifonecliente.model.Company;
import br.com.renrabex.taxifonecliente.model.Department;
import br.com.renrabex.taxifonecliente.model.Level1;
import br.com.renrabex.taxifonecliente.model.Level2;
import br.com.renrabex.taxifonecliente.model.Unit;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.util.LangUtil;
import br.com.renrabex.taxifonecliente.util.Preferences;

import java.util.List;

/**
 * Company data for a ride
 */
public class NewCallTaxiCompanyActivity extends AppCompatActivity {

    private static String TAG = NewCallTaxiCompanyActivity.class.getSimpleName();

    /**
     * Intent extra key used both for the request this screen receives and for the edited request
     * it returns.
     */
    public static String EXTRA_CALL_TAXI_REQUEST = NewCallTaxiCompanyActivity.class.getSimpleName() + ".EXTRA_CALL_TAXI_REQUEST";

    private Toolbar toolbar;

    private LinearLayout companyLayout;
    private Spinner companySpinner;

    private TextView level1NameTextView;
    private LinearLayout level1Layout;
    private Spinner level1Spinner;

    private TextView level2NameTextView;
    private LinearLayout level2Layout;
    private Spinner level2Spinner;

    private TextView level3NameTextView;
    private LinearLayout unitLayout;
    private Spinner unitSpinner;

    private TextView level4NameTextView;
    private LinearLayout departmentLayout;
    private Spinner departmentSpinner;

    private TextView level5NameTextView;
    private LinearLayout costCenterLayout;
    private Spinner costCenterSpinner;

    private ViewGroup extra1Layout;
    private TextView extra1TextView;
    private EditText extra1EditText;
    private Spinner extra1Spinner;

    private ViewGroup extra2Layout;
    private TextView extra2TextView;
    private EditText extra2EditText;
    private Spinner extra2Spinner;

    /**
     * Stored account data; its serialized company string supplies the company list.
     */
    private LoginRequest loginRequest;
    /**
     * The request being edited: it comes from the launching intent, drives every preselection
     * step, is filled in by save and is returned as the result.
     */
    private CallTaxiRequest request;
    /**
     * Shared with the bound layout; the set* methods write selections into it and save reads them
     * back.
     */
    private CallTaxiCompanyVM vm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NewCallTaxiCompanyActivityBinding binding = DataBindingUtil.setContentView(this, R.layout.new_call_taxi_company_activity);

        vm = new CallTaxiCompanyVM();

        // The company code is given to the vm before the vm is handed to the binding, so
        // listSectionVisibility already has it when bindings evaluate.
        vm.setCompanyCode(this.getString(R.string.company_code));

        binding.setVm(vm);

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        companyLayout = findViewById(R.id.company_layout);
        companySpinner = findViewById(R.id.company_spinner);

        level1NameTextView = findViewById(R.id.level1NameTextView);
        level1Layout = findViewById(R.id.level1Layout);
        level1Spinner = findViewById(R.id.level1Spinner);

        level2NameTextView = findViewById(R.id.level2NameTextView);
        level2Layout = findViewById(R.id.level2Layout);
        level2Spinner = findViewById(R.id.level2Spinner);

        level3NameTextView = findViewById(R.id.level3NameTextView);
        unitLayout = findViewById(R.id.unitLayout);
        unitSpinner = findViewById(R.id.unitSpinner);

        level4NameTextView = findViewById(R.id.level4NameTextView);
        departmentLayout = findViewById(R.id.departmentLayout);
        departmentSpinner = findViewById(R.id.departmentSpinner);

        level5NameTextView = findViewById(R.id.level5NameTextView);
        costCenterLayout = findViewById(R.id.costCenterLayout);
        costCenterSpinner = findViewById(R.id.costCenterSpinner);

        extra1Layout = findViewById(R.id.extra1Layout);
        extra1TextView = findViewById(R.id.extra1TextView);
        extra1EditText = findViewById(R.id.extra1EditText);
        extra1Spinner = findViewById(R.id.extra1Spinner);

        extra2Layout = findViewById(R.id.extra2Layout);
        extra2TextView = findViewById(R.id.extra2TextView);
        extra2EditText = findViewById(R.id.extra2EditText);
        extra2Spinner = findViewById(R.id.extra2Spinner);

        // Read from preferences under the "account" key.
        loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);

        // Every preselection step and save dereference this request, so the caller is expected to
        // pass one under EXTRA_CALL_TAXI_REQUEST.
        request = (CallTaxiRequest) getIntent().getSerializableExtra(EXTRA_CALL_TAXI_REQUEST);

        ConfigResponse configResponse = Preferences.getConfigResponse();
        // Each level label is replaced by the configured name only when that name is non-empty;
        // otherwise the layout's own text stays.
        if (!LangUtil.isNullOrEmpty(configResponse.getLevel1Name())) {
            level1NameTextView.setText(configResponse.getLevel1Name());
        }
        if (!LangUtil.isNullOrEmpty(configResponse.getLevel2Name())) {
            level2NameTextView.setText(configResponse.getLevel2Name());
        }
        if (!LangUtil.isNullOrEmpty(configResponse.getLevel3Name())) {
            level3NameTextView.setText(configResponse.getLevel3Name());
        }
        if (!LangUtil.isNullOrEmpty(configResponse.getLevel4Name())) {
            level4NameTextView.setText(configResponse.getLevel4Name());
        }
        if (!LangUtil.isNullOrEmpty(configResponse.getLevel5Name())) {
            level5NameTextView.setText(configResponse.getLevel5Name());
        }

        // save sets the result before finish, so the caller receives the edited request.
        findViewById(R.id.okButton).setOnClickListener(view -> {
            save();
            finish();
        });

        // The parsed list goes into the vm before any preselection, so the company spinner has
        // items even if nothing is preselected.
        List<Company> companies = Company.parseCompanies(loginRequest.getEmpresasSerializadas());
        vm.companyListObservable.set(companies);
        // With an empty list, no company or level is preselected.
        if (!companies.isEmpty()) {
            setCompany(companies, Preferences.user.getLoginResponse());
        }
    }

    /**
     * Picks the starting company and starts the cascade. An id from the request wins; if the
     * request has none and a login response exists, the login's default company id is used. Any id
     * that matches nothing falls back to the first company, so with a non-empty list a company is
     * always selected here. Example: request id null, default id 12 and no company "12" give
     * companies.get(0).
     */
    private void setCompany(List<Company> companies, LoginResponse loginResponse) {
        Company company;
        // With no request id and a null login response, the else branch looks up null, which
        // matches no company and so also ends at the first one.
        if (request.getCompanyId() == null && loginResponse != null) {
            if (loginResponse.getEmpresaIdDefault() != null) {
                company = findCompanyById(loginResponse.getEmpresaIdDefault().toString(), companies);
            } else {
                company = null;
            }
        } else {
            company = findCompanyById(request.getCompanyId(), companies);
        }
        if (company == null) {
            company = companies.get(0);
        }
        // companySelect first fills every child list from the company; the steps below then narrow
        // them only as far as matches are found.
        vm.companySelect(company);
        vm.companyListObservable.set(companies);
        if (!LangUtil.isNullOrEmpty(company.getLevel1List())) {
            setLevel1(company.getLevel1List(), loginResponse);
        }
    }

    /**
     * Unlike the company, an unmatched level 1 is left unselected and the cascade stops here, so
     * level1ListObservable keeps the company's list set by companySelect.
     */
    private void setLevel1(List<Level1> level1List, LoginResponse loginResponse) {
        Level1 level1;
        // As in setCompany, a null login response falls through to the request's id.
        if (request.getLevel1Id() == null && loginResponse != null) {
            if (loginResponse.getNivel1IdDefault() != null) {
                level1 = findLevel1ById(loginResponse.getNivel1IdDefault(), level1List);
            } else {
                level1 = null;
            }
        } else {
            level1 = findLevel1ById(request.getLevel1Id(), level1List);
        }
        if (level1 != null) {
            vm.level1Observable.set(level1);
            vm.level1ListObservable.set(level1List);
            if (!LangUtil.isNullOrEmpty(level1.level2List)) {
                setLevel2(level1.level2List, loginResponse);
            }
        }
    }

    /**
     * Same rule as setLevel1, one level down: the request's level 2 id or the login default, with
     * no fallback; a match passes its units on to setUnit.
     */
    private void setLevel2(List<Level2> level2List, LoginResponse loginResponse) {
        Level2 level2;
        if (request.getLevel2Id() == null && loginResponse != null) {
            if (loginResponse.getNivel2IdDefault() != null) {
                level2 = findLevel2ById(loginResponse.getNivel2IdDefault(), level2List);
            } else {
                level2 = null;
            }
        } else {
            level2 = findLevel2ById(request.getLevel2Id(), level2List);
        }
        if (level2 != null) {
            vm.level2Observable.set(level2);
            vm.level2ListObservable.set(level2List);
            if (!LangUtil.isNullOrEmpty(level2.unitList)) {
                setUnit(level2.unitList, loginResponse);
            }
        }
    }

    /**
     * The unit id comes from the request's centroCustoUnidadeId or the login's default unit; a
     * match passes its departments on to setDepartment.
     */
    private void setUnit(List<Unit> unitList, LoginResponse loginResponse) {
        Unit unit;
        if (request.getCentroCustoUnidadeId() == null && loginResponse != null) {
            if (loginResponse.getUnidadeIdDefault() != null) {
                unit = findUnitById(loginResponse.getUnidadeIdDefault(), unitList);
            } else {
                unit = null;
            }
        } else {
            unit = findUnitById(request.getCentroCustoUnidadeId(), unitList);
        }
        if (unit != null) {
            vm.unitObservable.set(unit);
            vm.unitListObservable.set(unitList);
            if (!LangUtil.isNullOrEmpty(unit.departments)) {
                setDepartment(unit.departments, loginResponse);
            }
        }
    }

    /**
     * Same selection rule for departments; a match passes its cost centers on to setCostCenter.
     */
    private void setDepartment(List<Department> departmentList, LoginResponse loginResponse) {
        Department department;
        if (request.getCentroCustoDepartamentoId() == null && loginResponse != null) {
            if (loginResponse.getDepartamentoIdDefault() != null) {
                department = findDepartmentById(loginResponse.getDepartamentoIdDefault(), departmentList);
            } else {
                department = null;
            }
        } else {
            department = findDepartmentById(request.getCentroCustoDepartamentoId(), departmentList);
        }
        if (department != null) {
            vm.departmentObservable.set(department);
            vm.departmentListObservable.set(departmentList);
            if (!LangUtil.isNullOrEmpty(department.costCenters)) {
                setCostCenter(department.costCenters, loginResponse);
            }
        }
    }

    /**
     * Cost centers are plain strings, so the choice is checked with contains instead of an id
     * lookup; a request or default value absent from the list selects nothing.
     */
    private void setCostCenter(List<String> costCenterList, LoginResponse loginResponse) {
        String costCenter;
        if (request.getCentroCusto() == null && loginResponse != null) {
            if (loginResponse.getCentroCustoDefault() != null && costCenterList.contains(loginResponse.getCentroCustoDefault())) {
                costCenter = loginResponse.getCentroCustoDefault();
            } else {
                costCenter = null;
            }
        } else {
            if (costCenterList.contains(request.getCentroCusto())) {
                costCenter = request.getCentroCusto();
            } else {
                costCenter = null;
            }
        }
        // With no choice, costCenterListObservable is not set here and keeps the company's cost
        // centers from companySelect.
        if (costCenter != null) {
            // The spinner matches its items by reference, so the list's own element is selected.
            vm.costCenterObservable.set(costCenterList.get(costCenterList.indexOf(costCenter)));
            vm.costCenterListObservable.set(costCenterList);
        }
    }

    /**
     * Linear search by equals on each element's id; returns the first match, or null when none
     * matches, including when the id passed in is null.
     */
    private Level1 findLevel1ById(Long level1Id, List<Level1> level1s) {
        for (Level1 level1 : level1s) {
            if (level1.id.equals(level1Id)) {
                return level1;
            }
        }
        return null;
    }

    private Level2 findLevel2ById(Long level2Id, List<Level2> level2s) {
        for (Level2 level2 : level2s) {
            if (level2.id.equals(level2Id)) {
                return level2;
            }
        }
        return null;
    }

    /**
     * Company ids are strings, which is why setCompany converts the login's default id with
     * toString before calling this.
     */
    private Company findCompanyById(String companyId, List<Company> companies) {
        for (Company company : companies) {
            if (company.getId().equals(companyId)) {
                return company;
            }
        }
        return null;
    }

    private Unit findUnitById(Long unitId, List<Unit> units) {
        for (Unit unit : units) {
            if (unit.id.equals(unitId)) {
                return unit;
            }
        }
        return null;
    }

    private Department findDepartmentById(Long departmentId, List<Department> departments) {
        // The only finder that accepts a null or empty list, returning null for it.
        if (!LangUtil.isNullOrEmpty(departments)) {
            for (Department department : departments) {
                if (department.id.equals(departmentId)) {
                    return department;
                }
            }
        }
        return null;
    }

    /**
     * Copies the vm's current selections into the request and sets the request as the activity
     * result with RESULT_OK. A level is taken only from a section whose layout is VISIBLE; a
     * hidden section writes null even if the vm still holds a pick. Extras are written only when
     * the company shows them.
     */
    private void save() {
        String companyId;
        Long level1Id, level2Id, unitId, departmentId;
        String costCenter;
        String extra1, extra2;

        Company company = vm.companyObservable.get();
        // onCreate selects a company only when the company list is not empty; without one the
        // request keeps its company and extras.
        if (company != null) {
            request.setCompanyName(company.getName());

            companyId = company.getId();
            request.setCompanyId(companyId);
        }

        // Example: with level1Layout GONE, setLevel1Id receives null whatever level1Observable
        // holds.
        if (level1Layout.getVisibility() == View.VISIBLE) {
            Level1 level1 = vm.level1Observable.get();
            if (level1 != null) {
                level1Id = level1.id;
            } else {
                level1Id = null;
            }
        } else {
            level1Id = null;
        }
        request.setLevel1Id(level1Id);

        if (level2Layout.getVisibility() == View.VISIBLE) {
            Level2 level2 = vm.level2Observable.get();
            if (level2 != null) {
                level2Id = level2.id;
            } else {
                level2Id = null;
            }
        } else {
            level2Id = null;
        }
        request.setLevel2Id(level2Id);

        if (unitLayout.getVisibility() == View.VISIBLE) {
            Unit unit = vm.unitObservable.get();
            if (unit != null) {
                unitId = unit.id;
            } else {
                unitId = null;
            }
        } else {
            unitId = null;
        }
        request.setCentroCustoUnidadeId(unitId);

        if (departmentLayout.getVisibility() == View.VISIBLE) {
            Department department = vm.departmentObservable.get();
            if (department != null) {
                departmentId = department.id;
            } else {
                departmentId = null;
            }
        } else {
            departmentId = null;
        }
        request.setCentroCustoDepartamentoId(departmentId);

        // The cost center is stored as the string itself, not as an id.
        if (costCenterLayout.getVisibility() == View.VISIBLE) {
            costCenter = vm.costCenterObservable.get();
        } else {
            costCenter = null;
        }
        request.setCentroCusto(costCenter);

        // Extra 1 comes from the free-text field when the company has no extra1 list, otherwise
        // from the spinner; a spinner entry equal to R.string.select, ignoring case, means no
        // choice and is stored as null.
        if (company != null && company.isShowExtra1()) {
            if (LangUtil.isNullOrEmpty(company.getExtra1List())) {
                extra1 = extra1EditText.getText().toString();
            } else {
                extra1 = ((String) extra1Spinner.getSelectedItem());
                if (extra1.equalsIgnoreCase(getString(R.string.select))) {
                    extra1 = null;
                }
            }
            request.setExtra1(extra1);
        }

        // Extra 2 follows the same rule with its own list, text field and spinner.
        if (company != null && company.isShowExtra2()) {
            if (LangUtil.isNullOrEmpty(company.getExtra2List())) {
                extra2 = extra2EditText.getText().toString();
            } else {
                extra2 = ((String) extra2Spinner.getSelectedItem());
                if (extra2.equalsIgnoreCase(getString(R.string.select))) {
                    extra2 = null;
                }
            }
            request.setExtra2(extra2);
        }

        // Runs after every field is written and before the result intent is built, so the returned
        // request already reflects any cleared payment.
        clearPaymentIfRequestTypeChanged();

        Intent intent = new Intent();
        intent.putExtra(EXTRA_CALL_TAXI_REQUEST, request);
        setResult(RESULT_OK, intent);
    }

    /**
     * Reads the request extra from the launching intent again and compares its request type with
     * the edited request's through LangUtil.equals; when they differ, the payment is set to null.
     */
    private void clearPaymentIfRequestTypeChanged() {
        CallTaxiRequest oldRequest = (CallTaxiRequest) getIntent().getSerializableExtra(EXTRA_CALL_TAXI_REQUEST);
        if (!LangUtil.equals(oldRequest.getRequestType(), request.getRequestType())) {
            request.setPayment(null);
        }
    }

    /**
     * Only saves; each caller finishes the activity itself.
     */
    private void goBack() {
        save();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow, enabled in onCreate, saves and finishes just like the OK button.
        if (item.getItemId() == android.R.id.home) {
            goBack();
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // the result must be set before the activity finishes
        goBack();
        super.onBackPressed();
    }
}
