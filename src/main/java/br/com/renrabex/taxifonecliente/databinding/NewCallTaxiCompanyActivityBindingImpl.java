/*
 * Binds the taxi-company call screen's layout to a CallTaxiCompanyVM. It reads the view model's
 * observable fields, shows or hides the company, level, unit, department, cost-center and extra
 * sections, fills their spinners, and sends spinner selections back to the view model. Changes
 * arrive through setVm or onFieldChange, which set bits in mDirtyFlags under synchronized(this)
 * and ask for a rebind. executeBindings later takes and clears those bits and updates only the
 * views whose bits are set. Each of the twelve observed fields has a local id 0–11 with bit 1
 * shifted left by that id; 0x1000 marks a new view model and 0x4000 a full rebind.
 */
package br.com.renrabex.taxifonecliente.databinding;

import android.view.View;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ObservableField;
import androidx.databinding.adapters.AdapterViewBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import br.com.renrabex.taxifonecliente.teletaxiPop.BR;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.feature.calltaxicompany.CallTaxiCompanyVM;
import br.com.renrabex.taxifonecliente.model.Company;
import br.com.renrabex.taxifonecliente.model.Department;
import br.com.renrabex.taxifonecliente.model.Level1;
import br.com.renrabex.taxifonecliente.model.Level2;
import br.com.renrabex.taxifonecliente.model.Unit;
import br.com.renrabex.taxifonecliente.util.LangUtil;
import br.com.renrabex.taxifonecliente.util.SpinnerOptionBinding;

import java.util.List;

/**
 * Implementing OnItemSelected.Listener lets each spinner callback object built in the constructor
 * route its event back here, tagged with its own source id.
 */
public class NewCallTaxiCompanyActivityBindingImpl extends NewCallTaxiCompanyActivityBinding implements br.com.renrabex.taxifonecliente.generated.callback.OnItemSelected.Listener {

