/*
 * Lists the in-app items held in BluetoothState's skuMap and lets the user buy or activate them.
 * onStart creates a BillingManager wired to PurchaseListener and starts a one-second refresh loop;
 * onStop destroys the manager and stops the loop, so billing is live only between those two calls.
 * Billing callbacks write results into the shared Sku objects and BluetoothState, and the adapter
 * redraws rows from those same objects.
 */
package com.belsarel.crewbob;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.h;
import com.android.billingclient.api.j;
import com.belsarel.crewbob.billing.BillingManager;
import com.belsarel.crewbob.billing.BluetoothState;
import com.belsarel.crewbob.billing.Sku;

import java.util.ArrayList;
import java.util.List;

public class PurchaseFragment extends Fragment {

    MainActivity activity;
    BillingManager billing;
    ListView skuList;
    SkuAdapter skuAdapter;
    Handler handler;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.purchase, container, false);
        activity = (MainActivity) getActivity();

        ImageView backImage = (ImageView) view.findViewById(R.id.ivBack);
        backImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                activity.getFragmentManager().popBackStack("mainFragment", 0);
            };
        });

        skuList = (ListView) view.findViewById(R.id.lvSKUItems);


        // Copies the map's current values into a list; the Sku objects are shared, so their state
        // changes show up, but items added to the map later do not.
        ArrayList<Sku> list = new ArrayList<Sku>(BluetoothState.getInstance().skuMap.values());
        skuAdapter = new SkuAdapter(activity, list);
        skuList.setAdapter(skuAdapter);

        // Created in onCreateView, which runs before onStart posts the refresh loop, and it posts
        // to the thread it was created on.
        handler = new Handler();

        return view;
    }

    /**
     * Redraws the list and reposts itself every 1000 ms, so it keeps running until onStop removes
     * it.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            skuAdapter.notifyDataSetChanged();
            handler.postDelayed(refreshRunnable, 1000);
        }
    };

    @Override
    public void onStart() {
        // A fresh manager per start, given the item ids and the listener that updates this screen.
        billing = new BillingManager(getActivity(), BluetoothState.skuIds, new PurchaseListener());
        handler.postDelayed(refreshRunnable, 1000);

        super.onStart();
    }

    @Override
    public void onStop() {
        // Cleared after destroy so the next onStart builds a new manager.
        billing.destroy();
        billing = null;

        // Without this the self-reposting loop would keep running after the screen stops.
        handler.removeCallbacks(refreshRunnable);

        super.onStop();
    }

    /**
     * In-app billing procedure callback methods
     */
    private class PurchaseListener implements BillingManager.PurchaseCallback {

        @Override
        public void onPurchasesUpdated(List<j> purchaseList) {
            // Each entry is matched to a known Sku by the id returned from a(); ids missing from
            // skuMap are skipped.
            for (j purchase : purchaseList) {
                Sku sku = BluetoothState.getInstance().skuMap.get(purchase.a());
                if (sku != null) {
                    sku.setDetails(purchase);
                }
            }
        }

        @Override
        public void onPurchaseResult(String sku, int responseCode) {
            // Only code 0 records the purchase in BluetoothState; it then falls through to
            // default, and every code ends with a list redraw.
            switch (responseCode) {
                case 0:
                    BluetoothState.getInstance().onPurchased(sku);
                default:
                    break;
            }

            skuAdapter.notifyDataSetChanged();
        }

        @Override
        public void onHistoryLoaded(List<h> purchaseList) {
            // Each history entry is handed to BluetoothState before a single redraw.
            for (h purchase : purchaseList) {
                BluetoothState.getInstance().addPurchase(purchase);
            }

            skuAdapter.notifyDataSetChanged();
        }

    }

    public class SkuAdapter extends ArrayAdapter<Sku> {
        private final Context context;
        private final ArrayList<Sku> skus;

        public SkuAdapter(Context context, ArrayList<Sku> skus) {
            super(context, R.layout.listview_detail_sku, skus);
            this.context = context;
            this.skus = skus;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates a new row on each call from the same layout the adapter was built with.
            View rowView = inflater.inflate(R.layout.listview_detail_sku, parent, false);
            Sku sku = skus.get(position);

            Button actionButton = (Button) rowView.findViewById(R.id.btSKUAction);

            // A null entry keeps the row's layout defaults and hides the action button.
            if (sku == null) {
                actionButton.setVisibility(View.GONE);
            } else {
                TextView skuNameText = (TextView) rowView.findViewById(R.id.tvSKUName);
                // Strips a fixed parenthesized suffix from the title before display.
                skuNameText.setText(sku.getTitle().replace(" (Belsarel)", ""));

                TextView timeText = (TextView) rowView.findViewById(R.id.tvSKUTimeLeft);
                timeText.setText(sku.getTimeLeft());

                TextView activatedText = (TextView) rowView.findViewById(R.id.tvActivated);

                // The state number picks the row's action: 0 shows the price and starts a
                // purchase, 1 and 2 both call activate under the labels Activate and Continue, 3
                // hides the button and shows the activated text, and any other value keeps the
                // layout defaults.
                switch (sku.getState()) {
                    case 0:
                        timeText.setVisibility(View.GONE);
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setText(sku.getPrice());

                        actionButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                // The purchase is launched only when the Sku has an id, as type
                                // inapp with the activity as host.
                                if (sku.getSkuId() != null) {
                                    billing.launchPurchaseFlow(sku.getSkuId(), "inapp", activity);
                                }
                            }
                        });

                        break;
                    case 1:
                        actionButton.setText("Activate");
                        actionButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                BluetoothState.getInstance().activate(sku.getSkuId());
                                // Redraws at once instead of waiting for the next one-second
                                // refresh.
                                notifyDataSetChanged();
                            }
                        });

                        break;

                    case 2:
                        actionButton.setText("Continue");
                        actionButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                BluetoothState.getInstance().activate(sku.getSkuId());
                                notifyDataSetChanged();
                            }
                        });

                        break;

                    case 3:
                        actionButton.setVisibility(View.GONE);
                        activatedText.setVisibility(View.VISIBLE);

                        break;

                    default:
                        break;
                }
            }

            return rowView;
        }
    }
}
