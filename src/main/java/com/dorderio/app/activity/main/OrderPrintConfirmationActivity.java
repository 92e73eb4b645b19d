/*
 * Confirms a placed print order. It reads the order and shipping method from deserialized intent
 * extras and falls back to objects built from null arguments when either is absent. It sends one
 * analytics event on first creation. On state restore it fills the summary views and wires the
 * copyable order number and the done button. Both fields are set before super.onCreate, and later
 * code reads them without null checks.
 */
package com.dorderio.app.activity.main;

import android.os.Bundle;
import android.view.View;

import com.dorderio.app.model.ShippingMethod;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.core.view.Button;
import com.dorderio.core.view.TextView;
import com.dorderio.flyers.R;

import logging.Logger2;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;


import com.dorderio.app.model.PrintOrder;

import analytics.Analytics;

public final class OrderPrintConfirmationActivity extends ToolbarActivity {
    public PrintOrder order;
    public ShippingMethod shippingMethod;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_order_print_confirmation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        // OrderTypeToken supplies the full PrintOrder type for deserialization.
        order = extras != null ? HelpersKt.getDeserialized(extras, "argPrintOrder", new OrderTypeToken()) : null;

        // A missing order is replaced by one built from null arguments, so the getters below still
        // have an object to call.
        if (order == null)
            order = new PrintOrder(null, null, null, null, null, null, null, null, null, null,
                    null, null, null, 8191);

        Bundle extras1 = getIntent().getExtras();
        shippingMethod = extras1 != null ? HelpersKt.getDeserialized(extras1, "argPrintShippingMethod", new ShippingMethodTypeToken()) : null;

        if (shippingMethod == null)
            shippingMethod = new ShippingMethod(null, null, null, null, null,
                    null, 63);

        super.onCreate(savedInstanceState);
        setTitle("");

        // This runs only on first creation, so recreating the activity does not resend the event.
        if (savedInstanceState == null) {
            Analytics analytics = Analytics.INSTANCE;
            Map map = new LinkedHashMap<>();
            // Each missing order attribute is reported as "unknown" instead of being left out.
            map.put("country", order.getCountry() != null ? String.valueOf(order.getCountry()) : "unknown");
            map.put("size", order.getSize() != null ? String.valueOf(order.getSize()) : "unknown");
            map.put("paper_type", order.getPaperType() != null ? String.valueOf(order.getPaperType()) : "unknown");
            map.put("coating_type", order.getCoatingType() != null ? String.valueOf(order.getCoatingType()) : "unknown");
            map.put("side_type", order.getSideType() != null ? String.valueOf(order.getSideType()) : "unknown");
            // Copies are bucketed by the first upper bound they fall below. For example, 150 fails
            // < 100 and passes < 200, so it reports "100-199", and 10000 or more reports "10000+".
            map.put("copies", order.getCopies() == null ? "unknown" :
                        order.getCopies() < 10 ? "0-9" :
                                order.getCopies() < 20 ? "10-19" :
                                        order.getCopies() < 50 ? "20-49" :
                                                order.getCopies() < 100 ? "50-99" :
                                                        order.getCopies() < 200 ? "100-199" :
                                                                order.getCopies() < 500 ? "200-499" :
                                                                        order.getCopies() < 1000 ? "500-999" :
                                                                                order.getCopies() < 2000 ? "1000-1999" :
                                                                                        order.getCopies() < 5000 ? "2000-4999" :
                                                                                                order.getCopies() < 10000 ? "5000-9999" : "10000+");
            // Prefers the method name, then the lower-case service type name, then "unknown".
            map.put("shipping_method", shippingMethod.getName() != null ? String.valueOf(shippingMethod.getName()) :
                        shippingMethod.getServiceType() != null ? HelpersKt.nameLowerCase(shippingMethod.getServiceType()) : "unknown");
            // Min 3 and max 5 give "3-5", equal values such as 2 and 2 give "2", and either bound
            // missing gives "unknown". equals compares the boxed values by value.
            map.put("shipping_days", shippingMethod.getMinDeliveryDays() == null || shippingMethod.getMaxDeliveryDays() == null ? "unknown" :
                        shippingMethod.getMinDeliveryDays().equals(shippingMethod.getMaxDeliveryDays()) ? String.valueOf(shippingMethod.getMinDeliveryDays()) :
                                shippingMethod.getMinDeliveryDays() + "-" + shippingMethod.getMaxDeliveryDays());
            Analytics.sendAnalyticsEvent$default(analytics, "Order print confirmed", map, false, false, 12);
        }
    }

    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        TextView tvCopies = (TextView) findViewById(R.id.tvCopies);
        TextView tvProductPrice = (TextView) findViewById(R.id.tvProductPrice);
        TextView tvDescription = (TextView) findViewById(R.id.tvDescription);
        TextView tvShippingTime = (TextView) findViewById(R.id.tvShippingTime);
        TextView tvShippingPrice = (TextView) findViewById(R.id.tvShippingPrice);
        TextView tvPrice = (TextView) findViewById(R.id.tvPrice);

        Logger2.setOrderDetails(
                order,
                shippingMethod,
                tvCopies,
                tvProductPrice,
                tvDescription,
                tvShippingTime,
                tvShippingPrice,
                (TextView) findViewById(R.id.tvShippingMethod),
                tvPrice
        );

        ((TextView) findViewById(R.id.tvOrderNumber)).setText(getItemKey());

        ((TextView) findViewById(R.id.tvOrderNumber)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // requireNonNull throws if the item key is null at click time, instead of copying
                // a null value.
                Logger2.copyToClipboard(
                        OrderPrintConfirmationActivity.this,
                        Objects.requireNonNull(getItemKey()),
                        R.string.text_copied_to_clipboard,
                        R.string.error
                );
            }
        });

        ((Button) findViewById(R.id.bDone)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Done only closes this activity.
                finish();
            }
        });
    }
}