    /**
     * Null because this layout includes no other layouts; it is passed unchanged to mapBindings.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps the ids of views that are referenced but have no bound expression to slots 21–27 of the
     * bindings array, after the bound views in slots 0–20.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // These slot numbers must match the indexes the private constructor reads; for example
        // okButton goes to slot 27 and is cast to Button there.
        sViewsWithIds.put(R.id.actionbar_toolbar, 21);
        sViewsWithIds.put(R.id.level1NameTextView, 22);
        sViewsWithIds.put(R.id.level2NameTextView, 23);
        sViewsWithIds.put(R.id.level3NameTextView, 24);
        sViewsWithIds.put(R.id.level4NameTextView, 25);
        sViewsWithIds.put(R.id.level5NameTextView, 26);
        sViewsWithIds.put(R.id.okButton, 27);
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    // listeners
    @Nullable
    private final br.com.renrabex.taxifonecliente.generated.callback.OnItemSelected mCallback6;
    @Nullable
    private final br.com.renrabex.taxifonecliente.generated.callback.OnItemSelected mCallback2;
    @Nullable
    private final br.com.renrabex.taxifonecliente.generated.callback.OnItemSelected mCallback5;
    @Nullable
    private final br.com.renrabex.taxifonecliente.generated.callback.OnItemSelected mCallback1;
    @Nullable
    private final br.com.renrabex.taxifonecliente.generated.callback.OnItemSelected mCallback4;
    @Nullable
    private final br.com.renrabex.taxifonecliente.generated.callback.OnItemSelected mCallback3;

    /**
     * mapBindings walks the root view tree into a 28-slot array, 21 bound slots 0–20 plus 7
     * id-only slots 21–27, and the private constructor takes the views from it.
     */
    public NewCallTaxiCompanyActivityBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 28, sIncludes, sViewsWithIds));
    }
    private NewCallTaxiCompanyActivityBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, android.view.View root, Object[] bindings) {
        // The 12 passed to super is the number of observed local fields, matching ids 0–11 in
        // onFieldChange; each cast must agree with the view type at its slot.
        super(bindingComponent, root, 12
            , (android.view.View) bindings[21]
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.Spinner) bindings[2]
            , (android.widget.LinearLayout) bindings[11]
            , (android.widget.Spinner) bindings[12]
            , (android.widget.LinearLayout) bindings[9]
            , (android.widget.Spinner) bindings[10]
            , (android.widget.EditText) bindings[15]
            , (android.widget.LinearLayout) bindings[13]
            , (android.widget.Spinner) bindings[16]
            , (android.widget.TextView) bindings[14]
            , (android.widget.EditText) bindings[19]
            , (android.widget.LinearLayout) bindings[17]
            , (android.widget.Spinner) bindings[20]
            , (android.widget.TextView) bindings[18]
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.TextView) bindings[22]
            , (android.widget.Spinner) bindings[4]
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.TextView) bindings[23]
            , (android.widget.Spinner) bindings[6]
            , (android.widget.TextView) bindings[24]
            , (android.widget.TextView) bindings[25]
            , (android.widget.TextView) bindings[26]
            , (android.widget.Button) bindings[27]
            , (android.widget.LinearLayout) bindings[7]
            , (android.widget.Spinner) bindings[8]
            );
        // The tag of each bound view is cleared once the view has been picked out of the mapped
        // array into its field.
        this.companyLayout.setTag(null);
        this.companySpinner.setTag(null);
        this.costCenterLayout.setTag(null);
        this.costCenterSpinner.setTag(null);
        this.departmentLayout.setTag(null);
        this.departmentSpinner.setTag(null);
        this.extra1EditText.setTag(null);
        this.extra1Layout.setTag(null);
        this.extra1Spinner.setTag(null);
        this.extra1TextView.setTag(null);
        this.extra2EditText.setTag(null);
        this.extra2Layout.setTag(null);
        this.extra2Spinner.setTag(null);
        this.extra2TextView.setTag(null);
        this.level1Layout.setTag(null);
        this.level1Spinner.setTag(null);
        this.level2Layout.setTag(null);
        this.level2Spinner.setTag(null);
        // The root LinearLayout at slot 0 has no field in the superclass, so this class keeps it.
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.unitLayout.setTag(null);
        this.unitSpinner.setTag(null);
        // setRootTag stores this binding on the root view so the binding can be found again from
        // that view.
        setRootTag(root);
        // listeners
        mCallback6 = new br.com.renrabex.taxifonecliente.generated.callback.OnItemSelected(this, 6);
        // Source ids: 1 company, 2 level1, 3 level2, 4 unit, 5 department, 6 cost center; the same
        // numbers pick the handler in _internalCallbackOnItemSelected and the spinner in
        // executeBindings.
        mCallback2 = new br.com.renrabex.taxifonecliente.generated.callback.OnItemSelected(this, 2);
        mCallback5 = new br.com.renrabex.taxifonecliente.generated.callback.OnItemSelected(this, 5);
        mCallback1 = new br.com.renrabex.taxifonecliente.generated.callback.OnItemSelected(this, 1);
        mCallback4 = new br.com.renrabex.taxifonecliente.generated.callback.OnItemSelected(this, 4);
        mCallback3 = new br.com.renrabex.taxifonecliente.generated.callback.OnItemSelected(this, 3);
        // This replaces the all-ones starting value with 0x4000, the only bit that makes
        // executeBindings attach the spinner listeners, and requests the first pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4000L;
        }
        // Asks for a later executeBindings pass instead of updating the views here.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts, including the all-ones starting value before the constructor's
            // invalidateAll runs.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.vm == variableId) {
            setVm((CallTaxiCompanyVM) variable);
        }
        else if (BR.companySpinnerAdapter == variableId) {
            setCompanySpinnerAdapter((ArrayAdapter) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Sets bit 0x1000, which every field block in executeBindings tests, so a new view model makes
     * every observable be read and registered again. The spinner listeners are not reattached,
     * because the callbacks look up mVm when an event fires.
     */
    public void setVm(@Nullable CallTaxiCompanyVM Vm) {
        this.mVm = Vm;
        synchronized(this) {
            mDirtyFlags |= 0x1000L;
        }
        // Notifies observers of this binding's vm property, then requestRebind asks for the pass
        // that reads the new model.
        notifyPropertyChanged(BR.vm);
        super.requestRebind();
    }
    public void setCompanySpinnerAdapter(@Nullable ArrayAdapter CompanySpinnerAdapter) {
        this.mCompanySpinnerAdapter = CompanySpinnerAdapter;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeVmLevel1Observable((androidx.databinding.ObservableField<br.com.renrabex.taxifonecliente.model.Level1>) object, fieldId);
            case 1 :
                return onChangeVmLevel2Observable((androidx.databinding.ObservableField<br.com.renrabex.taxifonecliente.model.Level2>) object, fieldId);
            case 2 :
                return onChangeVmCompanyObservable((androidx.databinding.ObservableField<br.com.renrabex.taxifonecliente.model.Company>) object, fieldId);
            case 3 :
                return onChangeVmUnitListObservable((androidx.databinding.ObservableField<java.util.List<br.com.renrabex.taxifonecliente.model.Unit>>) object, fieldId);
            case 4 :
                return onChangeVmCompanyListObservable((androidx.databinding.ObservableField<java.util.List<br.com.renrabex.taxifonecliente.model.Company>>) object, fieldId);
            case 5 :
                return onChangeVmUnitObservable((androidx.databinding.ObservableField<br.com.renrabex.taxifonecliente.model.Unit>) object, fieldId);
            case 6 :
                return onChangeVmLevel1ListObservable((androidx.databinding.ObservableField<java.util.List<br.com.renrabex.taxifonecliente.model.Level1>>) object, fieldId);
            case 7 :
                return onChangeVmDepartmentObservable((androidx.databinding.ObservableField<br.com.renrabex.taxifonecliente.model.Department>) object, fieldId);
            case 8 :
                return onChangeVmCostCenterListObservable((androidx.databinding.ObservableField<java.util.List<java.lang.String>>) object, fieldId);
            case 9 :
                return onChangeVmLevel2ListObservable((androidx.databinding.ObservableField<java.util.List<br.com.renrabex.taxifonecliente.model.Level2>>) object, fieldId);
            case 10 :
                return onChangeVmDepartmentListObservable((androidx.databinding.ObservableField<java.util.List<br.com.renrabex.taxifonecliente.model.Department>>) object, fieldId);
            case 11 :
                return onChangeVmCostCenterObservable((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeVmLevel1Observable(androidx.databinding.ObservableField<br.com.renrabex.taxifonecliente.model.Level1> VmLevel1Observable, int fieldId) {
        // Only a whole-object notification (BR._all), which ObservableField sends when its value
        // is set, marks the bit; any other fieldId returns false and changes nothing. The eleven
        // handlers below follow the same pattern with their own bit.
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeVmLevel2Observable(androidx.databinding.ObservableField<br.com.renrabex.taxifonecliente.model.Level2> VmLevel2Observable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeVmCompanyObservable(androidx.databinding.ObservableField<br.com.renrabex.taxifonecliente.model.Company> VmCompanyObservable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeVmUnitListObservable(androidx.databinding.ObservableField<java.util.List<br.com.renrabex.taxifonecliente.model.Unit>> VmUnitListObservable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeVmCompanyListObservable(androidx.databinding.ObservableField<java.util.List<br.com.renrabex.taxifonecliente.model.Company>> VmCompanyListObservable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeVmUnitObservable(androidx.databinding.ObservableField<br.com.renrabex.taxifonecliente.model.Unit> VmUnitObservable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeVmLevel1ListObservable(androidx.databinding.ObservableField<java.util.List<br.com.renrabex.taxifonecliente.model.Level1>> VmLevel1ListObservable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeVmDepartmentObservable(androidx.databinding.ObservableField<br.com.renrabex.taxifonecliente.model.Department> VmDepartmentObservable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeVmCostCenterListObservable(androidx.databinding.ObservableField<java.util.List<java.lang.String>> VmCostCenterListObservable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeVmLevel2ListObservable(androidx.databinding.ObservableField<java.util.List<br.com.renrabex.taxifonecliente.model.Level2>> VmLevel2ListObservable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeVmDepartmentListObservable(androidx.databinding.ObservableField<java.util.List<br.com.renrabex.taxifonecliente.model.Department>> VmDepartmentListObservable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x400L;
            }
            return true;
        }
        return false;
    }
    /**
     * 0x800 is the highest of the twelve field bits; 0x1000 belongs to setVm and 0x4000 to
     * invalidateAll.
     */
    private boolean onChangeVmCostCenterObservable(androidx.databinding.ObservableField<java.lang.String> VmCostCenterObservable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x800L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The pending bits are copied and cleared under the same lock the setters use. A change
        // that arrives while views are being updated then sets fresh bits for the next pass
        // instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // mVm is read once. If it is null, every observable stays null, each updateRegistration
        // call clears the listener for its id, and views receive null values.
        CallTaxiCompanyVM vm = mVm;
        ObservableField<Level1> vmLevel1Observable = null;
        Level1 vmLevel1ObservableGet = null;
        ObservableField<Level2> vmLevel2Observable = null;
        Level2 vmLevel2ObservableGet = null;
        ObservableField<Company> vmCompanyObservable = null;
        Company vmCompanyObservableGet = null;
        String vmExtra1 = null;
        String vmExtra2 = null;
        List<String> vmExtra1List = null;
        List<String> vmExtra2List = null;
        boolean vmShowExtra1 = false;
        boolean vmShowExtra2 = false;
        boolean vmExtra1ListEmpty = false;
        boolean vmExtra2ListEmpty = false;
        boolean vmExtra1ListNotEmpty = false;
        boolean vmExtra2ListNotEmpty = false;
        // Visibility values start at 0, which equals View.VISIBLE, and keep it whenever the code
        // that sets them is skipped. With a null vm, for example, every list section stays
        // visible.
        int vmExtra1LayoutVisibility = 0;
        int vmExtra2LayoutVisibility = 0;
        int vmExtra1EditTextVisibility = 0;
        int vmExtra2EditTextVisibility = 0;
        int vmExtra1SpinnerVisibility = 0;
        int vmExtra2SpinnerVisibility = 0;
        ObservableField<List<Unit>> vmUnitListObservable = null;
        List<Unit> vmUnitListObservableGet = null;
        int vmUnitListSectionVisibility = 0;
        ObservableField<List<Company>> vmCompanyListObservable = null;
        List<Company> vmCompanyListObservableGet = null;
        int vmCompanyListSectionVisibility = 0;
        ObservableField<Unit> vmUnitObservable = null;
        Unit vmUnitObservableGet = null;
        ObservableField<List<Level1>> vmLevel1ListObservable = null;
        List<Level1> vmLevel1ListObservableGet = null;
        int vmLevel1ListSectionVisibility = 0;
        ObservableField<Department> vmDepartmentObservable = null;
        Department vmDepartmentObservableGet = null;
        ObservableField<List<String>> vmCostCenterListObservable = null;
        List<String> vmCostCenterListObservableGet = null;
        int vmCostCenterListSectionVisibility = 0;
        ObservableField<List<Level2>> vmLevel2ListObservable = null;
        List<Level2> vmLevel2ListObservableGet = null;
        int vmLevel2ListSectionVisibility = 0;
        ObservableField<List<Department>> vmDepartmentListObservable = null;
        List<Department> vmDepartmentListObservableGet = null;
        int vmDepartmentListSectionVisibility = 0;
        ObservableField<String> vmCostCenterObservable = null;
        String vmCostCenterObservableGet = null;

        // 0x5fff covers the twelve field bits, the vm bit 0x1000 and the full-rebind bit 0x4000;
        // when none of them is set, no field is read.
        if ((dirtyFlags & 0x5fffL) != 0) {

            // Each block's mask is 0x5000 plus one field bit, so it runs when that field notified,
            // when the view model was replaced, or on a full rebind. Example: if only
            // unitObservable changed, the bits are 0x20, so only the 0x5020 block here and the
            // unit selection update below run.
            if ((dirtyFlags & 0x5001L) != 0) {
                if (vm != null) {
                    // read vm.level1Observable
                    vmLevel1Observable = vm.level1Observable;
                }
                // Registering under id 0 routes later changes of this field to
                // onChangeVmLevel1Observable. The call is made even when vm is null, so the
                // registration always follows the current model.
                updateRegistration(0, vmLevel1Observable);

                if (vmLevel1Observable != null) {
                    // read vm.level1Observable.get()
                    vmLevel1ObservableGet = vmLevel1Observable.get();
                }
            }
            if ((dirtyFlags & 0x5002L) != 0) {
                if (vm != null) {
                    // read vm.level2Observable
                    vmLevel2Observable = vm.level2Observable;
                }
                updateRegistration(1, vmLevel2Observable);

                if (vmLevel2Observable != null) {
                    // read vm.level2Observable.get()
                    vmLevel2ObservableGet = vmLevel2Observable.get();
                }
            }
            if ((dirtyFlags & 0x5004L) != 0) {
                if (vm != null) {
                    // read vm.companyObservable
                    vmCompanyObservable = vm.companyObservable;
                }
                updateRegistration(2, vmCompanyObservable);

                if (vmCompanyObservable != null) {
                    // read vm.companyObservable.get()
                    vmCompanyObservableGet = vmCompanyObservable.get();
                }

                // With no selected company, every extra value keeps its default: null text and
                // lists, and both show flags false, so both extra layouts are hidden.
                if (vmCompanyObservableGet != null) {
                    // read vm.companyObservable.get().getExtra2()
                    vmExtra2 = vmCompanyObservableGet.getExtra2();
                    // read vm.companyObservable.get().getExtra1List()
                    vmExtra1List = vmCompanyObservableGet.getExtra1List();
                    // read vm.companyObservable.get().getExtra2List()
                    vmExtra2List = vmCompanyObservableGet.getExtra2List();
                    // read vm.companyObservable.get().isShowExtra1()
                    vmShowExtra1 = vmCompanyObservableGet.isShowExtra1();
                    // read vm.companyObservable.get().isShowExtra2()
                    vmShowExtra2 = vmCompanyObservableGet.isShowExtra2();
                    // read vm.companyObservable.get().getExtra1()
                    vmExtra1 = vmCompanyObservableGet.getExtra1();
                }
                // The branch bits set in these checks go only into the local copy and never reach
                // mDirtyFlags.
                if ((dirtyFlags & 0x5004L) != 0) {
                    if (vmShowExtra1) {
                        dirtyFlags |= 0x10000L;
                    }
                    else {
                        dirtyFlags |= 0x8000L;
                    }
                }
                if ((dirtyFlags & 0x5004L) != 0) {
                    if (vmShowExtra2) {
                        dirtyFlags |= 0x100000L;
                    }
                    else {
                        dirtyFlags |= 0x80000L;
                    }
                }
                // read LangUtil.isNullOrEmpty(vm.companyObservable.get().getExtra1List())
                vmExtra1ListEmpty = LangUtil.isNullOrEmpty(vmExtra1List);
                // read LangUtil.isNullOrEmpty(vm.companyObservable.get().getExtra2List())
                vmExtra2ListEmpty = LangUtil.isNullOrEmpty(vmExtra2List);

                // read vm.companyObservable.get().isShowExtra1() ? View.VISIBLE : View.GONE
                vmExtra1LayoutVisibility = vmShowExtra1 ? View.VISIBLE : View.GONE;
                // read vm.companyObservable.get().isShowExtra2() ? View.VISIBLE : View.GONE
                vmExtra2LayoutVisibility = vmShowExtra2 ? View.VISIBLE : View.GONE;
                if ((dirtyFlags & 0x5004L) != 0) {
                    if (vmExtra1ListEmpty) {
                        dirtyFlags |= 0x400000L;
                    }
                    else {
                        dirtyFlags |= 0x200000L;
                    }
                }
                if ((dirtyFlags & 0x5004L) != 0) {
                    if (vmExtra2ListEmpty) {
                        dirtyFlags |= 0x40000L;
                    }
                    else {
                        dirtyFlags |= 0x20000L;
                    }
                }

                // Each extra field shows exactly one of its two inputs. Example: showExtra1 true
                // with an empty list gives layout VISIBLE, edit text VISIBLE and spinner GONE;
                // with showExtra1 false the whole layout is GONE whatever the list holds.
                vmExtra1ListNotEmpty = !vmExtra1ListEmpty;
                // the free-text field is shown when there is no option list
                vmExtra1EditTextVisibility = vmExtra1ListEmpty ? View.VISIBLE : View.GONE;
                vmExtra2EditTextVisibility = vmExtra2ListEmpty ? View.VISIBLE : View.GONE;
                vmExtra2ListNotEmpty = !vmExtra2ListEmpty;
                if ((dirtyFlags & 0x5004L) != 0) {
                    if (vmExtra1ListNotEmpty) {
                        dirtyFlags |= 0x4000000L;
                    }
                    else {
                        dirtyFlags |= 0x2000000L;
                    }
                }
                if ((dirtyFlags & 0x5004L) != 0) {
                    if (vmExtra2ListNotEmpty) {
                        dirtyFlags |= 0x1000000L;
                    }
                    else {
                        dirtyFlags |= 0x800000L;
                    }
                }
                // the spinner is shown when there is an option list
                vmExtra1SpinnerVisibility = vmExtra1ListNotEmpty ? View.VISIBLE : View.GONE;
                vmExtra2SpinnerVisibility = vmExtra2ListNotEmpty ? View.VISIBLE : View.GONE;
            }
            // The list and the section visibility derived from it are computed in the same block,
            // so both always come from the same list value.
            if ((dirtyFlags & 0x5008L) != 0) {
                if (vm != null) {
                    // read vm.unitListObservable
                    vmUnitListObservable = vm.unitListObservable;
                }
                updateRegistration(3, vmUnitListObservable);

                if (vmUnitListObservable != null) {
                    // read vm.unitListObservable.get()
                    vmUnitListObservableGet = vmUnitListObservable.get();
                }

                // The unit, level1, level2, department and cost-center sections all use
                // vm.listSectionVisibility; only the company section uses
                // companySectionVisibility.
                if (vm != null) {
                    // read vm.listSectionVisibility(vm.unitListObservable.get())
                    vmUnitListSectionVisibility = vm.listSectionVisibility(vmUnitListObservableGet);
                }
            }
            // Bit 0x10 drives both the company option list and companyLayout visibility.
            if ((dirtyFlags & 0x5010L) != 0) {
                if (vm != null) {
                    // read vm.companyListObservable
                    vmCompanyListObservable = vm.companyListObservable;
                }
                updateRegistration(4, vmCompanyListObservable);

                if (vmCompanyListObservable != null) {
                    // read vm.companyListObservable.get()
                    vmCompanyListObservableGet = vmCompanyListObservable.get();
                }

                if (vm != null) {
                    // read vm.companySectionVisibility(vm.companyListObservable.get())
                    vmCompanyListSectionVisibility = vm.companySectionVisibility(vmCompanyListObservableGet);
                }
            }
            // Selection fields have no derived visibility; the block only registers the observable
            // and reads the selected value.
            if ((dirtyFlags & 0x5020L) != 0) {
                if (vm != null) {
                    // read vm.unitObservable
                    vmUnitObservable = vm.unitObservable;
                }
                updateRegistration(5, vmUnitObservable);

                if (vmUnitObservable != null) {
                    // read vm.unitObservable.get()
                    vmUnitObservableGet = vmUnitObservable.get();
                }
            }
            if ((dirtyFlags & 0x5040L) != 0) {
                if (vm != null) {
                    // read vm.level1ListObservable
                    vmLevel1ListObservable = vm.level1ListObservable;
                }
                updateRegistration(6, vmLevel1ListObservable);

                if (vmLevel1ListObservable != null) {
                    // read vm.level1ListObservable.get()
                    vmLevel1ListObservableGet = vmLevel1ListObservable.get();
                }

                if (vm != null) {
                    // read vm.listSectionVisibility(vm.level1ListObservable.get())
                    vmLevel1ListSectionVisibility = vm.listSectionVisibility(vmLevel1ListObservableGet);
                }
            }
            if ((dirtyFlags & 0x5080L) != 0) {
                if (vm != null) {
                    // read vm.departmentObservable
                    vmDepartmentObservable = vm.departmentObservable;
                }
                updateRegistration(7, vmDepartmentObservable);

                if (vmDepartmentObservable != null) {
                    // read vm.departmentObservable.get()
                    vmDepartmentObservableGet = vmDepartmentObservable.get();
                }
            }
            if ((dirtyFlags & 0x5100L) != 0) {
                if (vm != null) {
                    // read vm.costCenterListObservable
                    vmCostCenterListObservable = vm.costCenterListObservable;
                }
                updateRegistration(8, vmCostCenterListObservable);

                if (vmCostCenterListObservable != null) {
                    // read vm.costCenterListObservable.get()
                    vmCostCenterListObservableGet = vmCostCenterListObservable.get();
                }

                if (vm != null) {
                    // read vm.listSectionVisibility(vm.costCenterListObservable.get())
                    vmCostCenterListSectionVisibility = vm.listSectionVisibility(vmCostCenterListObservableGet);
                }
            }
            if ((dirtyFlags & 0x5200L) != 0) {
                if (vm != null) {
                    // read vm.level2ListObservable
                    vmLevel2ListObservable = vm.level2ListObservable;
                }
                updateRegistration(9, vmLevel2ListObservable);

                if (vmLevel2ListObservable != null) {
                    // read vm.level2ListObservable.get()
                    vmLevel2ListObservableGet = vmLevel2ListObservable.get();
                }

                if (vm != null) {
                    // read vm.listSectionVisibility(vm.level2ListObservable.get())
                    vmLevel2ListSectionVisibility = vm.listSectionVisibility(vmLevel2ListObservableGet);
                }
            }
            if ((dirtyFlags & 0x5400L) != 0) {
                if (vm != null) {
                    // read vm.departmentListObservable
                    vmDepartmentListObservable = vm.departmentListObservable;
                }
                updateRegistration(10, vmDepartmentListObservable);

                if (vmDepartmentListObservable != null) {
                    // read vm.departmentListObservable.get()
                    vmDepartmentListObservableGet = vmDepartmentListObservable.get();
                }

                if (vm != null) {
                    // read vm.listSectionVisibility(vm.departmentListObservable.get())
                    vmDepartmentListSectionVisibility = vm.listSectionVisibility(vmDepartmentListObservableGet);
                }
            }
            // The selected cost center is a plain String, matching the String list in
            // costCenterListObservable.
            if ((dirtyFlags & 0x5800L) != 0) {
                if (vm != null) {
                    // read vm.costCenterObservable
                    vmCostCenterObservable = vm.costCenterObservable;
                }
                updateRegistration(11, vmCostCenterObservable);

                if (vmCostCenterObservable != null) {
                    // read vm.costCenterObservable.get()
                    vmCostCenterObservableGet = vmCostCenterObservable.get();
                }
            }
        }
        // batch finished
        if ((dirtyFlags & 0x5010L) != 0) {
            // Within this pass, each spinner gets its option list before its selected option. When
            // both change together, as after setVm or invalidateAll, the selection is therefore
            // applied to the new list.
            this.companyLayout.setVisibility(vmCompanyListSectionVisibility);
            SpinnerOptionBinding.setspinnerOptionList(this.companySpinner, vmCompanyListObservableGet);
        }
        if ((dirtyFlags & 0x5004L) != 0) {
            // The company selection and both extra sections share bit 0x4, so choosing another
            // company also refreshes the extra fields, lists and labels.
            SpinnerOptionBinding.setspinnerOption(this.companySpinner, vmCompanyObservableGet);
            this.extra1EditText.setVisibility(vmExtra1EditTextVisibility);
            this.extra1Layout.setVisibility(vmExtra1LayoutVisibility);
            this.extra1Spinner.setVisibility(vmExtra1SpinnerVisibility);
            // The extra spinners take their option lists from the selected company, not from a
            // separate observable.
            SpinnerOptionBinding.setspinnerOptionList(this.extra1Spinner, vmExtra1List);
            TextViewBindingAdapter.setText(this.extra1TextView, vmExtra1);
            this.extra2EditText.setVisibility(vmExtra2EditTextVisibility);
            this.extra2Layout.setVisibility(vmExtra2LayoutVisibility);
            this.extra2Spinner.setVisibility(vmExtra2SpinnerVisibility);
            SpinnerOptionBinding.setspinnerOptionList(this.extra2Spinner, vmExtra2List);
            TextViewBindingAdapter.setText(this.extra2TextView, vmExtra2);
        }
        if ((dirtyFlags & 0x4000L) != 0) {
            // Listeners are attached only on a full rebind (bit 0x4000), set by the constructor's
            // invalidateAll. The nothing-selected and inverse-binding hooks are passed as null, so
            // only item selection is forwarded.
            AdapterViewBindingAdapter.setOnItemSelectedListener(this.companySpinner, mCallback1, (AdapterViewBindingAdapter.OnNothingSelected)null, (InverseBindingListener)null);
            AdapterViewBindingAdapter.setOnItemSelectedListener(this.costCenterSpinner, mCallback6, (AdapterViewBindingAdapter.OnNothingSelected)null, (InverseBindingListener)null);
            AdapterViewBindingAdapter.setOnItemSelectedListener(this.departmentSpinner, mCallback5, (AdapterViewBindingAdapter.OnNothingSelected)null, (InverseBindingListener)null);
            AdapterViewBindingAdapter.setOnItemSelectedListener(this.level1Spinner, mCallback2, (AdapterViewBindingAdapter.OnNothingSelected)null, (InverseBindingListener)null);
            AdapterViewBindingAdapter.setOnItemSelectedListener(this.level2Spinner, mCallback3, (AdapterViewBindingAdapter.OnNothingSelected)null, (InverseBindingListener)null);
            AdapterViewBindingAdapter.setOnItemSelectedListener(this.unitSpinner, mCallback4, (AdapterViewBindingAdapter.OnNothingSelected)null, (InverseBindingListener)null);
        }
        // The cost-center list has its own bit 0x100, separate from the selection bit 0x800.
        if ((dirtyFlags & 0x5100L) != 0) {
            this.costCenterLayout.setVisibility(vmCostCenterListSectionVisibility);
            SpinnerOptionBinding.setspinnerOptionList(this.costCenterSpinner, vmCostCenterListObservableGet);
        }
        if ((dirtyFlags & 0x5800L) != 0) {
            // Because the selection bit is separate, choosing a cost center updates only this
            // spinner's selection and does not reload its list.
            SpinnerOptionBinding.setspinnerOption(this.costCenterSpinner, vmCostCenterObservableGet);
        }
        if ((dirtyFlags & 0x5400L) != 0) {
            this.departmentLayout.setVisibility(vmDepartmentListSectionVisibility);
            SpinnerOptionBinding.setspinnerOptionList(this.departmentSpinner, vmDepartmentListObservableGet);
        }
        if ((dirtyFlags & 0x5080L) != 0) {
            SpinnerOptionBinding.setspinnerOption(this.departmentSpinner, vmDepartmentObservableGet);
        }
        // Level1 and level2 each pair a list bit (0x40, 0x200) with a selection bit (0x1, 0x2),
        // like the unit and department spinners.
        if ((dirtyFlags & 0x5040L) != 0) {
            this.level1Layout.setVisibility(vmLevel1ListSectionVisibility);
            SpinnerOptionBinding.setspinnerOptionList(this.level1Spinner, vmLevel1ListObservableGet);
        }
        if ((dirtyFlags & 0x5001L) != 0) {
            SpinnerOptionBinding.setspinnerOption(this.level1Spinner, vmLevel1ObservableGet);
        }
        if ((dirtyFlags & 0x5200L) != 0) {
            this.level2Layout.setVisibility(vmLevel2ListSectionVisibility);
            SpinnerOptionBinding.setspinnerOptionList(this.level2Spinner, vmLevel2ListObservableGet);
        }
        if ((dirtyFlags & 0x5002L) != 0) {
            SpinnerOptionBinding.setspinnerOption(this.level2Spinner, vmLevel2ObservableGet);
        }
        // Unit list changes (bit 0x8) refresh unitLayout visibility and options; unit selection
        // changes (bit 0x20) are applied just after.
        if ((dirtyFlags & 0x5008L) != 0) {
            this.unitLayout.setVisibility(vmUnitListSectionVisibility);
            SpinnerOptionBinding.setspinnerOptionList(this.unitSpinner, vmUnitListObservableGet);
        }
        if ((dirtyFlags & 0x5020L) != 0) {
            SpinnerOptionBinding.setspinnerOption(this.unitSpinner, vmUnitObservableGet);
        }
    }

    /**
     * Receives events from the six callbacks. sourceId picks the view-model handler, and the
     * AdapterView arguments (parent, view, position, row id) are passed on unchanged.
     */
    public final void _internalCallbackOnItemSelected(int sourceId , android.widget.AdapterView callbackArg_0, android.view.View callbackArg_1, int callbackArg_2, long callbackArg_3) {
        // localize variables for thread safety
        // vm != null
        boolean vmJavaLangObjectNull = false;
        // vm
        br.com.renrabex.taxifonecliente.feature.calltaxicompany.CallTaxiCompanyVM vm = mVm;



        // With no view model set, the event is dropped; a sourceId outside 1–6 matches no case and
        // does nothing.
        switch(sourceId) {
            case 1: {
                vmJavaLangObjectNull = (vm) != (null);
                if (vmJavaLangObjectNull) {



                    // Example: picking position 2 in the company spinner arrives as sourceId 1 and
                    // calls companyOnItemSelected with position 2.
                    vm.companyOnItemSelected(callbackArg_0, callbackArg_1, callbackArg_2, callbackArg_3);
                }
                break;
            }
            case 2: {
                vmJavaLangObjectNull = (vm) != (null);
                if (vmJavaLangObjectNull) {



                    vm.level1OnItemSelected(callbackArg_0, callbackArg_1, callbackArg_2, callbackArg_3);
                }
                break;
            }
            case 3: {
                vmJavaLangObjectNull = (vm) != (null);
                if (vmJavaLangObjectNull) {



                    vm.level2OnItemSelected(callbackArg_0, callbackArg_1, callbackArg_2, callbackArg_3);
                }
                break;
            }
            case 4: {
                vmJavaLangObjectNull = (vm) != (null);
                if (vmJavaLangObjectNull) {



                    vm.unitOnItemSelected(callbackArg_0, callbackArg_1, callbackArg_2, callbackArg_3);
                }
                break;
            }
            case 5: {
                vmJavaLangObjectNull = (vm) != (null);
                if (vmJavaLangObjectNull) {



                    // Source id 5 comes from departmentSpinner, because mCallback5 is attached to
                    // it in executeBindings.
                    vm.departmentOnItemSelected(callbackArg_0, callbackArg_1, callbackArg_2, callbackArg_3);
                }
                break;
            }
            case 6: {
                vmJavaLangObjectNull = (vm) != (null);
                if (vmJavaLangObjectNull) {



                    // Source id 6 comes from costCenterSpinner through mCallback6.
                    vm.costCenterOnItemSelected(callbackArg_0, callbackArg_1, callbackArg_2, callbackArg_3);
                }
                break;
            }
        }
    }
}
