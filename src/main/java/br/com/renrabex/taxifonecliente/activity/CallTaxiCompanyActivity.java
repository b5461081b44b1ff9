/*
 * Edits the company billing details of a taxi call: company, unit, department, cost center and two
 * company-defined extra fields. onCreate reads the stored account, parses its companies, takes the
 * CallTaxiRequest from the intent, fills in defaults from the login response and then builds the
 * company spinner. The company, unit and department spinner listeners cascade: each selection
 * rebuilds the rows below it from the chosen item and preselects what the request already holds.
 * The OK button, the toolbar up arrow and the back key all call save, which copies the visible
 * choices into the request and returns it with RESULT_OK.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.model.Company;
import br.com.renrabex.taxifonecliente.model.Department;
import br.com.renrabex.taxifonecliente.model.Unit;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.util.LangUtil;
import br.com.renrabex.taxifonecliente.util.Preferences;

import java.util.ArrayList;
import java.util.List;

public class CallTaxiCompanyActivity extends AppCompatActivity {

    private static String TAG = "CallTaxiCompanyActivity";
    /**
     * Serves as the key for both the incoming request extra and the request returned in the result
     * intent.
     */
    public static String EXTRA_CALL_TAXI_REQUEST = CallTaxiCompanyActivity.class.getSimpleName() + ".EXTRA_CALL_TAXI_REQUEST";

    private Toolbar toolbar;

    private LinearLayout companyLayout;
    private Spinner companySpinner;

    private LinearLayout level1Layout;
    private Spinner level1Spinner;

    private LinearLayout level2Layout;
    private Spinner level2Spinner;

    private LinearLayout unitLayout;
    private Spinner unitSpinner;

    private LinearLayout departmentLayout;
    private Spinner departmentSpinner;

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
     * Stored account. Its serialized company string is parsed in onCreate and parsed again in
     * save.
     */
    private LoginRequest loginRequest;
    /**
     * The request being edited. The show methods read it to preselect rows, and
     * setDefaultCostCenter and save write to it.
     */
    private CallTaxiRequest request;
    /**
     * Companies in the same order as the company spinner entries built by showCompany, so a
     * spinner position can index this list directly.
     */
    private List<Company> companies;
    private ConfigResponse config;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.call_taxi_company_activity);
        setSupportActionBar(toolbar = findViewById(R.id.actionbar_toolbar));
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        companyLayout = findViewById(R.id.company_layout);
        companySpinner = findViewById(R.id.company_spinner);

        level1Layout = findViewById(R.id.level1Layout);
        level1Spinner = findViewById(R.id.level1Spinner);

        level2Layout = findViewById(R.id.level2Layout);
        level2Spinner = findViewById(R.id.level2Spinner);

        unitLayout = findViewById(R.id.unitLayout);
        unitSpinner = findViewById(R.id.unitSpinner);

        departmentLayout = findViewById(R.id.departmentLayout);
        departmentSpinner = findViewById(R.id.departmentSpinner);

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

        config = Preferences.getConfigResponse();
        // A stored account and a request extra are both required here, because both are
        // dereferenced below without checks.
        loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);
        request = (CallTaxiRequest) this.getIntent().getSerializableExtra(EXTRA_CALL_TAXI_REQUEST);

        this.companies = Company.parseCompanies(loginRequest.getEmpresasSerializadas());

        // Company spinner positions line up with this.companies because showCompany adds the
        // adapter entries in list order.
        companySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showSelectedCompany(companies.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The unit adapter is built from the current company's getUnits(), so the position maps
        // straight into that list.
        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final Company company = companies.get(companySpinner.getSelectedItemPosition());
                showSelectedUnit(company.getUnits().get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Works out the unit through the company and unit spinner positions, then indexes that
        // unit's departments, which back the department adapter.
        departmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final Company company = companies.get(companySpinner.getSelectedItemPosition());
                final Unit unit = company.getUnits().get(unitSpinner.getSelectedItemPosition());
                showSelectedDepartment(unit.departments.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final View okButton = findViewById(R.id.okButton);
        // save sets the result intent before finish, so the caller receives the edited request.
        okButton.setOnClickListener(view -> {
            save();
            finish();
        });

        // Must run before showCompany, because showCompany and the cascading show methods
        // preselect from the ids that this call may write into the request.
        setDefaultCostCenter();
        showCompany();
    }

    /**
     * Fills in company, unit, department and cost center defaults from the login response, but
     * only when the request arrives without a company. Each step returns as soon as a default is
     * missing or not found, so only a prefix of the chain is applied. Example: default company 7
     * has no cost centers but has units, and the default unit is 3 with no default department; the
     * request ends with company "7" and unit 3 only.
     */
    private void setDefaultCostCenter() {
        try {
            final LoginResponse loginResponse = Preferences.user.getLoginResponse();

            //se já inicializou a tela com alguma empresa selecionada não deve definir o centro de custo default
            if (!LangUtil.isNullOrEmpty(request.getCompanyId())) {
                return;
            }

            if (loginResponse.getEmpresaIdDefault() == null) {
                return;
            }

            final Company company = findCompanyById(loginResponse.getEmpresaIdDefault(), this.companies);
            if (company == null) {
                return;
            }

            // From here on the request holds the default company even if a later step stops early.
            request.setCompanyId(loginResponse.getEmpresaIdDefault().toString());

            // Company-level cost centers are used only when there is no default unit. The method
            // returns here whether or not the default cost center was accepted. It is accepted
            // only when the request has none and the company's list contains it.
            if (!LangUtil.isNullOrEmpty(company.getCostCenters()) && loginResponse.getUnidadeIdDefault() == null) {
                if (LangUtil.isNullOrEmpty(request.getCentroCusto())
                        && !LangUtil.isNullOrEmpty(loginResponse.getCentroCustoDefault())
                        && company.getCostCenters().contains(loginResponse.getCentroCustoDefault())) {

                    request.setCentroCusto(loginResponse.getCentroCustoDefault());
                }
                return;
            }

            if (LangUtil.isNullOrEmpty(company.getUnits())) {
                return;
            }

            // A unit already in the request is kept, and without a default unit nothing deeper can
            // be chosen.
            if (request.getCentroCustoUnidadeId() != null || loginResponse.getUnidadeIdDefault() == null) {
                return;
            }

            final Unit unit = findUnitById(loginResponse.getUnidadeIdDefault(), company.getUnits());
            if (unit == null) {
                return;
            }

            request.setCentroCustoUnidadeId(unit.id);

            if (request.getCentroCustoDepartamentoId() != null || loginResponse.getDepartamentoIdDefault() == null) {
                return;
            }

            final Department department = findDepartmentById(loginResponse.getDepartamentoIdDefault(), unit.departments);
            if (department == null) {
                return;
            }

            request.setCentroCustoDepartamentoId(department.id);

            // Same acceptance rule as at company level, but it checks the department's own cost
            // center list.
            if (LangUtil.isNullOrEmpty(request.getCentroCusto())
                    && !LangUtil.isNullOrEmpty(loginResponse.getCentroCustoDefault())
                    && department.costCenters.contains(loginResponse.getCentroCustoDefault())) {

                request.setCentroCusto(loginResponse.getCentroCustoDefault());
            }

        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);
        }
    }


    /**
     * Company ids are strings, so the Long is compared through its decimal text; for example, 42
     * matches "42".
     */
    private Company findCompanyById(final Long id, final List<Company> companies) {
        for (final Company company : companies) {
            if (company.getId().equals(id.toString())) {
                return company;
            }
        }
        return null;
    }

    /**
     * The caller has already returned when the company's unit list is null or empty.
     */
    private Unit findUnitById(final Long id, final List<Unit> units) {
        for (final Unit unit : units) {
            if (unit.id.equals(id)) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Returns null for a null or empty department list, so units without departments simply end
     * the default chain.
     */
    private Department findDepartmentById(final Long id, final List<Department> departments) {
        if (LangUtil.isNullOrEmpty(departments)) {
            return null;
        }

        for (final Department department : departments) {
            if (department.id.equals(id)) {
                return department;
            }
        }
        return null;
    }

    /**
     * Copies only the sections that are currently visible; hidden sections keep whatever the
     * request already had, including defaults. Companies are parsed again from the account, and
     * the company spinner position indexes that fresh list, which relies on it having the same
     * order as this.companies.
     */
    private void save() {
        List<Company> companies = Company.parseCompanies(loginRequest.getEmpresasSerializadas());
        // With no companies, nothing is copied, but the result is still set below.
        if (!companies.isEmpty()) {

            Company company = companies.get(companySpinner.getSelectedItemPosition());
            request.setCompanyName(company.getName());
            request.setCompanyId(company.getId());

            if (unitLayout.getVisibility() == View.VISIBLE) {
                // The unit adapter holds Unit objects, so the selected item can be cast directly.
                Unit unit = (Unit) unitSpinner.getSelectedItem();
                request.setCentroCustoUnidadeId(unit.id);
            }

            if (departmentLayout.getVisibility() == View.VISIBLE) {
                Department department = (Department) departmentSpinner.getSelectedItem();
                request.setCentroCustoDepartamentoId(department.id);
            }

            if (costCenterLayout.getVisibility() == View.VISIBLE) {
                request.setCentroCusto((String) costCenterSpinner.getSelectedItem());
            }

            if (company.isShowExtra1()) {
                if (LangUtil.isNullOrEmpty(company.getExtra1List())) {
                    request.setExtra1(extra1EditText.getText().toString());
                } else {
                    String extra1 = (String) extra1Spinner.getSelectedItem();
                    // Entry 0 of each extra spinner is the localized "select" placeholder added in
                    // showSelectedCompany. Choosing it stores null instead of the placeholder
                    // text.
                    if (extra1.equalsIgnoreCase(getString(R.string.select))) {
                        extra1 = null;
                    }
                    request.setExtra1(extra1);
                }
            }

            if (company.isShowExtra2()) {
                if (LangUtil.isNullOrEmpty(company.getExtra2List())) {
                    request.setExtra2(extra2EditText.getText().toString());
                } else {
                    String extra2 = (String) extra2Spinner.getSelectedItem();
                    if (extra2.equalsIgnoreCase(getString(R.string.select))) {
                        extra2 = null;
                    }
                    request.setExtra2(extra2);
                }
            }

        }

        // Runs after the fields are copied and before the result intent is built, so the returned
        // request already reflects the payment reset.
        clearPaymentIfRequestTypeChanged();
        final Intent intent = new Intent();
        intent.putExtra(EXTRA_CALL_TAXI_REQUEST, request);
        setResult(Activity.RESULT_OK, intent);
    }


    //se o request type mudou em outro tela
    private void clearPaymentIfRequestTypeChanged() {

        // Reads the request as it arrived in the launching intent. When its request type differs
        // from the edited request's, the payment is set to null so that a payment chosen under the
        // other type is not returned.
        CallTaxiRequest requestOld = (CallTaxiRequest) this.getIntent().getSerializableExtra(EXTRA_CALL_TAXI_REQUEST);

        if (!LangUtil.equals(requestOld.getRequestType(), request.getRequestType())) {
            this.request.setPayment(null);
        }
    }


    /**
     * Builds the company spinner and shows the rows of the starting company. The company row is
     * hidden when there is exactly one company; that company is then shown and selected, since
     * there is nothing to choose.
     */
    private void showCompany() {

        companyLayout.setVisibility(companies.size() == 1 ? View.GONE : View.VISIBLE);

        final List<String> companyIds = new ArrayList<>();
        final List<String> companyNames = new ArrayList<>();

        for (Company company : companies) {
            companyIds.add(company.getId());
            companyNames.add(company.getName());
        }
        ArrayAdapter<String> companyAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, companyNames.toArray(new String[0]));
        companyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        companySpinner.setAdapter(companyAdapter);

        // With no company in the request (null or empty) and several companies, no selection is
        // forced here. Whatever the spinner reports through its listener decides what is shown.
        if (LangUtil.isNullOrEmpty(request.getCompanyId())) {
            if (companies.size() == 1) {
                showSelectedCompany(companies.get(0));
                companySpinner.setSelection(0);
            }
        } else {
            // Ids are matched as strings. The request's company must be one of the account's
            // companies: otherwise indexOf gives -1 and companies.get throws.
            int index = companyIds.indexOf(String.valueOf(request.getCompanyId()));
            // Called directly so the dependent rows are filled for this company right away, before
            // setSelection is applied.
            showSelectedCompany(companies.get(index));
            companySpinner.setSelection(index);
        }
    }


    /**
     * Sets up the extra fields and the unit or cost center rows for one company. Each extra is a
     * free-text field when the company has no value list. Otherwise it is a spinner whose first
     * entry is the placeholder. Example: a list ["A","B"] gives entries [select, A, B], and a
     * request value "B" selects position 2.
     */
    private void showSelectedCompany(Company company) {

        if (company.isShowExtra1()) {
            extra1Layout.setVisibility(View.VISIBLE);
            extra1TextView.setText(company.getExtra1());
            if (LangUtil.isNullOrEmpty(company.getExtra1List())) {
                extra1EditText.setVisibility(View.VISIBLE);
                extra1Spinner.setVisibility(View.GONE);

                // A null extra leaves whatever text the field already holds.
                if (request.getExtra1() != null) {
                    extra1EditText.setText(request.getExtra1());
                }

            } else {
                extra1EditText.setVisibility(View.GONE);
                extra1Spinner.setVisibility(View.VISIBLE);

                final List<String> list = new ArrayList<>();
                list.add(getString(R.string.select));
                list.addAll(company.getExtra1List());
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list.toArray(new String[0]));
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                extra1Spinner.setAdapter(adapter);

                if (request.getExtra1() != null) {
                    extra1Spinner.setSelection(list.indexOf(String.valueOf(request.getExtra1())));
                }
            }
        } else {
            extra1Layout.setVisibility(View.GONE);
        }

        if (company.isShowExtra2()) {
            extra2Layout.setVisibility(View.VISIBLE);
            extra2TextView.setText(company.getExtra2());
            if (LangUtil.isNullOrEmpty(company.getExtra2List())) {
                extra2EditText.setVisibility(View.VISIBLE);
                extra2Spinner.setVisibility(View.GONE);

                if (request.getExtra2() != null) {
                    extra2EditText.setText(request.getExtra2());
                }

            } else {
                extra2EditText.setVisibility(View.GONE);
                extra2Spinner.setVisibility(View.VISIBLE);

                final List<String> list = new ArrayList<>();
                list.add(getResources().getString(R.string.select));
                list.addAll(company.getExtra2List());
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list.toArray(new String[0]));
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                extra2Spinner.setAdapter(adapter);

                if (request.getExtra2() != null) {
                    extra2Spinner.setSelection(list.indexOf(String.valueOf(request.getExtra2())));
                }
            }
        } else {
            extra2Layout.setVisibility(View.GONE);
        }

        // With units, only the unit row is set up here; the department and cost center rows are
        // updated by the unit spinner listener that showSelectedUnit serves.
        if (company.isShowUnits()) {
            unitLayout.setVisibility(View.VISIBLE);
            ArrayAdapter<Unit> unitAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, company.getUnits().toArray(new Unit[0]));
            unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            unitSpinner.setAdapter(unitAdapter);

            if (request.getCentroCustoUnidadeId() != null) {
                // Finds the position by building a Unit from the stored id, so the match depends
                // on Unit.equals.
                final int index = company.getUnits().indexOf(new Unit(request.getCentroCustoUnidadeId()));
                unitSpinner.setSelection(index);
            }
        } else {
            // Without units, the department row is hidden, and cost centers come straight from the
            // company list when it has any.
            unitLayout.setVisibility(View.GONE);
            departmentLayout.setVisibility(View.GONE);
            if (LangUtil.isNullOrEmpty(company.getCostCenters())) {
                costCenterLayout.setVisibility(View.GONE);
            } else {
                costCenterLayout.setVisibility(View.VISIBLE);
                ArrayAdapter<String> costCenterAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, company.getCostCenters().toArray(new String[0]));
                costCenterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                costCenterSpinner.setAdapter(costCenterAdapter);

                if (request.getCentroCusto() != null) {
                    final int index = company.getCostCenters().indexOf(String.valueOf(request.getCentroCusto()));
                    costCenterSpinner.setSelection(index);
                }
            }
        }
    }

    /**
     * A unit with departments shows the department row and preselects the request's department;
     * the department listener then fills the cost centers. A unit without departments hides both
     * rows, so save copies neither.
     */
    private void showSelectedUnit(Unit unit) {

        if (!LangUtil.isNullOrEmpty(unit.departments)) {
            departmentLayout.setVisibility(View.VISIBLE);
            ArrayAdapter<Department> departmentAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, unit.departments.toArray(new Department[0]));
            departmentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            departmentSpinner.setAdapter(departmentAdapter);

            if (request.getCentroCustoDepartamentoId() != null) {
                // Matching depends on Department.equals, with a Department built from the stored
                // id.
                final int index = unit.departments.indexOf(new Department(request.getCentroCustoDepartamentoId()));
                departmentSpinner.setSelection(index);
            }
        } else {
            departmentLayout.setVisibility(View.GONE);
            costCenterLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Cost centers at this level come from the chosen department, not from the company. An empty
     * list hides the row, so save leaves the request's cost center unchanged.
     */
    private void showSelectedDepartment(Department department) {
        if (LangUtil.isNullOrEmpty(department.costCenters)) {
            costCenterLayout.setVisibility(View.GONE);
        } else {
            costCenterLayout.setVisibility(View.VISIBLE);
            ArrayAdapter<String> costCenterAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, department.costCenters.toArray(new String[0]));
            costCenterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            costCenterSpinner.setAdapter(costCenterAdapter);

            if (request.getCentroCusto() != null) {
                final int index = department.costCenters.indexOf(String.valueOf(request.getCentroCusto()));
                costCenterSpinner.setSelection(index);
            }
        }
    }

    /**
     * Only sets the result; each caller finishes the activity itself.
     */
    private void goBack() {
        save();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            goBack();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // the result must be set before the activity finishes
        goBack();
        super.onBackPressed();
    }
}
