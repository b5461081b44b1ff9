/*
 * Holds typed references to the views of the company-selection screen layout, plus two bindable
 * variables: a view model and the company spinner's adapter. The static inflate and bind methods
 * create instances from that layout through ViewDataBinding, which picks the concrete subclass for
 * this layout. That subclass implements the two setters. Callers inflate or bind first, then set
 * the view model and adapter so the layout's expressions have data to read.
 */
package br.com.renrabex.taxifonecliente.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.feature.calltaxicompany.CallTaxiCompanyVM;

/**
 * Abstract because the setters for the bindable variables get their bodies from the subclass that
 * ViewDataBinding instantiates for this layout.
 */
public abstract class NewCallTaxiCompanyActivityBinding extends ViewDataBinding {
  /**
   * Each view reference is assigned once in the constructor and is final, so it stays the same for
   * the life of this binding.
   */
  @NonNull
  public final View actionbarToolbar;

  @NonNull
  public final LinearLayout companyLayout;

  @NonNull
  public final Spinner companySpinner;

  @NonNull
  public final LinearLayout costCenterLayout;

  @NonNull
  public final Spinner costCenterSpinner;

  @NonNull
  public final LinearLayout departmentLayout;

  @NonNull
  public final Spinner departmentSpinner;

  @NonNull
  public final EditText extra1EditText;

  @NonNull
  public final LinearLayout extra1Layout;

  @NonNull
  public final Spinner extra1Spinner;

  @NonNull
  public final TextView extra1TextView;

  @NonNull
  public final EditText extra2EditText;

  @NonNull
  public final LinearLayout extra2Layout;

  @NonNull
  public final Spinner extra2Spinner;

  @NonNull
  public final TextView extra2TextView;

  @NonNull
  public final LinearLayout level1Layout;

  @NonNull
  public final TextView level1NameTextView;

  @NonNull
  public final Spinner level1Spinner;

  @NonNull
  public final LinearLayout level2Layout;

  @NonNull
  public final TextView level2NameTextView;

  @NonNull
  public final Spinner level2Spinner;

  @NonNull
  public final TextView level3NameTextView;

  @NonNull
  public final TextView level4NameTextView;

  @NonNull
  public final TextView level5NameTextView;

  @NonNull
  public final Button okButton;

  @NonNull
  public final LinearLayout unitLayout;

  @NonNull
  public final Spinner unitSpinner;

  /**
   * Only the subclass's setVm can fill this; getVm just reads it, so it stays null until a view
   * model has been set.
   */
  @Bindable
  protected CallTaxiCompanyVM mVm;

  /**
   * A raw ArrayAdapter with no element type; it stays null until setCompanySpinnerAdapter is
   * called.
   */
  @Bindable
  protected ArrayAdapter mCompanySpinnerAdapter;

  protected NewCallTaxiCompanyActivityBinding(Object _bindingComponent, View _root,
      int _localFieldCount, View actionbarToolbar, LinearLayout companyLayout, Spinner companySpinner,
      LinearLayout costCenterLayout, Spinner costCenterSpinner, LinearLayout departmentLayout,
      Spinner departmentSpinner, EditText extra1EditText, LinearLayout extra1Layout,
      Spinner extra1Spinner, TextView extra1TextView, EditText extra2EditText,
      LinearLayout extra2Layout, Spinner extra2Spinner, TextView extra2TextView,
      LinearLayout level1Layout, TextView level1NameTextView, Spinner level1Spinner,
      LinearLayout level2Layout, TextView level2NameTextView, Spinner level2Spinner,
      TextView level3NameTextView, TextView level4NameTextView, TextView level5NameTextView,
      Button okButton, LinearLayout unitLayout, Spinner unitSpinner) {
    // _localFieldCount tells ViewDataBinding how many observable fields the layout's expressions
    // watch. The view arguments are then stored in the order the subclass passes them.
    super(_bindingComponent, _root, _localFieldCount);
    this.actionbarToolbar = actionbarToolbar;
    this.companyLayout = companyLayout;
    this.companySpinner = companySpinner;
    this.costCenterLayout = costCenterLayout;
    this.costCenterSpinner = costCenterSpinner;
    this.departmentLayout = departmentLayout;
    this.departmentSpinner = departmentSpinner;
    this.extra1EditText = extra1EditText;
    this.extra1Layout = extra1Layout;
    this.extra1Spinner = extra1Spinner;
    this.extra1TextView = extra1TextView;
    this.extra2EditText = extra2EditText;
    this.extra2Layout = extra2Layout;
    this.extra2Spinner = extra2Spinner;
    this.extra2TextView = extra2TextView;
    this.level1Layout = level1Layout;
    this.level1NameTextView = level1NameTextView;
    this.level1Spinner = level1Spinner;
    this.level2Layout = level2Layout;
    this.level2NameTextView = level2NameTextView;
    this.level2Spinner = level2Spinner;
    this.level3NameTextView = level3NameTextView;
    this.level4NameTextView = level4NameTextView;
    this.level5NameTextView = level5NameTextView;
    this.okButton = okButton;
    this.unitLayout = unitLayout;
    this.unitSpinner = unitSpinner;
  }

  /**
   * The body comes from the concrete subclass; null is accepted, as the annotation allows.
   */
  public abstract void setVm(@Nullable CallTaxiCompanyVM vm);

  @Nullable
  public CallTaxiCompanyVM getVm() {
    return mVm;
  }

  public abstract void setCompanySpinnerAdapter(@Nullable ArrayAdapter companySpinnerAdapter);

  @Nullable
  public ArrayAdapter getCompanySpinnerAdapter() {
    return mCompanySpinnerAdapter;
  }

  @NonNull
  public static NewCallTaxiCompanyActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the app-wide default DataBindingComponent, which is null unless one was registered
    // through DataBindingUtil.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of 
   * type DataBindingComponent.
   * @Deprecated Use DataBindingUtil.inflate(LayoutInflater, int, ViewGroup, boolean, DataBindingComponent)
   */
  @Deprecated
  @NonNull
  public static NewCallTaxiCompanyActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates this fixed layout resource and wraps it in the matching binding.
    // When attachToRoot is true, the inflated view is also added to root.
    return ViewDataBinding.<NewCallTaxiCompanyActivityBinding>inflateInternal(inflater, R.layout.new_call_taxi_company_activity, root, attachToRoot, component);
  }

  @NonNull
  public static NewCallTaxiCompanyActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root view gets no layout params from a container, and the caller
    // must add it to a hierarchy itself.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of 
   * type DataBindingComponent.
   * @Deprecated Use DataBindingUtil.inflate(LayoutInflater, int, ViewGroup, boolean, DataBindingComponent)
   */
  @Deprecated
  @NonNull
  public static NewCallTaxiCompanyActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Same as the four-argument variant with root null and attachToRoot false.
    return ViewDataBinding.<NewCallTaxiCompanyActivityBinding>inflateInternal(inflater, R.layout.new_call_taxi_company_activity, null, false, component);
  }

  /**
   * Wraps a view that was already inflated from this layout instead of inflating a new one.
   */
  public static NewCallTaxiCompanyActivityBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of 
   * type DataBindingComponent.
   * @Deprecated Use DataBindingUtil.bind(View, DataBindingComponent)
   */
  @Deprecated
  public static NewCallTaxiCompanyActivityBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The layout id passed here selects the binding class for this layout, which is why the cast
    // to this type holds.
    return (NewCallTaxiCompanyActivityBinding)bind(component, view, R.layout.new_call_taxi_company_activity);
  }
}
