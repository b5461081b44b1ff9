/*
 * Binds the car types of a taxi request's route into a RecyclerView list and lets the user pick
 * one. Each row shows an image, a label, a price and a price caption chosen by the car type's
 * price type name. Tapping a row writes that car type into the shared CallTaxiRequest,
 * smooth-scrolls the row to the top and rebinds every row. After the rebind only the selected row
 * shows its elevation view and the others show the opacity view. Binding reads the route, request
 * type and current selection from that same request.
 */
package br.com.renrabex.taxifonecliente.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.service.PaymentService;
import br.com.renrabex.taxifonecliente.util.LocaleUtil;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.valueobject.RidePrice;
import br.com.renrabex.taxifonecliente.valueobject.RouteCarType;
import br.com.renrabex.taxifonecliente.valueobject.RoutePrice;
import br.com.renrabex.taxifonecliente.valueobject.RoutePriceType;

import com.bumptech.glide.Glide;

import java.util.List;

public class CarTypesAdapter extends RecyclerView.Adapter<CarTypesAdapter.ViewHolder> {

    private Context context;
    private CallTaxiRequest request;
    /**
     * Captured from the request once at construction; binding and getItemCount use this list,
     * while the click handler reads the request's list again at tap time.
     */
    private List<RouteCarType> routeCarTypes;
    /**
     * The list this adapter feeds; its layout manager runs the smooth scroll after a tap.
     */
    private RecyclerView recyclerView;

    public CarTypesAdapter(Context context, CallTaxiRequest request, RecyclerView recyclerView) {
        this.context = context;
        this.request = request;
        this.routeCarTypes = request.getRouteData().getCarTypes();
        this.recyclerView = recyclerView;
    }

    @Override
    public CarTypesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // This local parent context, not the field, is the one the click handler's scroller
        // captures.
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.car_type_item, parent, false);
        CarTypesAdapter.ViewHolder viewHolder = new CarTypesAdapter.ViewHolder(view);

        // The listener is attached once per holder, so the position is read at tap time and
        // follows later rebinds of a recycled holder.
        viewHolder.contentLayout.setOnClickListener(v -> {
            // getAdapterPosition is NO_POSITION while a layout is pending; such a tap is ignored.
            if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            RouteCarType type = request.getRouteData().getCarTypes().get(viewHolder.getAdapterPosition());
            request.setRouteCarType(type);
            // SNAP_TO_START aligns the tapped row with the top of the list instead of scrolling it
            // only until it is in view.
            LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(context) {
                @Override
                protected int getVerticalSnapPreference() {
                    return LinearSmoothScroller.SNAP_TO_START;
                }
            };
            linearSmoothScroller.setTargetPosition(viewHolder.getAdapterPosition());
            recyclerView.getLayoutManager().startSmoothScroll(linearSmoothScroller);
            // Every row is rebound because both the previously selected row and the new one change
            // their highlight.
            notifyDataSetChanged();
        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        RouteCarType routeCarType = this.routeCarTypes.get(position);

        String imageUrl = routeCarType.getImageUrl();
        if (StringUtils.isNotNullOrEmpty(imageUrl)) {
            Glide.with(context).load(imageUrl).into(holder.carImageView);
        } else {
            holder.carImageView.setImageResource(R.drawable.ic_car);
        }

        holder.titleTextView.setText(routeCarType.getLabel());

        // Starts from the first price value for the request type; every named case in the switch
        // below except "hidden" overwrites this text.
        holder.priceTextView.setText(routeCarType.getPrice().getValues(request.getRequestType()).get(0).getPrice().toString());

        // Selection is matched by type value rather than by instance, so the highlight survives a
        // new RouteCarType object of the same type.
        if (routeCarType.getType().equals(request.getRouteCarType().getType())) {
            holder.opacityView.setVisibility(View.GONE);
            holder.elevationView.setVisibility(View.VISIBLE);
        } else {
            holder.opacityView.setVisibility(View.VISIBLE);
            holder.elevationView.setVisibility(View.GONE);
        }

        RidePrice minAndMaxPriceOfCarType = PaymentService.getMinAndMaxPriceOfCarType(request.getRouteData().getRoute(), routeCarType, request.getRequestType());

        RoutePriceType priceType = routeCarType.getPrice().getType();
        // A null or empty name counts as "hidden" and collapses the estimation block. A name
        // matching no case leaves the block's visibility and title as the recycled holder last had
        // them.
        String priceTypeName = StringUtils.isNullOrEmpty(priceType.getName()) ? "hidden" : priceType.getName();

        switch (priceTypeName) {
            case "hidden":
                holder.estimationLayout.setVisibility(View.GONE);
                break;
            case "estimation_with_discount":
                showPriceEstimationWithDiscount(minAndMaxPriceOfCarType, holder);
                break;
            case "estimation_without_discount":
                showPriceEstimationWithoutDiscount(minAndMaxPriceOfCarType, holder);
                break;
            case "range":
                showPriceRange(minAndMaxPriceOfCarType, holder);
                break;
            case "fixed_with_discount":
                showPriceFixedWithDiscount(minAndMaxPriceOfCarType, holder);
                break;
            case "fixed_without_discount":
                showPriceFixedWithoutDiscount(minAndMaxPriceOfCarType, holder);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return routeCarTypes.size();
    }

    /**
     * Looks up each row's views once when the holder is created, so binding needs no findViewById
     * calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout contentLayout;
        public ImageView carImageView;
        public TextView titleTextView;
        public LinearLayout estimationLayout;
        public TextView priceTitleTextView;
        public TextView priceTextView;
        /**
         * Shown opposite to each other: the selected row shows elevationView, every other row
         * shows opacityView.
         */
        public View elevationView, opacityView;

        public ViewHolder(View itemView) {
            super(itemView);
            contentLayout = itemView.findViewById(R.id.contentLayout);
            carImageView = itemView.findViewById(R.id.carImageView);
            titleTextView = itemView.findViewById(R.id.titleTextView);
            estimationLayout = itemView.findViewById(R.id.estimationLayout);
            priceTitleTextView = itemView.findViewById(R.id.priceTitleTextView);
            priceTextView = itemView.findViewById(R.id.priceTextView);
            elevationView = itemView.findViewById(R.id.elevationView);
            opacityView = itemView.findViewById(R.id.opacityView);
        }
    }

    /**
     * Shows a range only when a discount exists and differs from the full value. For example, a
     * discounted 18.0 and a full 20.0 print "R$18.00 - R$20.00", with the decimal separator taken
     * from the current locale. Without a discount, or with equal values, a single price is
     * printed.
     */
    private void showPriceRange(RidePrice ridePrice, ViewHolder holder) {
        Double price = null;
        Double priceWithoutDiscount = null;
        if (ridePrice.hasDiscount()) {
            price = ridePrice.getWithDiscount().doubleValue();
            priceWithoutDiscount = ridePrice.getValue().doubleValue();
        } else {
            price = ridePrice.get().doubleValue();
        }

        // Because showDiscount is false, the caption text is always empty here; only the colour
        // rule at the end still applies.
        showPriceTitleWithDiscount(ridePrice, false, false, holder);

        if (priceWithoutDiscount != null && priceWithoutDiscount.doubleValue() != price.doubleValue()) {
            holder.priceTextView.setText(String.format(LocaleUtil.getCurrent(getContext()), "R$%.2f - R$%.2f", price, priceWithoutDiscount));
        } else {
            holder.priceTextView.setText(String.format(LocaleUtil.getCurrent(getContext()), "R$%.2f", price));
        }

        holder.estimationLayout.setVisibility(View.VISIBLE);
    }

    /**
     * A non-empty variation appends a small red flag label after the price. VARIATION_B1 maps to
     * flag_one and any other variation maps to flag_two. The result goes through Html.fromHtml so
     * the font markup renders. A null or empty variation prints the plain price.
     */
    private void setPriceFixed(Double price, String variation, ViewHolder holder) {
        if (!StringUtils.isNullOrEmpty(variation)) {
            String variationText = variation.equals(RidePrice.VARIATION_B1) ? getContext().getString(R.string.flag_one) : getContext().getString(R.string.flag_two);
            Spanned flagSpannedText = Html.fromHtml(
                    String.format(LocaleUtil.getCurrent(getContext()),"R$%.2f <small><font color='#FF0000'>(%s)</font></small>", price, variationText)
            );
            holder.priceTextView.setText(flagSpannedText);
        } else {
            holder.priceTextView.setText(String.format(LocaleUtil.getCurrent(getContext()), "R$%.2f", price));
        }
    }

    /**
     * The two fixed variants differ only in the flag passed to get and in whether the caption may
     * show the discount.
     */
    private void showPriceFixedWithDiscount(RidePrice ridePrice, ViewHolder holder) {
        showPriceTitleWithDiscount(ridePrice, true, true, holder);
        Double price = ridePrice.get(true).doubleValue();
        setPriceFixed(price, ridePrice.getVariation(), holder);
        holder.estimationLayout.setVisibility(View.VISIBLE);
    }

    private void showPriceFixedWithoutDiscount(RidePrice ridePrice, ViewHolder holder) {
        showPriceTitleWithDiscount(ridePrice, true, false, holder);
        Double price = ridePrice.get(false).doubleValue();
        setPriceFixed(price, ridePrice.getVariation(), holder);
        holder.estimationLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The estimation variants print the same price and differ only in whether the caption may show
     * the discount.
     */
    private void showPriceEstimationWithDiscount(RidePrice ridePrice, ViewHolder holder) {
        showPriceTitleWithDiscount(ridePrice, false, true, holder);
        holder.priceTextView.setText(String.format(LocaleUtil.getCurrent(getContext()), "R$%.2f", ridePrice.get()));
        holder.estimationLayout.setVisibility(View.VISIBLE);
    }

    private void showPriceEstimationWithoutDiscount(RidePrice ridePrice, ViewHolder holder) {
        showPriceTitleWithDiscount(ridePrice, false, false, holder);
        holder.priceTextView.setText(String.format(LocaleUtil.getCurrent(getContext()), "R$%.2f", ridePrice.get()));
        holder.estimationLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The caption is empty unless showDiscount is true and the price has a discount. When the
     * discount config asks for the value, the caption is built from the price_title_discount
     * string, prefixed with the "up to" text if a discount step exists. Otherwise it is the
     * generic with_discount string after a space. The discount config and the fixed flag come from
     * the request's selected car type, not from the row being bound.
     */
    private void showPriceTitleWithDiscount(RidePrice ridePrice, boolean isFixed, boolean showDiscount, ViewHolder holder) {
        RoutePrice routePrice = request.getRouteCarType().getPrice();
        String priceTitle = "";
        if (PaymentService.showDiscountValue(routePrice.getDiscountConfig())) {
            String discountText = PaymentService.formatDiscountValue(ridePrice.getDiscountString(), getContext());

            if (showDiscount && ridePrice.hasDiscount()) {
                String aPartirDe =  ridePrice.getDiscountStep() != null
                        ? getContext().getString(R.string.discount_description_up_to)
                        : "";
                priceTitle = getContext().getString(R.string.price_title_discount, aPartirDe, discountText, "");
            }
        } else {
            if (showDiscount && ridePrice.hasDiscount()) {
                priceTitle = String.format(" %s", getContext().getString(R.string.with_discount, ""));
            }
        }
        // Rendered as HTML so that markup inside the string resources takes effect.
        holder.priceTitleTextView.setText(Html.fromHtml(priceTitle));

        String companyCode = getContext().getResources().getString(R.string.company_code);
        // Only when the company_code resource equals "0011" does the caption colour change: red
        // when the selected price is fixed, black otherwise. Other codes keep the layout's colour.
        if (companyCode.equals("0011")) {
            holder.priceTitleTextView.setTextColor(routePrice.isFixed() ? Color.RED : Color.BLACK);
        }
    }

    private Context getContext() {
        return this.context;
    }

    public interface OnClickListener {
        void onClick();
    }
}
